/*
 * Parses banner slides from JSON text, an object or an array, keeping only slides whose kind is
 * normal or ad. The kind is stored as its raw string, and the extra payload is re-parsed from the
 * "data" field into a JSONObject.
 */
package com.miveto.momo.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveredSlideshow {
    public int id;
    public String title;
    public String img;
    public String kind;
    public int pageID;
    public JSONObject data;

    /**
     * Kind.parse returns null for any other text, and parse treats that as a rejection.
     */
    public enum Kind {
        Normal("normal"),
        Ad("ad");
        public String value;

        Kind(String value) {
            this.value = value;
        }

        public static Kind parse(String rawValue) {
            switch (rawValue) {
                case "normal": return Normal;
                case "ad": return Ad;
                default: return null;
            }
        }
    }

    /**
     * These defaults keep data non-null even when the payload cannot be parsed.
     */
    public DiscoveredSlideshow() {
        this.kind = Kind.Normal.value;
        this.data = new JSONObject();
    }

    public static DiscoveredSlideshow parse(String JsonString) {
        try {
            JSONObject JSONData = new JSONObject(JsonString);
            return parse(JSONData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DiscoveredSlideshow parse(JSONObject data) {
        if (data == null) { return null; }

        DiscoveredSlideshow result = new DiscoveredSlideshow();
        // A missing id or page_id becomes -1; a missing title or img becomes an empty string.
        result.id = data.optInt("id", -1);
        result.title = data.optString("title", "");
        result.img = data.optString("img", "");
        // An absent kind reads as an empty string and is rejected just below.
        result.kind = data.optString("kind");
        DiscoveredSlideshow.Kind kind = Kind.parse(result.kind);
        if (kind == null) { return null; }
        result.pageID = data.optInt("page_id", -1);

        try {
            // The field is read as text and parsed again; if it is absent or not valid JSON, the
            // empty object from the constructor stays.
            result.data = new JSONObject(data.optString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static ArrayList<DiscoveredSlideshow> parseDatas(JSONArray array) {
        ArrayList<DiscoveredSlideshow> results = new ArrayList<>();
        if (array == null || array.length() <= 0) { return results; }

        for (int i = 0; i < array.length(); ++i) {
            // Null or non-object elements make parse return null and are skipped.
            JSONObject ADJSON = array.optJSONObject(i);
            DiscoveredSlideshow ad = parse(ADJSON);
            if (ad != null) {
                results.add(ad);
            }
        }

        return results;
    }
}
