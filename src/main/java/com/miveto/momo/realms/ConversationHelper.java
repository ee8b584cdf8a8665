/*
 * Realm queries over conversations and their messages. They list a conversation's visible
 * messages, count unread items per conversation or overall, and find a conversation by ID. Unread
 * message counts leave out messages with no sender and messages whose sender's friendState is Me.
 */
package com.miveto.momo.realms;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class ConversationHelper {
    /**
     * Oldest first, with hidden messages excluded.
     */
    public static RealmResults<Message> messagesOfConversation(Conversation conversation, Realm realm) {
        return realm.where(Message.class)
                .equalTo("conversation.ID", conversation.ID)
                .equalTo("hidden", false)
                .sort("createdUnixTime", Sort.ASCENDING).findAll();
    }

    public static long countOfUnreadMessagesInConversation(Conversation conversation, Realm realm) {
        long ret = 0;

        // For the notice type, the count covers every unread Notice in the realm. Any other type,
        // including an unknown one, counts this conversation's unread received messages.
        Conversation.ConversationType type = Conversation.ConversationType.valueOf(conversation.type);
        if (type == Conversation.ConversationType.Notice) {
            ret = realm.where(Notice.class).
                    equalTo("readed", false).count();
        } else {
            RealmQuery<Message> query = conversation.messages(realm).where().
                    equalTo("readed", false).
                    isNotNull("fromFriend").
                    notEqualTo("fromFriend.friendState", User.UserFriendState.Me.rawValue());
            ret = query.count();
        }

        return ret;
    }

    /**
     * Adds unread received messages across all conversations to all unread notices; for example, 3
     * messages plus 2 notices gives 5.
     */
    public static long countOfUnreadMessage(Realm realm) {
        long ret = 0;

        ret += realm.where(Message.class).
                equalTo("readed", false).
                isNotNull("fromFriend").
                notEqualTo("fromFriend.friendState", User.UserFriendState.Me.rawValue()).
                count();

        ret += realm.where(Notice.class).
                equalTo("readed", false).
                count();

        return ret;
    }

    /**
     * Returns the first match, or null.
     */
    public static Conversation conversationWithID(String ID, Realm realm) {
        Conversation conversation = realm.where(Conversation.class).
                equalTo("ID", ID).
                findFirst();

        return conversation;
    }
}
