/*
 * Pairs a discovered user with a visit time parsed from JSON. parse returns null when the visitor
 * part fails to parse, and uses 0 when updated_at is missing.
 */
package com.miveto.momo.models;

import org.json.JSONObject;

public class Visitor {
    public DiscoveredUser visitor;
    public long updatedUnixTime;

    public static Visitor parse(JSONObject object) {
        final Visitor ret = new Visitor();
        ret.visitor = DiscoveredUser.parse(object.optJSONObject("visitor"));
        if (ret.visitor == null) {
            return null;
        }

        ret.updatedUnixTime = object.optLong("updated_at", 0);
        return ret;
    }
}
