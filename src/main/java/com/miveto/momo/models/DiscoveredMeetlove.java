/*
 * Parses one feed post: its ID, kind, creator, text, timestamp and distance, plus attachments that
 * depend on the kind. The creator comes from DiscoveredUser.parse and the attachments from
 * DiscoveredAttachment.parse or DiscoveredAudio.parse. A post is rejected only when its own ID or
 * its creator is unusable, never because of a bad attachment.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredMeetlove {
    public String id;

    public enum MeetloveKind {

        Text("text"),
        Image("image"),
        Video("video"),
        Audio("audio");

        private String value;

        public String rawValue() {
            return this.value;
        }

        MeetloveKind(String rawValue) {
            this.value = rawValue;
        }

        /**
         * optString gives an empty string for a missing key, so a missing or unrecognised kind is
         * treated as Text.
         */
        public static MeetloveKind parse(String rawValue) {
            switch (rawValue) {
                case "text": return Text;
                case "image": return Image;
                case "video": return Video;
                case "audio": return Audio;
                default : return Text;
            }
        }

        /**
         * True for every kind except Text.
         */
        public boolean needBackgroundUpload() {
            switch (this) {
                case Image:
                case Video:
                case Audio: return true;
                default: return false;
            }
        }
    }

    public MeetloveKind kind;
    public DiscoveredUser creator;
    public String textContent;
    /**
     * Set only for Image posts; null for every other kind.
     */
    public ArrayList<DiscoveredAttachment> attachmentImages;
    /**
     * Set only for Audio posts whose first attachment parses; otherwise null.
     */
    public DiscoveredAudio attachmentAudio;
    public long createdUnixTime;
    public double distance;

    public static DiscoveredMeetlove parse(JSONObject object) {
        if (object == null) {
            return null;
        }

        String ID = object.optString("id");
        MeetloveKind kind = MeetloveKind.parse(object.optString("kind"));
        DiscoveredUser creator = DiscoveredUser.parse(object.optJSONObject("user"));
        // A post needs a non-empty ID and a creator that parsed; for example, a user object
        // without a uid makes the whole post null.
        if (ID == null || TextUtils.isEmpty(ID)) {
            return null;
        }

        if (creator == null) {
            return null;
        }

        String textContent = object.optString("content");
        long createdUnixTime = object.optLong("created_at");
        // A missing distance becomes NaN and a missing created_at becomes 0; neither rejects the
        // post.
        double distance = object.optDouble("distance");

        DiscoveredMeetlove discoveredMeetlove = new DiscoveredMeetlove();
        discoveredMeetlove.id = ID;
        discoveredMeetlove.kind = kind;
        discoveredMeetlove.creator = creator;
        discoveredMeetlove.textContent = textContent;
        discoveredMeetlove.createdUnixTime = createdUnixTime;
        discoveredMeetlove.distance = distance;

        switch (kind) {
            case Text: break;
            case Image: {
                // Image posts always get a list, possibly empty; attachments that are not objects
                // or lack a file path are left out.
                ArrayList<DiscoveredAttachment> attachmentImages = new ArrayList<>();
                JSONArray attachments = object.optJSONArray("attachments");
                if (attachments != null && attachments.length() > 0) {
                    for (int i = 0; i < attachments.length(); ++i) {
                        JSONObject imageObject = attachments.optJSONObject(i);
                        DiscoveredAttachment attachment = DiscoveredAttachment.parse(imageObject);
                        if (attachment != null) {
                            attachmentImages.add(attachment);
                        }
                    }
                }
                discoveredMeetlove.attachmentImages = attachmentImages;
            } break;
            // Video posts keep no attachment data.
            case Video: break;
            case Audio: {
                JSONArray attachments = object.optJSONArray("attachments");
                if (attachments != null && attachments.length() > 0) {
                    // Only the first attachment is read as audio, and it is recorded as owned by
                    // this post's ID.
                    JSONObject audioObject = attachments.optJSONObject(0);
                    DiscoveredAudio audio = DiscoveredAudio.parse(audioObject, ID);
                    if (audio != null) {
                        discoveredMeetlove.attachmentAudio = audio;
                    }
                }
            } break;
            default: break;
        }

        return discoveredMeetlove;
    }
}
