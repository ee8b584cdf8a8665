/*
 * Maps gift entries from JSON objects, JSON text or arrays into DiscoveredGift values; the text
 * and array overloads both delegate to the object overload.
 */
package com.miveto.momo.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveredGift {
    public String id;
    public String name;
    public String imageURLString;
    public int dcoinPrice;
    public int vipPrice;

    /**
     * Expects a non-null object. Absent strings become empty and absent prices become 0, so no
     * gift is rejected here.
     */
    public static DiscoveredGift parse(JSONObject object) {
        DiscoveredGift result = new DiscoveredGift();
        result.id = object.optString("id");
        result.name = object.optString("name");
        result.imageURLString = object.optString("img");
        result.dcoinPrice = object.optInt("dcoin_price");
        result.vipPrice = object.optInt("vip_price");
        return result;
    }

    /**
     * Returns null when the text is not a valid JSON object.
     */
    public static DiscoveredGift parse(String JsonString) {
        try {
            JSONObject JSONData = new JSONObject(JsonString);
            return parse(JSONData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null or empty input gives an empty list; elements that are not objects are skipped.
     */
    public static ArrayList<DiscoveredGift> parse(JSONArray array) {
        ArrayList<DiscoveredGift> gifts = new ArrayList<>();
        if (array == null || array.length() <= 0) { return gifts; }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject giftJSON = array.optJSONObject(i);
            if (giftJSON == null) { continue; }
            DiscoveredGift gift = parse(giftJSON);
            if (gift != null) {
                gifts.add(gift);
            }
        }
        return gifts;
    }
}
