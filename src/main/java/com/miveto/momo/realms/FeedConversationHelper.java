/*
 * Queries FeedConversation rows: a lookup by id, the count of unread ones, the preview text for
 * the newest conversation, and the list of conversations that link to a feed, newest first.
 */
package com.miveto.momo.realms;

import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class FeedConversationHelper {
    public static FeedConversation feedConversationWidthID(String conversationID, Realm realm) {
        return realm.where(FeedConversation.class).equalTo("id", conversationID).findFirst();
    }

    public static long countOfUnreadFeedConversationInRealm(Realm realm) {
        return realm.where(FeedConversation.class).equalTo("readed", false).count();
    }

    /**
     * Picks the newest unread conversation, or the newest of all if none is unread. It returns
     * that conversation's lastCommentWithName if non-empty, else its feed's body, else an empty
     * string. It returns null only when there are no conversations at all.
     */
    public static String latestValidFeedMessageTextInRealm(Realm realm) {
        FeedConversation result = null;

        RealmResults<FeedConversation> unreadItems = realm.where(FeedConversation.class)
                .equalTo("readed", false)
                .sort("updatedUnixTime", Sort.DESCENDING)
                .findAll();
        if (unreadItems != null && unreadItems.size() > 0) {
            result = unreadItems.first();
        } else {
            RealmResults<FeedConversation> items = realm.where(FeedConversation.class)
                    .sort("updatedUnixTime", Sort.DESCENDING)
                    .findAll();
            if (items != null && items.size() > 0) {
                result = items.first();
            }
        }
        if (result != null) {
            if (!TextUtils.isEmpty(result.realmGet$lastCommentWithName())) {
                return result.realmGet$lastCommentWithName();
            } else if (result.realmGet$feed() != null) {
                return result.realmGet$feed().realmGet$body();
            } else {
                return "";
            }
        } else {
            return null;
        }
    }

    /**
     * Rows whose feed link is null are left out of this list.
     */
    public static RealmResults<FeedConversation> feedConversationsInRealm(Realm realm){
        return realm.where(FeedConversation.class)
                .isNotNull("feed")
                .sort("updatedUnixTime", Sort.DESCENDING)
                .findAll();
    }


}
