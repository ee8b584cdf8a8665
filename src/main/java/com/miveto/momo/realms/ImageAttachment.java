/*
 * Stores one image of a feed as its URL and the server's metadata string. FeedHelper rebuilds a
 * feed's whole list of these on each save, deleting the previous rows, and skips any entry where
 * either value is empty.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.com_miveto_momo_realms_ImageAttachmentRealmProxyInterface;

public class ImageAttachment extends RealmObject implements com_miveto_momo_realms_ImageAttachmentRealmProxyInterface{
    public String URLString;
    public String metadata;

    public ImageAttachment() {
        super();
        realmSet$URLString("");
        realmSet$metadata("");
    }

    public String realmGet$URLString() {
        return this.URLString;
    }

    public String realmGet$metadata() {
        return this.metadata;
    }

    public void realmSet$URLString(String value) {
        this.URLString = value;
    }

    public void realmSet$metadata(String value) {
        this.metadata = value;
    }
}
