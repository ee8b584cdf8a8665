/*
 * Records one comment thread tied to a feed for the conversation list, with a read flag, a text
 * preview of the last comment, and an update time that FeedConversationHelper sorts by.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.com_miveto_momo_realms_FeedConversationRealmProxyInterface;

public class FeedConversation extends RealmObject implements com_miveto_momo_realms_FeedConversationRealmProxyInterface{
    public String id;
    public Feed feed;
    /**
     * Unread conversations are those with false here; FeedConversationHelper counts them and
     * prefers them when picking a preview text.
     */
    public boolean readed;
    public String lastCommentWithName;
    /**
     * Unix seconds, set to the current second on construction; the newest-first ordering in
     * FeedConversationHelper uses it.
     */
    public long updatedUnixTime;

    public FeedConversation() {
        super();
        this.realmSet$id("");
        this.realmSet$lastCommentWithName("");
        this.realmSet$readed(false);
        this.realmSet$updatedUnixTime(System.currentTimeMillis() / 1000L);
    }

    public Feed realmGet$feed() {
        return this.feed;
    }

    public String realmGet$id() {
        return this.id;
    }

    public String realmGet$lastCommentWithName() {
        return this.lastCommentWithName;
    }

    public boolean realmGet$readed() {
        return this.readed;
    }

    public long realmGet$updatedUnixTime() {
        return this.updatedUnixTime;
    }

    public void realmSet$feed(Feed value) {
        this.feed = value;
    }

    public void realmSet$id(String value) {
        this.id = value;
    }

    public void realmSet$lastCommentWithName(String value) {
        this.lastCommentWithName = value;
    }

    public void realmSet$readed(boolean value) {
        this.readed = value;
    }

    public void realmSet$updatedUnixTime(long value) {
        this.updatedUnixTime = value;
    }
}
