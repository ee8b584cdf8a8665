/*
 * Holds one gift record, made of the gift, the other user stored under "with_friend", and a
 * creation time, built from JSON. The array parser returns an empty list for a null or empty array
 * and skips entries that are not JSON objects.
 */
package com.miveto.momo.ui.more.gift;

import com.miveto.momo.models.DiscoveredGift;
import com.miveto.momo.models.DiscoveredUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGift {
    public DiscoveredGift gift;

    public DiscoveredUser withUser;

    public Long createdUnixTime;

    public static UserGift parse(JSONObject o) {
        UserGift userGift = new UserGift();
        userGift.gift = DiscoveredGift.parse(o.optJSONObject("gift"));
        userGift.withUser = DiscoveredUser.parse(o.optJSONObject("with_friend"));
        // optLong gives 0 when "created_at" is missing or not a number, so the boxed Long is never
        // null after parsing.
        userGift.createdUnixTime = o.optLong("created_at");

        return userGift;
    }

    public static ArrayList<UserGift> parse(JSONArray jsonArray) {
        ArrayList<UserGift> userGiftArrayList = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() <= 0) {
            return userGiftArrayList;
        }

        UserGift userGift;
        for (int i = 0; i < jsonArray.length(); i++) {
            // Non-object entries are skipped, so the result can be shorter than the array.
            if (jsonArray.optJSONObject(i) == null) continue;
            userGift = UserGift.parse(jsonArray.optJSONObject(i));
            if (userGift != null) {
                userGiftArrayList.add(userGift);
            }
        }

        return userGiftArrayList;
    }
}
