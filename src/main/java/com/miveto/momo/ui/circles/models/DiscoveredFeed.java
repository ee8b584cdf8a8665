/*
 * Represents a post in a circle and builds it from server JSON, from a stored Realm Feed record,
 * or from a JSON array. The JSON parser rejects objects without an id, with an unknown kind, or
 * without a non-empty user object. It reads attachments by kind: every image entry for image posts
 * and only the first entry for audio and location. The Realm converter copies the record's fields
 * and rebuilds image attachments, audio and location as plain objects. FeedKind maps kind strings
 * to constants and marks Image and Audio as needing background upload, and Text alone as needing
 * Open Graph parsing.
 */
package com.miveto.momo.ui.circles.models;

import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.models.DiscoveredAttachment;
import com.miveto.momo.models.DiscoveredAudio;
import com.miveto.momo.models.DiscoveredLocation;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.Feed;
import com.miveto.momo.realms.ImageAttachment;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Feed
public class DiscoveredFeed {

    public String feedID = "";
    /**
     * Kept as a string; parse uses the same "0" fallback when "topic_id" is absent.
     */
    public String topicID = "0";
    public String kind = FeedKind.Text.value;
    public String body = "";

    public long createdUnixTime = System.currentTimeMillis() / 1000;
    public long updatedUnixTime = System.currentTimeMillis() / 1000;
    public boolean allowComment = true;

    //附加
    public DiscoveredUser creator;
    public List<DiscoveredAttachment> imageAttachments = new ArrayList<DiscoveredAttachment>();
    public DiscoveredAudio audio;
    public DiscoveredLocation location;

    /**
     * -1 marks an unknown distance; the display string shows a distance only when it is above
     * zero.
     */
    public double distance = -1;
    public int commentCount = 0;
    public int likeCount = 0;
    public boolean liked = false;

    /**
     * Nothing in the shown code sets this field, so it stays null unless assigned elsewhere.
     */
    public String uploadingErrorMessage;

    /**
     * Joins the formatted creation time with a distance label: 0.4 gives the fixed nearby label,
     * 2.5 gives "2.5 km", and 0 or -1 gives the time alone.
     */
    public String timeAndDistanceString() {
        String timeString = AppUtil.getChatLogTime(MyApplication.getContext(), createdUnixTime);
        String distanceString = "";
        // The kilometre text uses Double's own string form, so 3.0 prints as "3.0 km".
        if (distance > 0)
            distanceString = distance < 1 ? "附近" : distance + " km";
        if (!TextUtils.isEmpty(distanceString))
            return timeString + "  ∙  " + distanceString;
        return timeString;
    }

