/*
 * Defines the Realm-stored chat message record. Media type, send state and download state are kept
 * as plain int codes, and the nested enums turn those codes into values, labels, file extensions
 * and preview text. The constructor fills every field with a default. The instance methods build
 * display text and either remove a message or turn it into an empty, read text entry when its
 * sender deleted it. Each realmGet$/realmSet$ pair reads or writes its field directly, and the
 * other methods go through that pair rather than the field itself.
 */
package com.miveto.momo.realms;

import com.miveto.momo.core.network.FileExtension;
import com.miveto.momo.models.DownloadState;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_miveto_momo_realms_MessageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Message extends RealmObject implements com_miveto_momo_realms_MessageRealmProxyInterface {

    public String messageID;
    public long createdUnixTime;
    public long updatedUnixTime;
    public long arrivalUnixTime;
    /**
     * Holds a MessageMediaType raw code (0 to 9); code 0 (Text) is the default set by the
     * constructor.
     */
    public int mediaType;
    public String textContent;
    public String extraData;
    public boolean openGraphDetected;
    public OpenGraphInfo openGraphInfo;
    /**
     * Remote address of the attachment; the local copy's file name is kept separately in
     * localAttachmentName.
     */
    public String attachmentURLString; //服务器地址
    public String localAttachmentName; //文件名字
    public String thumbnailURLString;
    public String localThumbnailName;
    public MediaMetaData mediaMetaData;
    public String attachmentID;
    /**
     * Unix time in seconds; the constructor sets it to six days after creation.
     */
    public long attachmentExpiresUnixTime;
    /**
     * Holds a DownloadState raw value; it starts at NoDownload.
     */
    public int downloadState;
    /**
     * Holds a MessageSendState raw code; it starts at NotSend (0).
     */
    public int sendState;
    public boolean readed;
    public boolean mediaPlayed;
    public boolean hidden;
    public boolean deletedByCreator; // Does the sender deleted the message from the cloud
    public Conversation conversation;
    public User fromFriend;
    public MessageQuote quoteObject;//引用回复的消息

    /**
     * Maps the stored mediaType int to a kind of message, and supplies each kind's label,
     * attachment extension and preview text.
     */
    public enum MessageMediaType {

        Text(0), Image(1), Video(2), Audio(3), Sticker(4), Location(5), SectionDate(6), SocialWork(7),
        SafetyTips(8), Gift(9);

        private int value = 0;

        MessageMediaType(int value) {
            this.value = value;
        }

        public int rawValue() {
            return this.value;
        }


        /**
         * Looks a kind up by its stored code, while the enum's built-in valueOf(String) looks it
         * up by name. Any code outside 0 to 9 returns null, for example valueOf(10) gives null, so
         * callers must check the result.
         */
        static public MessageMediaType valueOf(int value) {
            switch (value) {
                case 0:
                    return Text;
                case 1:
                    return Image;
                case 2:
                    return Video;
                case 3:
                    return Audio;
                case 4:
                    return Sticker;
                case 5:
                    return Location;
                case 6:
                    return SectionDate;
                case 7:
                    return SocialWork;
                case 8:
                    return SafetyTips;
                case 9:
                    return Gift;
                default:
                    return null;
            }
        }

        public String description() {
            switch (this) {
                case Text:
                    return "text";
                case Image:
                    return "image";
                case Video:
                    return "video";
                case Audio:
                    return "audio";
                case Sticker:
                    return "sticker";
                case Location:
                    return "location";
                case SectionDate:
                    return "sectionDate";
                case SocialWork:
                    return "socialWork";
                case SafetyTips:
                    return "safetyTips";
                case Gift:
                    return "gift";
                default:
                    return "";
            }
        }

        /**
         * Only Image, Video and Audio have attachment files, with JPEG, MP4 and AMR extensions.
         * Every other kind returns null.
         */
        public FileExtension fileExtension() {
            switch (this) {
                case Image:
                    return FileExtension.JPEG;
                case Video:
                    return FileExtension.MP4;
                case Audio:
                    return FileExtension.AMR;
                case Text:
                case Sticker:
                case Location:
                case SocialWork:
                case SafetyTips:
                case Gift:
                case SectionDate:
                default:
                    return null;
            }
        }

        /**
         * Gives the bracketed preview label for media kinds, for example Image gives "[图片]". Text
         * and SafetyTips return null, while SectionDate returns an empty string, so callers must
         * tell null apart from empty.
         */
        public String placeholder() {
            switch (this) {
                case Text:
                    return null;
                case Image:
                    return "[图片]";
                case Video:
                    return "[视频]";
                case Audio:
                    return "[语音]";
                case Sticker:
                    return "[Sticker]";
                case Location:
                    return "[位置]";
                case SectionDate:
                    return "";
                case SocialWork:
                    return "[作品更新]";
                case SafetyTips:
                    return null;
                case Gift:
                    return "[礼物]";
                default:
                    return "";
            }
        }
    }


    /**
     * Maps the stored sendState int to a delivery stage, in the order not sent, failed, sent, then
     * read.
     */
    public enum MessageSendState {

        NotSend(0), Failed(1), Successed(2), Read(3);

        private int value;

        MessageSendState(int value) {
            this.value = value;
        }

        public int rawValue() {
            return this.value;
        }


        /**
         * Unlike MessageMediaType.valueOf, an unknown code does not give null but falls back to
         * NotSend, for example valueOf(7) gives NotSend.
         */
        static public MessageSendState valueOf(int value) {
            switch (value) {
                case 0:
                    return NotSend;
                case 1:
                    return Failed;
                case 2:
                    return Successed;
                case 3:
                    return Read;
                default:
                    return NotSend;
            }
        }

        public String description() {
            switch (this) {
                case NotSend:
                    return "NotSend";
                case Failed:
                    return "Failed";
                case Successed:
                    // The Successed stage is labelled "Sent", not with its constant name.
                    return "Sent";
                case Read:
                    return "Read";
                default:
                    return "";

            }
        }
    }


    /**
     * Sets a default for every field except the relations conversation, fromFriend, quoteObject,
     * openGraphInfo and mediaMetaData, which stay null.
     */
    public Message() {
        // On a Realm proxy the object context is injected before the realmSet$ calls below, so the
        // proxy can take the default values.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$messageID("");
        // Times are whole seconds: integer division drops the milliseconds, so 1700000000999 ms
        // becomes 1700000000.
        realmSet$createdUnixTime(System.currentTimeMillis() / 1000);
        realmSet$updatedUnixTime(System.currentTimeMillis() / 1000);
        realmSet$arrivalUnixTime(System.currentTimeMillis() / 1000);
        realmSet$mediaType(MessageMediaType.Text.rawValue());
        realmSet$textContent("");
        realmSet$extraData("");
        realmSet$openGraphDetected(false);
        realmSet$attachmentURLString("");
        realmSet$localAttachmentName("");
        realmSet$thumbnailURLString("");
        realmSet$localThumbnailName("");
        realmSet$attachmentID("");
        // 86400 * 6 is 518400 seconds, or six days. A message created at second 1000000 therefore
        // expires at 1518400.
        realmSet$attachmentExpiresUnixTime(System.currentTimeMillis() / 1000 + 86400 * 6);
        realmSet$downloadState(DownloadState.NoDownload.rawValue());
        realmSet$sendState(MessageSendState.NotSend.rawValue());
        realmSet$readed(false);
        realmSet$mediaPlayed(false);
        realmSet$hidden(false);
        realmSet$deletedByCreator(false);
    }


    /**
     * Returns the same fixed notice for every message, meaning "the other party recalled a
     * message". It does not read any field.
     */
    public String recalledTextContent() {
        return "对方" + "撤回了一条消息";
    }

    /**
     * Puts the sender's nickname in front of the text, for example nickname "Ann" with text "hi"
     * gives "Ann: hi". With no sender, or a null nickname, it returns the text alone.
     */
    public String nicknameWithTextContent() {
        if (realmGet$fromFriend() != null) {
            String name = realmGet$fromFriend().realmGet$nickname();
            if (name != null) {
                return name + ": " + realmGet$textContent();
            }
        }
        return realmGet$textContent();
    }



    /**
     * Returns false only for SectionDate entries (code 6). Every other code, unknown ones
     * included, counts as real.
     */
    public boolean isReal() {
        return realmGet$mediaType() != MessageMediaType.SectionDate.rawValue();
    }

    /**
     * Attachment cleanup has to run first, because after deleteFromRealm a managed object is no
     * longer valid and its fields can't be read. For a managed object the caller must be inside a
     * write transaction.
     */
    public void deleteInRealm(Realm realm) {
        deleteAttachmentInRealm(realm);
        deleteFromRealm();
    }


    /**
     * Keeps the row but blanks it. The text is emptied and the type reset to Text, so an Image
     * message turns into an empty text message. The message is also marked as both read and
     * Read-sent, so it no longer counts as unread or pending. For a managed object this needs a
     * write transaction.
     */
    public void updateForDeletedFromServerInRealm(Realm realm) {
        realmSet$deletedByCreator(true);
        deleteAttachmentInRealm(realm);
        realmSet$sendState(MessageSendState.Read.rawValue());
        realmSet$readed(true);
        realmSet$textContent("");
        realmSet$mediaType(MessageMediaType.Text.rawValue());
    }

    public void deleteAttachmentInRealm(Realm realm) {
    }

    @Override
    public long realmGet$arrivalUnixTime() {
        return arrivalUnixTime;
    }

    @Override
    public long realmGet$attachmentExpiresUnixTime() {
        return attachmentExpiresUnixTime;
    }

    @Override
    public String realmGet$attachmentID() {
        return attachmentID;
    }

    @Override
    public String realmGet$attachmentURLString() {
        return attachmentURLString;
    }

    @Override
    public Conversation realmGet$conversation() {
        return conversation;
    }

    @Override
    public long realmGet$createdUnixTime() {
        return createdUnixTime;
    }

    @Override
    public boolean realmGet$deletedByCreator() {
        return deletedByCreator;
    }

    @Override
    public int realmGet$downloadState() {
        return downloadState;
    }

    @Override
    public String realmGet$extraData() {
        return extraData;
    }

    @Override
    public User realmGet$fromFriend() {
        return fromFriend;
    }

    @Override
    public boolean realmGet$hidden() {
        return hidden;
    }

    @Override
    public String realmGet$localAttachmentName() {
        return localAttachmentName;
    }

    @Override
    public String realmGet$localThumbnailName() {
        return localThumbnailName;
    }

    @Override
    public MediaMetaData realmGet$mediaMetaData() {
        return mediaMetaData;
    }

    @Override
    public boolean realmGet$mediaPlayed() {
        return mediaPlayed;
    }

    @Override
    public int realmGet$mediaType() {
        return mediaType;
    }

    @Override
    public String realmGet$messageID() {
        return messageID;
    }

    @Override
    public boolean realmGet$openGraphDetected() {
        return openGraphDetected;
    }

    @Override
    public OpenGraphInfo realmGet$openGraphInfo() {
        return openGraphInfo;
    }

    @Override
    public MessageQuote realmGet$quoteObject() {
        return quoteObject;
    }

    @Override
    public boolean realmGet$readed() {
        return readed;
    }

    @Override
    public int realmGet$sendState() {
        return sendState;
    }

    @Override
    public String realmGet$textContent() {
        return textContent;
    }

    @Override
    public String realmGet$thumbnailURLString() {
        return thumbnailURLString;
    }

    @Override
    public long realmGet$updatedUnixTime() {
        return updatedUnixTime;
    }

    @Override
    public void realmSet$arrivalUnixTime(long value) {
        arrivalUnixTime = value;
    }

    @Override
    public void realmSet$attachmentExpiresUnixTime(long value) {
        attachmentExpiresUnixTime = value;
    }

    @Override
    public void realmSet$attachmentID(String value) {
        attachmentID = value;
    }

    @Override
    public void realmSet$attachmentURLString(String value) {
        attachmentURLString = value;
    }

    @Override
    public void realmSet$conversation(Conversation value) {
        conversation = value;
    }

    @Override
    public void realmSet$createdUnixTime(long value) {
        createdUnixTime = value;
    }

    @Override
    public void realmSet$deletedByCreator(boolean value) {
        deletedByCreator = value;
    }

    @Override
    public void realmSet$downloadState(int value) {
        downloadState = value;
    }

    @Override
    public void realmSet$extraData(String value) {
        extraData = value;
    }

    @Override
    public void realmSet$fromFriend(User value) {
        fromFriend = value;
    }

    @Override
    public void realmSet$hidden(boolean value) {
        hidden = value;
    }

    @Override
    public void realmSet$localAttachmentName(String value) {
        localAttachmentName = value;
    }

    @Override
    public void realmSet$localThumbnailName(String value) {
        localThumbnailName = value;
    }

    @Override
    public void realmSet$mediaMetaData(MediaMetaData value) {
        mediaMetaData = value;
    }

    @Override
    public void realmSet$mediaPlayed(boolean value) {
        mediaPlayed = value;
    }

    @Override
    public void realmSet$mediaType(int value) {
        mediaType = value;
    }

    @Override
    public void realmSet$messageID(String value) {
        messageID = value;
    }

    @Override
    public void realmSet$openGraphDetected(boolean value) {
        openGraphDetected = value;
    }

    @Override
    public void realmSet$openGraphInfo(OpenGraphInfo value) {
        openGraphInfo = value;
    }

    @Override
    public void realmSet$quoteObject(MessageQuote value) {
        quoteObject = value;
    }

    @Override
    public void realmSet$readed(boolean value) {
        readed = value;
    }

    @Override
    public void realmSet$sendState(int value) {
        sendState = value;
    }

    @Override
    public void realmSet$textContent(String value) {
        textContent = value;
    }

    @Override
    public void realmSet$thumbnailURLString(String value) {
        thumbnailURLString = value;
    }

    @Override
    public void realmSet$updatedUnixTime(long value) {
        updatedUnixTime = value;
    }

    /**
     * Each of these setters goes through its realmSet$ method, so on a proxy the value reaches the
     * proxy's override and not just the field.
     */
    public void setMediaType(int value) {
        realmSet$mediaType(value);
    }

    public void setLocalAttachmentName(String value) {
        realmSet$localAttachmentName(value);
    }

    public void setMediaMetaData(MediaMetaData value) {
        realmSet$mediaMetaData(value);
    }

    public void setQuoteObject(MessageQuote value) {
        realmSet$quoteObject(value);
    }
}
