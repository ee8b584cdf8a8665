package com.miveto.momo.utils;

import com.amap.api.location.AMapLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class AmapUtils {

    /**
     * The fix as sent to the server under "location": {place, latitude, longitude, country,
     * province, city}, where place is the address. Null for a failed fix.
     */
    public static JSONObject getLocationJSON(AMapLocation location) {
        if (location.getErrorCode() != 0) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("place", location.getAddress());
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("country", location.getCountry());
            json.put("province", location.getProvince());
            json.put("city", location.getCity());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * The failure text of a fix, e.g. "定位失败，错误码: 12，错误信息: ...".
     */
    public static String getLocationStr(AMapLocation location) {
        return "定位失败，错误码: " + location.getErrorCode() + "，错误信息: " + location.getErrorInfo();
    }
}