    /**
     * Returns null for a null object, an empty id, a kind outside FeedKind, or a user object that
     * is missing or has no keys.
     */
    public static DiscoveredFeed parse(JSONObject FeedJo) {
        if (FeedJo == null)
            return null;
        DiscoveredFeed discoveredFeed = new DiscoveredFeed();
        discoveredFeed.feedID = FeedJo.optString("id");
        if (TextUtils.isEmpty(discoveredFeed.feedID))
            return null;
        discoveredFeed.topicID = FeedJo.optString("topic_id", "0");
        // optString with a fallback never returns null here, so FeedKind.parse always receives a
        // string; an unrecognised kind ends the parse with null.
        discoveredFeed.kind = FeedJo.optString("kind", "text");
        FeedKind feedKind = FeedKind.parse(discoveredFeed.kind);
        if (feedKind == null)
            return null;
        discoveredFeed.body = FeedJo.optString("content", "");
        // Unlike the updated time, a missing "created_at" becomes 0, not the current time.
        discoveredFeed.createdUnixTime = FeedJo.optLong("created_at");
        discoveredFeed.updatedUnixTime = FeedJo.optLong("updated_at", discoveredFeed.createdUnixTime);
        discoveredFeed.allowComment = FeedJo.optBoolean("allow_comment", true);

        JSONObject creatorJo = FeedJo.optJSONObject("user");
        // A user object with at least one key is required; otherwise the else branch discards the
        // whole feed.
        if (creatorJo != null && creatorJo.length() >= 1) {
            DiscoveredUser creatorUser = DiscoveredUser.parse(creatorJo);
            discoveredFeed.creator = creatorUser;

            discoveredFeed.distance = FeedJo.optDouble("distance", -1);

            discoveredFeed.commentCount = FeedJo.optInt("comment_count");
            // The like count is read from the "praise_count" key.
            discoveredFeed.likeCount = FeedJo.optInt("praise_count");
            discoveredFeed.liked = FeedJo.optBoolean("liked", false);

            // attachments depend on the feed kind
            switch (feedKind) {
                case Image: {
                    // Every attachment object is parsed, and entries whose parse returns null are
                    // skipped rather than failing the feed.
                    JSONArray imageAttachmentsJa = FeedJo.optJSONArray("attachments");
                    if (imageAttachmentsJa != null && imageAttachmentsJa.length() > 0) {
                        for (int i = 0; i < imageAttachmentsJa.length(); i++) {
                            JSONObject imageAttachmentJo = imageAttachmentsJa.optJSONObject(i);
                            DiscoveredAttachment discoveredAttachment = DiscoveredAttachment.parse(imageAttachmentJo);
                            if (discoveredAttachment != null)
                                discoveredFeed.imageAttachments.add(discoveredAttachment);
                        }
                    }
                    break;
                }
                // Video, Ad, Text and URL feeds read no attachments, so their attachment fields
                // keep their defaults.
                case Video:
                    break;
                case Audio: {
                    JSONArray audiosJa = FeedJo.optJSONArray("attachments");
                    if (audiosJa != null && audiosJa.length() > 0) {
                        // Only the first attachment is used, and the feed id is passed as the
                        // audio's owner.
                        JSONObject audiosJo = audiosJa.optJSONObject(0);
                        DiscoveredAudio audioAttachment = DiscoveredAudio.parse(audiosJo, discoveredFeed.feedID);
                        if (audioAttachment != null)
                            discoveredFeed.audio = audioAttachment;
                    }
                    break;
                }
                case Location: {
                    JSONArray locationsJa = FeedJo.optJSONArray("attachments");
                    if (locationsJa != null && locationsJa.length() > 0) {
                        JSONObject locationJo = locationsJa.optJSONObject(0);
                        DiscoveredLocation location = DiscoveredLocation.parse(locationJo);
                        if (location != null)
                            discoveredFeed.location = location;
                    }
                    break;
                }
                case Ad:
                    break;
                default:
                    break;
            }
        } else {
            return null;
        }

        return discoveredFeed;
    }

