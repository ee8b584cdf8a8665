/*
 * Converts between app user ids and IM ids of the form appID@uid, and builds an IM access token
 * from such an id.
 */
package com.miveto.momo.fayeim.utils;

import com.miveto.momo.fayeim.core.IMCore;

public class Utils {
    public static String convertToIMUID(String userUid) {
        return IMCore.getInstance().appID + "@" + userUid;
    }
    
    public static String convertToUserID(String imUid) {
        if (imUid == null || imUid.isEmpty()) {
            return imUid;
        }
        // Returns the text between the first and any second "@", so "app@42" gives "42". Input
        // without a non-empty part after "@" is returned unchanged.
        String[] parts = imUid.split("@");
        if (parts.length < 2) {
            return imUid;
        }
        String uid = parts[1];
        if (uid != null && !uid.isEmpty()) {
            return uid;
        }
        return imUid;
    }
    
    public static String createIMAccessToken(String userUid, String accessToken) {
        return convertToIMUID(userUid) + "__*" + accessToken;
    }
}
