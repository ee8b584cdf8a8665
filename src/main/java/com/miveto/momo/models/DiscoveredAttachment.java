/*
 * Converts a server attachment object into a file path plus raw metadata text, rejecting entries
 * without a file path.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import org.json.JSONObject;

public class DiscoveredAttachment {
    public String URLString;
    public String metadata;

    public static DiscoveredAttachment parse(JSONObject object) {
        if (object == null) { return null; }

        String URLString = object.optString("file_path");
        // Metadata stays as unparsed text and is empty when the key is absent.
        String metadata = object.optString("metadata");
        if (URLString == null || TextUtils.isEmpty(URLString)) { return null; }

        DiscoveredAttachment result = new DiscoveredAttachment();
        result.metadata = metadata;
        result.URLString = URLString;
        return result;
    }
}
