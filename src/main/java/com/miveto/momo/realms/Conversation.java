/*
 * Stored chat conversation: an ID, an integer type, the friend it is with, an unread count, update
 * and stuck times in seconds, and a draft. The type is kept as the raw value of ConversationType.
 * fakeID, recipientID, recipient and latestValidMessage all switch on it, so the numbers 0, 1 and
 * 2 must stay in step with the enum. latestValidMessage reads this conversation's messages for
 * chat types, but the newest Notice in the whole realm for the notice type. The nested
 * MessageToolbarState supplies the raw values that Draft stores.
 */
package com.miveto.momo.realms;

import com.miveto.momo.configs.Consts;
import com.miveto.momo.models.Recipient;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

public class Conversation extends RealmObject {
    /**
     * Matched against Message's conversation.ID in messages(), so messages are linked through this
     * value.
     */
    public String ID;

    public User withFriend;
    public int unreadMessagesCount;
    public long updatedUnixTime;
    public long stuckUnixTime;
    public Draft draft;
    /**
     * Raw ConversationType value: 0 one-to-one, 1 group, 2 notice.
     */
    public int type;

    /**
     * New conversations default to one-to-one, with updatedUnixTime set to now in seconds; the ID
     * stays null until it is assigned.
     */
    public Conversation() {
        type = ConversationType.OneToOne.rawValue();
        updatedUnixTime = System.currentTimeMillis() / 1000;
        unreadMessagesCount = 0;
        ID = null;
        stuckUnixTime = 0;
    }

    /**
     * Builds a type-prefixed key from the friend's user ID. For user "42", type 0 gives "user42"
     * and type 2 gives "notice42". Groups, a missing friend and unknown types give null.
     */
    public String fakeID() {
        switch (type) {
            case 0: {
                // MARK: - OneToOne
                if (withFriend != null) {
                    return "user" + withFriend.userID;
                }
                break;
            }

            case 1: {
                // MARK: - Group
                break;
            }

            case 2: {
                // MARK: - Notice
                if (withFriend != null) {
                    return "notice" + withFriend.userID;
                }
                break;
            }

            default:
                break;
        }

        return null;
    }

    /**
     * Only a one-to-one conversation with a friend yields an ID. Every other case returns null,
     * which in turn makes recipient() return null.
     */
    public String recipientID() {
        switch (type) {
            case 0: {
                // MARK: - OneToOne
                if (withFriend != null) {
                    return withFriend.userID;
                }
                break;
            }

            case 1: {
                // MARK: - Group
                break;
            }

            case 2: {
                // MARK: - Notice
                break;
            }

            default:
                break;
        }

        return null;
    }

    /**
     * Null when the stored type has no enum case or recipientID() is null, so only one-to-one
     * conversations produce a Recipient.
     */
    public Recipient recipient() {
        Recipient recipient = null;

        ConversationType type = ConversationType.valueOf(this.type);
        String recipientID = recipientID();
        if (recipientID != null && type != null) {
            recipient = new Recipient(type, recipientID);
        }

        return recipient;
    }

    /**
     * Returns all messages linked to this ID, unsorted and including hidden ones; callers filter
     * further.
     */
    public RealmResults<Message> messages(Realm realm) {
        return realm.where(Message.class).equalTo("conversation.ID", ID).
                findAll();
    }

    /**
     * Returns null for an unknown type or when nothing qualifies.
     */
    public Message latestValidMessage(Realm realm) {
        Message msg = null;

        final ConversationType type = ConversationType.valueOf(this.type);
        if (type == null) {
            return msg;
        }

        switch (type) {
            case OneToOne:
            case Group: {
                // 拉取聊天消息
                RealmResults<Message> messageList = messages(realm);
                if (messageList != null) {
                    // Skips hidden messages, messages deleted by their creator, and the
                    // SectionDate and SafetyTips media types, then takes the newest by
                    // createdUnixTime.
                    msg = messageList.where().
                            equalTo("hidden", false).
                            equalTo("deletedByCreator", false).
                            notEqualTo("mediaType", Message.MessageMediaType.SectionDate.rawValue()).
                            notEqualTo("mediaType", Message.MessageMediaType.SafetyTips.rawValue()).
                            sort("createdUnixTime", Sort.DESCENDING).
                            findFirst();
                }
                break;
            }

            case Notice: {
                // Takes the newest notice in the realm, not one tied to this conversation;
                // descending ID breaks ties between equal timestamps.
                Notice notice = realm.where(Notice.class).
                        sort("createdUnixTime", Sort.DESCENDING, "ID", Sort.DESCENDING).
                        findFirst();

                if (notice != null) {
                    // This Message is created here and not added to Realm. Its sender comes from
                    // the user stored under Consts.NoticeUserID and is null if that user is
                    // absent.
                    msg = new Message();
                    msg.fromFriend = UserHelper.userWithUserID(Consts.NoticeUserID, realm);
                    msg.textContent = notice.fullTextContent();
                    msg.createdUnixTime = notice.createdUnixTime;
                }
                break;
            }

            default:
                break;
        }

        return msg;
    }

