/*
 * Holds one persisted feed post: its text, kind, timestamps, counters, creator, and an optional
 * image list, location, audio or Open Graph info. FeedHelper fills instances from server data,
 * keyed by feedID. timeAndDistanceString turns the creation time and distance into a one-line
 * label for display. Every field is read and written through its realmGet$ and realmSet$ pair. On
 * an object managed by Realm those accessors are overridden to go to the database, so the plain
 * fields only hold values while the object is unmanaged.
 */
package com.miveto.momo.realms;

import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_miveto_momo_realms_FeedRealmProxyInterface;

public class Feed extends RealmObject implements com_miveto_momo_realms_FeedRealmProxyInterface {
    /**
     * Primary key: copyToRealmOrUpdate matches rows by this value, and FeedHelper finds existing
     * feeds with an equality query on it, so two feeds with the same ID collapse into one row.
     */
    @PrimaryKey
    public String feedID;
    public String topicID;
    public String kind;
    public String body;
    /**
     * Both timestamps are Unix seconds, not milliseconds, as the constructor's division by 1000
     * shows.
     */
    public long createdUnixTime;
    public long updatedUnixTime;
    public boolean allowComment;
    public User creator;
    /**
     * Kilometres from the viewer; -1, or any value not above zero, means unknown, and
     * timeAndDistanceString then shows no distance.
     */
    public double distance;
    public RealmList<ImageAttachment> imageAttachments;
    public FeedLocation location;
    public FeedAudio audio;
    public int commentCount;
    public int likeCount;
    public OpenGraphInfo openGraphInfo;
    public boolean liked;
    public boolean deleted;

    @Ignore public String uploadingErrorMessage;

    /**
     * Defaults give a text feed with an empty ID, topic "0", comments allowed, zero counters, an
     * empty (not null) attachment list, and both timestamps set to the current second.
     */
    public Feed() {
        super();
        realmSet$feedID("");
        realmSet$topicID("0");
        realmSet$kind(DiscoveredFeed.FeedKind.Text.value);
        realmSet$body("");
        realmSet$createdUnixTime(System.currentTimeMillis() / 1000L);
        realmSet$updatedUnixTime(System.currentTimeMillis() / 1000L);
        realmSet$allowComment(true);
        realmSet$imageAttachments(new RealmList<ImageAttachment>());
        realmSet$distance(-1.0D);
        realmSet$commentCount(0);
        realmSet$likeCount(0);
        realmSet$liked(false);
        realmSet$deleted(false);
    }

    /**
     * Builds the chat-log time for createdUnixTime and appends a distance hint after a "  ∙  "
     * separator. A distance of 0.4 gives the nearby label, 3.5 gives "3.5 km", and -1 or 0 gives
     * the time alone. The km value is the raw double, so 12 prints as "12.0 km".
     */
    public String timeAndDistanceString() {
        String ret = AppUtil.getChatLogTime(MyApplication.getContext(), this.realmGet$createdUnixTime());

        String distanceTip = "";
        if (this.realmGet$distance() > 0) {
            if (this.realmGet$distance() < 1) {
                distanceTip = "附近";
            } else {
                distanceTip = this.realmGet$distance() + " km";
            }
        }
        if (!TextUtils.isEmpty(distanceTip)) {
            ret = ret + "  ∙  " + distanceTip;
        }
        return ret;
    }

    public void cascadeDeleteInRealm(Realm realm) {

    }

    public boolean realmGet$allowComment() {
        return this.allowComment;
    }

    public FeedAudio realmGet$audio() {
        return this.audio;
    }

    public String realmGet$body() {
        return this.body;
    }

    public int realmGet$commentCount() {
        return this.commentCount;
    }

    public long realmGet$createdUnixTime() {
        return this.createdUnixTime;
    }

    public User realmGet$creator() {
        return this.creator;
    }

    public boolean realmGet$deleted() {
        return this.deleted;
    }

    public double realmGet$distance() {
        return this.distance;
    }

    public String realmGet$feedID() {
        return this.feedID;
    }

    public RealmList realmGet$imageAttachments() {
        return this.imageAttachments;
    }

    public String realmGet$kind() {
        return this.kind;
    }

    public int realmGet$likeCount() {
        return this.likeCount;
    }

    public boolean realmGet$liked() {
        return this.liked;
    }

    public FeedLocation realmGet$location() {
        return this.location;
    }

    public OpenGraphInfo realmGet$openGraphInfo() {
        return this.openGraphInfo;
    }

    public String realmGet$topicID() {
        return this.topicID;
    }

    public long realmGet$updatedUnixTime() {
        return this.updatedUnixTime;
    }

    public void realmSet$allowComment(boolean value) {
        this.allowComment = value;
    }

    public void realmSet$audio(FeedAudio value) {
        this.audio = value;
    }

    public void realmSet$body(String value) {
        this.body = value;
    }

    public void realmSet$commentCount(int value) {
        this.commentCount = value;
    }

    public void realmSet$createdUnixTime(long value) {
        this.createdUnixTime = value;
    }

    public void realmSet$creator(User value) {
        this.creator = value;
    }

    public void realmSet$deleted(boolean value) {
        this.deleted = value;
    }

    public void realmSet$distance(double value) {
        this.distance = value;
    }

    public void realmSet$feedID(String value) {
        this.feedID = value;
    }

    public void realmSet$imageAttachments(RealmList value) {
        this.imageAttachments = value;
    }

    public void realmSet$kind(String value) {
        this.kind = value;
    }

    public void realmSet$likeCount(int value) {
        this.likeCount = value;
    }

    public void realmSet$liked(boolean value) {
        this.liked = value;
    }

    public void realmSet$location(FeedLocation value) {
        this.location = value;
    }

    public void realmSet$openGraphInfo(OpenGraphInfo value) {
        this.openGraphInfo = value;
    }

    public void realmSet$topicID(String value) {
        this.topicID = value;
    }

    public void realmSet$updatedUnixTime(long value) {
        this.updatedUnixTime = value;
    }
}
