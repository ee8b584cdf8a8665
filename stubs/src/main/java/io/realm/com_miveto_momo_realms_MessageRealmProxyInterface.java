// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.Message:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.MediaMetaData;
import com.miveto.momo.realms.MessageQuote;
import com.miveto.momo.realms.OpenGraphInfo;
import com.miveto.momo.realms.User;

public interface com_miveto_momo_realms_MessageRealmProxyInterface {
    long realmGet$arrivalUnixTime();
    long realmGet$attachmentExpiresUnixTime();
    String realmGet$attachmentID();
    String realmGet$attachmentURLString();
    Conversation realmGet$conversation();
    long realmGet$createdUnixTime();
    boolean realmGet$deletedByCreator();
    int realmGet$downloadState();
    String realmGet$extraData();
    User realmGet$fromFriend();
    boolean realmGet$hidden();
    String realmGet$localAttachmentName();
    String realmGet$localThumbnailName();
    MediaMetaData realmGet$mediaMetaData();
    boolean realmGet$mediaPlayed();
    int realmGet$mediaType();
    String realmGet$messageID();
    boolean realmGet$openGraphDetected();
    OpenGraphInfo realmGet$openGraphInfo();
    MessageQuote realmGet$quoteObject();
    boolean realmGet$readed();
    int realmGet$sendState();
    String realmGet$textContent();
    String realmGet$thumbnailURLString();
    long realmGet$updatedUnixTime();
    void realmSet$arrivalUnixTime(long value);
    void realmSet$attachmentExpiresUnixTime(long value);
    void realmSet$attachmentID(String value);
    void realmSet$attachmentURLString(String value);
    void realmSet$conversation(Conversation value);
    void realmSet$createdUnixTime(long value);
    void realmSet$deletedByCreator(boolean value);
    void realmSet$downloadState(int value);
    void realmSet$extraData(String value);
    void realmSet$fromFriend(User value);
    void realmSet$hidden(boolean value);
    void realmSet$localAttachmentName(String value);
    void realmSet$localThumbnailName(String value);
    void realmSet$mediaMetaData(MediaMetaData value);
    void realmSet$mediaPlayed(boolean value);
    void realmSet$mediaType(int value);
    void realmSet$messageID(String value);
    void realmSet$openGraphDetected(boolean value);
    void realmSet$openGraphInfo(OpenGraphInfo value);
    void realmSet$quoteObject(MessageQuote value);
    void realmSet$readed(boolean value);
    void realmSet$sendState(int value);
    void realmSet$textContent(String value);
    void realmSet$thumbnailURLString(String value);
    void realmSet$updatedUnixTime(long value);
}