    /**
     * Does no validation: the kind string is copied as stored, even if FeedKind.parse would not
     * accept it.
     */
    public static DiscoveredFeed from(Feed feed) {
        DiscoveredFeed discoveredFeed = new DiscoveredFeed();
        discoveredFeed.feedID = feed.realmGet$feedID();

        discoveredFeed.topicID = feed.realmGet$topicID();
        discoveredFeed.kind = feed.realmGet$kind();
        discoveredFeed.body = feed.realmGet$body();
        discoveredFeed.createdUnixTime = feed.realmGet$createdUnixTime();
        discoveredFeed.updatedUnixTime = feed.realmGet$updatedUnixTime();
        discoveredFeed.allowComment = feed.realmGet$allowComment();

        if (feed.realmGet$creator() != null) {
            discoveredFeed.creator = DiscoveredUser.from(feed.realmGet$creator());
        }
        // The default list is replaced with a fresh one, and only metadata and URL are copied from
        // each stored attachment.
        if (feed.realmGet$imageAttachments() != null) {
            List<DiscoveredAttachment> imageAttachments = new ArrayList<DiscoveredAttachment>();
            for (ImageAttachment imgAtt : (RealmList<ImageAttachment>) feed.realmGet$imageAttachments()) {
                DiscoveredAttachment discoveredAttachment = new DiscoveredAttachment();
                discoveredAttachment.metadata = imgAtt.realmGet$metadata();
                discoveredAttachment.URLString = imgAtt.realmGet$URLString();
                imageAttachments.add(discoveredAttachment);
            }
            discoveredFeed.imageAttachments = imageAttachments;
        }
        if (feed.realmGet$audio() != null) {
            DiscoveredAudio discoveredAudio = new DiscoveredAudio();
            String metaString = feed.realmGet$audio().realmGet$metadata();
            String urlString = feed.realmGet$audio().realmGet$URLString();
            try {
                // The stored metadata must be valid JSON; if it is not, the exception is printed
                // and the feed's audio stays null.
                JSONObject metaJo = new JSONObject(metaString);
                int duration = metaJo.optInt(Consts.MetaData.audioDuration);
                discoveredAudio.ownerID = feed.realmGet$feedID();
                discoveredAudio.URLString = urlString;
                discoveredAudio.metaDataString = metaString;
                discoveredAudio.duration = duration;
                // Samples are not read from the record; a one-element zero array is used.
                float[] samples = {0};
                discoveredAudio.samples = samples;
                discoveredFeed.audio = discoveredAudio;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (feed.realmGet$location() != null) {
            DiscoveredLocation discoveredLocation = new DiscoveredLocation();
            discoveredLocation.name = feed.realmGet$location().realmGet$name();
            discoveredLocation.latitude = feed.realmGet$location().realmGet$coordinate().realmGet$latitude();
            discoveredLocation.longitude = feed.realmGet$location().realmGet$coordinate().realmGet$longitude();
            discoveredFeed.location = discoveredLocation;
        }

        discoveredFeed.distance = feed.realmGet$distance();
        discoveredFeed.commentCount = feed.realmGet$commentCount();
        discoveredFeed.likeCount = feed.realmGet$likeCount();
        discoveredFeed.liked = feed.realmGet$liked();

        return discoveredFeed;
    }

    /**
     * Never returns null; null or empty input gives an empty list, and feeds rejected by parse are
     * left out.
     */
    public static ArrayList<DiscoveredFeed> parseDatas(JSONArray FeedsJa) {
        ArrayList<DiscoveredFeed> discoveredFeeds = new ArrayList<DiscoveredFeed>();
        if (FeedsJa != null && FeedsJa.length() > 0) {
            for (int i = 0; i < FeedsJa.length(); i++) {
                JSONObject FeedJo = FeedsJa.optJSONObject(i);
                DiscoveredFeed discoveredFeed = DiscoveredFeed.parse(FeedJo);
                if (discoveredFeed != null)
                    discoveredFeeds.add(discoveredFeed);
            }
        }
        return discoveredFeeds;
    }

    /**
     * Each constant's value is the exact string that parse maps back to it.
     */
    public enum FeedKind {
        Text("text"),
        URL("web_page"),
        Image("image"),
        Video("video"),
        Audio("audio"),
        Location("location"),
        Ad("ad");

        public String value;

        FeedKind(String v) {
            value = v;
        }

        /**
         * Any other string gives null; a null argument would throw, because a switch on a null
         * String raises NullPointerException.
         */
        public static FeedKind parse(String kind) {
            switch (kind) {
                case "text":
                    return Text;
                case "web_page":
                    return URL;
                case "image":
                    return Image;
                case "video":
                    return Video;
                case "audio":
                    return Audio;
                case "location":
                    return Location;
                case "ad":
                    return Ad;
                default:
                    return null;
            }
        }

        /**
         * True only for Image and Audio; all other kinds fall through with false.
         */
        public boolean needBackgroundUpload() {
            boolean result = false;
            switch (this) {
                case Image:
                    result = true;
                    break;
                case Audio:
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * True only for Text; URL feeds return false.
         */
        public boolean needParseOpenGraph() {
            boolean result = false;
            switch (this) {
                case Text:
                    result = true;
                    break;
            }
            return result;
        }
    }
}
