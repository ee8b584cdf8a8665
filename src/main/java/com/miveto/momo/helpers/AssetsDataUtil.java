/*
 * Loads id and name pairs from JSON files in the app's assets and returns them as a flat list or
 * an ID-to-name map. Each call reads the whole file through CommonUtil.getStringFromAssets and
 * parses it again. If the text does not parse as a JSON array, the result is empty and the catch
 * only logs.
 */
package com.miveto.momo.helpers;

import android.content.Context;

import com.miveto.momo.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsDataUtil {
    /**
     * One entry of the flattened industry tree. isTop marks a top-level entry, and that entry's
     * children follow it directly in the list with isTop false.
     */
    public static class Industry {
        public boolean isTop = false;

        public String ID;
        public String name;
    }

    /**
     * Adds each top-level entry and then the entries in its "childs" array, so the list is in
     * pre-order. A child's group is the nearest earlier entry with isTop set. Example: [{A, childs
     * [B, C]}, {D}] gives A, B, C, D, with A and D marked top.
     */
    public static List<Industry> industries(Context context) {
        List<Industry> data = new ArrayList<>();

        String jsonString = CommonUtil.getStringFromAssets(context, "industry.json");
        try {
            JSONArray array = new JSONArray(jsonString);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject aObj = array.optJSONObject(i);

                    Industry industry = new Industry();
                    industry.ID = aObj.optString("id");
                    industry.name = aObj.optString("name");
                    industry.isTop = true;

                    data.add(industry);

                    // A missing or empty "childs" array adds nothing, and entries nested below
                    // this level are not read.
                    JSONArray childs = aObj.optJSONArray("childs");
                    if (childs != null && childs.length() > 0) {
                        for (int j = 0; j < childs.length(); j++) {
                            JSONObject aChild = childs.optJSONObject(j);

                            Industry childInd = new Industry();
                            childInd.ID = aChild.optString("id");
                            childInd.name = aChild.optString("name");
                            data.add(childInd);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Top-level and child IDs share one map, so when an ID repeats, the later entry's name
     * replaces the earlier one.
     */
    public static Map<String, String> industriesMap(Context context) {
        Map<String, String> data = new HashMap<>();

        List<Industry> list = AssetsDataUtil.industries(context);
        for (Industry aObj : list) {
            data.put(aObj.ID, aObj.name);
        }

        return data;
    }

    /**
     * Reads a single-level array of objects with "id" and "name"; a repeated ID keeps its last
     * name.
     */
    public static Map<String, String> occupationsMap(Context context) {
        Map<String, String> data = new HashMap<>();

        String jsonString = CommonUtil.getStringFromAssets(context, "occupation.json");
        try {
            JSONArray array = new JSONArray(jsonString);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject aObj = array.optJSONObject(i);
                    String ID = aObj.optString("id");
                    String name = aObj.optString("name");

                    data.put(ID, name);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    public static Map<String, String> personalityTagsMap(Context context) {
        return tags(context, "tag_personality.json");
    }

    public static Map<String, String> lifeTagsMap(Context context) {
        return tags(context, "tag_life.json");
    }

    public static Map<String, String> foodTagsMap(Context context) {
        return tags(context, "tag_food.json");
    }

    /**
     * Shared by the three tag maps, with the same single-level shape and duplicate rule as
     * occupationsMap.
     */
    private static Map<String, String> tags(Context context, String fileName) {
        Map<String, String> data = new HashMap<>();

        String jsonString = CommonUtil.getStringFromAssets(context, fileName);
        try {
            JSONArray array = new JSONArray(jsonString);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject aObj = array.optJSONObject(i);
                    String ID = aObj.optString("id");
                    String name = aObj.optString("name");

                    data.put(ID, name);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
