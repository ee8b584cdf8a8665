/*
 * Builds tag values (an ID plus a name) either from server JSON, where both parts are required, or
 * from stored Realm UserTag rows, which are copied as they are.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import com.miveto.momo.realms.UserTag;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredTag {
    public String ID;
    public String name;

    public static DiscoveredTag parse(JSONObject object) {
        if (object == null) {
            return null;
        }

        DiscoveredTag result = new DiscoveredTag();
        result.ID = object.optString("id");
        result.name = object.optString("name");

        // optString yields an empty string for a missing key, so an absent ID or name also rejects
        // the tag.
        if (TextUtils.isEmpty(result.ID) || TextUtils.isEmpty(result.name)) {
            return null;
        }

        return result;
    }

    /**
     * A null array, such as one from optJSONArray on a non-array value, yields an empty list;
     * invalid elements are skipped.
     */
    public static List<DiscoveredTag> parse(JSONArray array) {
        List<DiscoveredTag> results = new ArrayList<>();
        if (array == null || array.length() <= 0) {
            return results;
        }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject tagJSON = array.optJSONObject(i);
            DiscoveredTag tag = parse(tagJSON);
            if (tag != null) {
                results.add(tag);
            }
        }

        return results;
    }

    /**
     * Copies every row without the non-empty checks that parse applies.
     */
    public static List<DiscoveredTag> from(RealmList<UserTag> tags) {
        List<DiscoveredTag> results = new ArrayList<>();

        if (tags == null || tags.size() <= 0) {
            return results;
        }

        for (UserTag tag : tags) {
            DiscoveredTag discoveredTag = new DiscoveredTag();
            discoveredTag.ID = tag.realmGet$ID();
            discoveredTag.name = tag.realmGet$name();
            results.add(discoveredTag);
        }

        return results;
    }
}
