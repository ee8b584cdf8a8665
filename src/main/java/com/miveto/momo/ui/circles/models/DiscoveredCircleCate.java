/*
 * Turns a category JSON object into a model with id, name and icon, returning null for a null
 * object or a missing or empty "id".
 */
package com.miveto.momo.ui.circles.models;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * DiscoveredCircleCategory
 */
public class DiscoveredCircleCate {
    public String ID = "";
    public String name = "";
    public String icon = "";

    public static DiscoveredCircleCate parse(JSONObject cateJo) {
        if (cateJo == null)
            return null;
        DiscoveredCircleCate discoveredCircleCate = new DiscoveredCircleCate();
        String cateID = cateJo.optString("id");
        if (TextUtils.isEmpty(cateID))
            return null;
        // A missing name or icon becomes an empty string through optString.
        String name = cateJo.optString("name");
        String icon = cateJo.optString("icon");

        discoveredCircleCate.ID = cateID;
        discoveredCircleCate.name = name;
        discoveredCircleCate.icon = icon;

        return discoveredCircleCate;
    }
}