    public boolean needDetectMention() {
        return type == ConversationType.Group.rawValue();
    }

    public String realmGet$ID() {
        return ID;
    }

    public void realmSet$ID(String ID) {
        this.ID = ID;
    }

    public int realmGet$type() {
        return type;
    }

    public void realmSet$type(int type) {
        this.type = type;
    }

    public User realmGet$withFriend() {
        return withFriend;
    }

    public void realmSet$withFriend(User withFriend) {
        this.withFriend = withFriend;
    }

    public long realmGet$updatedUnixTime() {
        return updatedUnixTime;
    }

    public void realmSet$updatedUnixTime(long updatedUnixTime) {
        this.updatedUnixTime = updatedUnixTime;
    }

    public long realmGet$stuckUnixTime() {
        return stuckUnixTime;
    }

    public void realmSet$stuckUnixTime(long stuckUnixTime) {
        this.stuckUnixTime = stuckUnixTime;
    }

    public User getWithFriend() {
        return realmGet$withFriend();
    }

    public long getUpdatedUnixTime() {
        return realmGet$updatedUnixTime();
    }

    public void setUpdatedUnixTime(long updatedUnixTime) {
        realmSet$updatedUnixTime(updatedUnixTime);
    }

    public void setStuckUnixTime(long stuckUnixTime) {
        realmSet$stuckUnixTime(stuckUnixTime);
    }

    public enum ConversationType {
        OneToOne(0),
        Group(1),
        Notice(2);

        private int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int rawValue() {
            return value;
        }

        /**
         * Maps a stored integer back to its case and returns null outside 0..2; callers check for
         * that null.
         */
        public static ConversationType valueOf(int rawValue) {
            switch (rawValue) {
                case 0:
                    return OneToOne;
                case 1:
                    return Group;
                case 2:
                    return Notice;
                default:
                    return null;
            }
        }

        /**
         * Returns "private", "group" or "notice"; all three cases are handled, so "" is never
         * returned.
         */
        public String nameForServer() {
            String ret = "";
            switch (this) {
                case OneToOne:
                    ret = "private";
                    break;
                case Group:
                    ret = "group";
                    break;
                case Notice:
                    ret = "notice";
                    break;
                default:
                    break;
            }

            return ret;
        }

        /**
         * Returns the plural collection names "users", "circles" and "notices" for the three
         * types.
         */
        public String nameForBatchMarkAsRead() {
            String ret = "";
            switch (this) {
                case OneToOne:
                    ret = "users";
                    break;
                case Group:
                    ret = "circles";
                    break;
                case Notice:
                    ret = "notices";
                    break;
                default:
                    break;
            }

            return ret;
        }
    }

    /**
     * Raw values are persisted in Draft.messageToolbarState, so renumbering the cases would change
     * the meaning of saved drafts.
     */
    enum MessageToolbarState {
        /// 语音或文字
        Default(0),

        /// 准备输入文字
        BeginTextInput(1),

        /// 输入文字
        TextInputing(2),

        /// 录制语音
        VoiceRecord(3);

        private int value;

        MessageToolbarState(int value) {
            this.value = value;
        }

        public int rawValue() {
            return value;
        }

        public String description() {
            String des = "";
            switch (this) {
                case Default:
                    des = "Default";
                    break;
                case BeginTextInput:
                    des = "BeginTextInput";
                    break;
                case TextInputing:
                    des = "TextInputing";
                    break;
                case VoiceRecord:
                    des = "VoiceRecord";
                    break;
                default:
                    break;
            }

            return des;
        }

        /**
         * False while text input is starting or in progress; true for Default and VoiceRecord.
         */
        public boolean isAtBottom() {
            boolean yes = true;

            switch (this) {
                case TextInputing:
                case BeginTextInput:
                    yes = false;
                    break;
                case VoiceRecord:
                case Default:
                default:
                    break;
            }

            return yes;
        }
    }
}
