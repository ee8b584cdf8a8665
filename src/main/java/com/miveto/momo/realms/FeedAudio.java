/*
 * Stores the audio attachment of a feed: the file URL, a metadata string kept as the server sent
 * it, and a file name, all starting as empty strings rather than null.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.com_miveto_momo_realms_FeedAudioRealmProxyInterface;

public class FeedAudio extends RealmObject implements com_miveto_momo_realms_FeedAudioRealmProxyInterface{
    /**
     * FeedHelper copies this from the owning feed, while the feed itself links to this object
     * through its audio field.
     */
    public String feedID;
    public String URLString;
    public String metadata;
    public String fileName;

    public FeedAudio() {
        super();
        this.realmSet$feedID("");
        this.realmSet$URLString("");
        this.realmSet$metadata("");
        this.realmSet$fileName("");
    }

    public String realmGet$URLString() {
        return this.URLString;
    }

    public String realmGet$feedID() {
        return this.feedID;
    }

    public String realmGet$fileName() {
        return this.fileName;
    }

    public String realmGet$metadata() {
        return this.metadata;
    }

    public void realmSet$URLString(String value) {
        this.URLString = value;
    }

    public void realmSet$feedID(String value) {
        this.feedID = value;
    }

    public void realmSet$fileName(String value) {
        this.fileName = value;
    }

    public void realmSet$metadata(String value) {
        this.metadata = value;
    }
}
