/*
 * Wraps one metadata string as a Realm object; unlike the other models here, its data starts as
 * null rather than an empty string.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.com_miveto_momo_realms_MediaMetaDataRealmProxyInterface;

public class MediaMetaData extends RealmObject implements com_miveto_momo_realms_MediaMetaDataRealmProxyInterface{
    public String data;

    public MediaMetaData() {
        super();
        realmSet$data(null);
    }

    public String realmGet$data() {
        return this.data;
    }

    public void realmSet$data(String value) {
        this.data = value;
    }
}
