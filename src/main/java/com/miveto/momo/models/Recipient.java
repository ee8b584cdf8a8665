/*
 * Names a chat target by conversation type and ID, and resolves it to a stored conversation. Only
 * the one-to-one case resolves: it finds the user with that ID and asks that user for its
 * conversation.
 */
package com.miveto.momo.models;

import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;

import io.realm.Realm;

public class Recipient {
    public Conversation.ConversationType type;
    public String ID;

    public Recipient(Conversation.ConversationType type, String ID) {
        this.type = type;
        this.ID = ID;
    }

    /**
     * Returns null for Group, Notice and any other type, and also for a one-to-one ID with no
     * stored user.
     */
    public Conversation conversationInRealm(Realm realm) {
        Conversation ret = null;

        switch (type) {
            case OneToOne: {
                User withFriend = UserHelper.userWithUserID(ID, realm);
                if (withFriend != null) {
                    ret = withFriend.conversation(realm);
                }
            }
            break;

            case Group:
                break;

            case Notice:
            default:
                break;
        }

        return ret;
    }
}
