/*
 * Builds circle models from JSON text, from a single JSON object, from a JSON array, or from a
 * locally stored booked circle record. The text parser hands off to the object parser, and the
 * array parser calls the object parser for each element and drops entries that come back null. An
 * object without a non-empty "id" yields null, so every circle from the JSON paths has an id.
 * Missing optional keys fall back to the same defaults the fields start with, such as gender limit
 * 3 and active true.
 */
package com.miveto.momo.ui.circles.models;

import android.text.TextUtils;

import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.CircleBooked;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Discover Circle model
 */
public class DiscoveredCircle {

    public String id = "";
    public String name = "";
    public String intro = "";

    public String icon = "";
    /**
     * Seconds since the epoch, truncated by integer division of the millisecond clock, and taken
     * when the object is constructed.
     */
    public long createdUnixTime = System.currentTimeMillis() / 1000;
    public DiscoveredUser creator;
    public int postCount = 0;
    public int newCount = 0;
    public int posterCount = 0;
    public int memberCount = 0;
    public long updatedUnixTime = System.currentTimeMillis() / 1000;
    public long choicestUnixTime = 0;
    public boolean isActive = true;
    /**
     * The object parser uses the same fallback of 3 when "gender_limit" is absent.
     */
    public int genderLimit = 3;
    public boolean isBooked = false;

    /**
     * Returns null for null or empty text and for malformed JSON; the exception is printed, not
     * rethrown.
     */
    public static DiscoveredCircle parse(String circleJson) {
        if (TextUtils.isEmpty(circleJson))
            return null;
        try {
            JSONObject circleJo = new JSONObject(circleJson);
            return parse(circleJo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * No method here sets this flag, so it stays false on every parse path and on the
     * booked-record path.
     */
    public boolean infoClosed = false;

    /**
     * Returns null for a null object or a missing or empty "id"; every other key is optional.
     */
    public static DiscoveredCircle parse(JSONObject circleJo) {
        if (circleJo == null)
            return null;
        DiscoveredCircle discoveredCircle = new DiscoveredCircle();
        discoveredCircle.id = circleJo.optString("id");
        if (TextUtils.isEmpty(discoveredCircle.id))
            return null;
        discoveredCircle.name = circleJo.optString("name", "");
        discoveredCircle.intro = circleJo.optString("intro", "");
        discoveredCircle.icon = circleJo.optString("icon");
        // A missing "created_at" falls back to the time of parsing, not to zero.
        discoveredCircle.createdUnixTime = circleJo.optLong("created_at", System.currentTimeMillis() / 1000);
        JSONObject creatorJo = circleJo.optJSONObject("user");
        // The creator is only parsed when the user object has more than one key, so a single-key
        // object such as {"id":"7"} leaves creator null.
        if (creatorJo != null && creatorJo.length() > 1) {
            DiscoveredUser discoveredUser = DiscoveredUser.parse(creatorJo);
            discoveredCircle.creator = discoveredUser;
        }
        discoveredCircle.postCount = circleJo.optInt("post_count");
        discoveredCircle.newCount = circleJo.optInt("new_count");
        discoveredCircle.posterCount = circleJo.optInt("poster_count");
        discoveredCircle.memberCount = circleJo.optInt("member_count");
        // Falls back to the created time, which may itself be the parse-time fallback.
        discoveredCircle.updatedUnixTime = circleJo.optLong("updated_at", discoveredCircle.createdUnixTime);
        discoveredCircle.choicestUnixTime = circleJo.optLong("choicest_at", 0);
        discoveredCircle.isActive = circleJo.optBoolean("is_active", true);
        discoveredCircle.genderLimit = circleJo.optInt("gender_limit", 3);
        discoveredCircle.isBooked = circleJo.optBoolean("is_booked", false);
        return discoveredCircle;
    }


    /**
     * Never returns null: a null or empty array gives an empty list, and non-object elements yield
     * null from optJSONObject, which parse rejects.
     */
    public static ArrayList<DiscoveredCircle> parseDatas(JSONArray dataJa) {
        ArrayList<DiscoveredCircle> discoveredCircles = new ArrayList<DiscoveredCircle>();
        if (dataJa != null && dataJa.length() > 0) {
            for (int i = 0; i < dataJa.length(); i++) {
                JSONObject circleJo = dataJa.optJSONObject(i);
                DiscoveredCircle discoveredCircle = DiscoveredCircle.parse(circleJo);
                if (discoveredCircle != null)
                    discoveredCircles.add(discoveredCircle);
            }
        }
        return discoveredCircles;
    }


    // from CircleBooked
    public static DiscoveredCircle from(CircleBooked putDownCircle) {
        // Copies only id, name, intro, icon and new count from the record; isBooked is forced
        // true, and every other field keeps its default, including a created time of now.
        DiscoveredCircle discoveredCircle = new DiscoveredCircle();
        discoveredCircle.id = putDownCircle.realmGet$ID();
        discoveredCircle.name = putDownCircle.realmGet$name();
        discoveredCircle.intro = putDownCircle.realmGet$intro();
        discoveredCircle.icon = putDownCircle.realmGet$icon();
        discoveredCircle.isBooked = true;
        discoveredCircle.newCount = putDownCircle.realmGet$newCount();
        return discoveredCircle;
    }
}
