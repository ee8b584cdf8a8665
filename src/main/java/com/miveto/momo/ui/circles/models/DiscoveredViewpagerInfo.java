/*
 * Builds a view-pager item from JSON text or from a JSON object; a missing id or page id becomes
 * -1 and a missing title or image becomes an empty string.
 */
package com.miveto.momo.ui.circles.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Discover Viewpager model
 */


public class DiscoveredViewpagerInfo {

    public int id;
    public String title;
    public String img;
    public int pageID;
    public JSONObject data = new JSONObject();

    /**
     * Malformed text yields null after the exception is printed.
     */
    public static DiscoveredViewpagerInfo parse(String viewPagerJson) {
        try {
            JSONObject viewPagerJo = new JSONObject(viewPagerJson);
            return parse(viewPagerJo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static DiscoveredViewpagerInfo parse(JSONObject viewPagerJo) {
        if (viewPagerJo == null)
            return null;
        DiscoveredViewpagerInfo discoveredViewpagerInfo = new DiscoveredViewpagerInfo();
        discoveredViewpagerInfo.id        = viewPagerJo.optInt("id",-1);
        discoveredViewpagerInfo.title     = viewPagerJo.optString("title","");
        discoveredViewpagerInfo.img       = viewPagerJo.optString("img","");
        discoveredViewpagerInfo.pageID    = viewPagerJo.optInt("page_id",-1);
        // "data" is read as a string and parsed again, so both a nested object and JSON text work;
        // when it is absent, optString gives an empty string, the parse fails, and data keeps its
        // empty initial object.
        try {
            discoveredViewpagerInfo.data      = new JSONObject(viewPagerJo.optString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return discoveredViewpagerInfo;
    }


}
