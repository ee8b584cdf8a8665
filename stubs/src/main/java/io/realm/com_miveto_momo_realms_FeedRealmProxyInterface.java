// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.Feed:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

import com.miveto.momo.realms.FeedAudio;
import com.miveto.momo.realms.FeedLocation;
import com.miveto.momo.realms.ImageAttachment;
import com.miveto.momo.realms.OpenGraphInfo;
import com.miveto.momo.realms.User;

public interface com_miveto_momo_realms_FeedRealmProxyInterface {
    boolean realmGet$allowComment();
    FeedAudio realmGet$audio();
    String realmGet$body();
    int realmGet$commentCount();
    long realmGet$createdUnixTime();
    User realmGet$creator();
    boolean realmGet$deleted();
    double realmGet$distance();
    String realmGet$feedID();
    RealmList<ImageAttachment> realmGet$imageAttachments();
    String realmGet$kind();
    int realmGet$likeCount();
    boolean realmGet$liked();
    FeedLocation realmGet$location();
    OpenGraphInfo realmGet$openGraphInfo();
    String realmGet$topicID();
    long realmGet$updatedUnixTime();
    void realmSet$allowComment(boolean value);
    void realmSet$audio(FeedAudio value);
    void realmSet$body(String value);
    void realmSet$commentCount(int value);
    void realmSet$createdUnixTime(long value);
    void realmSet$creator(User value);
    void realmSet$deleted(boolean value);
    void realmSet$distance(double value);
    void realmSet$feedID(String value);
    void realmSet$imageAttachments(RealmList<ImageAttachment> value);
    void realmSet$kind(String value);
    void realmSet$likeCount(int value);
    void realmSet$liked(boolean value);
    void realmSet$location(FeedLocation value);
    void realmSet$openGraphInfo(OpenGraphInfo value);
    void realmSet$topicID(String value);
    void realmSet$updatedUnixTime(long value);
}
