/*
 * Creates a managed MediaMetaData holding the given string, or returns null without writing
 * anything when the string is null or empty.
 */
package com.miveto.momo.realms;

import io.realm.Realm;

public class MediaMetaDataHelper {

    public static MediaMetaData mediaMetaDataFromString(String data, Realm realm) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        MediaMetaData metaData = realm.createObject(MediaMetaData.class);
        metaData.realmSet$data(data);
        return metaData;
    }

}
