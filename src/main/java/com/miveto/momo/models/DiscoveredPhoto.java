/*
 * Parses profile photos, each pairing an ID and a private flag with one image attachment, either
 * singly or from an array.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredPhoto {
    public String id;
    public boolean isPrivate;
    public DiscoveredAttachment imageAttachment;

    /**
     * Needs a non-null object. Returns null unless the ID is non-empty and the nested attachment
     * has a file path; a missing is_private reads as false.
     */
    public static DiscoveredPhoto parse(JSONObject object) {
        String ID = object.optString("id");
        boolean isPrivate = object.optBoolean("is_private");
        DiscoveredAttachment attachment = DiscoveredAttachment.parse(object.optJSONObject("attachment"));

        if (TextUtils.isEmpty(ID)) { return null; }
        if (attachment == null) { return null; }

        DiscoveredPhoto result = new DiscoveredPhoto();
        result.id = ID;
        result.isPrivate = isPrivate;
        result.imageAttachment = attachment;
        return result;
    }

    /**
     * Null or empty arrays give an empty list; non-object elements and rejected photos are
     * skipped.
     */
    public static ArrayList<DiscoveredPhoto> parseDatas(JSONArray array) {
        ArrayList<DiscoveredPhoto> results = new ArrayList<>();
        if (array == null || array.length() <= 0) { return results; }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject photoJSON = array.optJSONObject(i);
            if (photoJSON == null) { continue; }
            DiscoveredPhoto photo = parse(photoJSON);
            if (photo != null) {
                results.add(photo);
            }
        }

        return results;
    }
}
