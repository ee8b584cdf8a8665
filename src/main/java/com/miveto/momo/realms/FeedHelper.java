/*
 * Upserts feeds into Realm from either raw server JSON or an already parsed DiscoveredFeed. Both
 * save methods look the feed up by ID and create and copy a new row only when none exists. They
 * then overwrite its scalar fields on the managed object and, depending on kind, replace the image
 * list, location or audio. Because they create, delete and modify managed objects, they must run
 * inside a Realm write transaction opened by the caller. The returned Feed is the managed
 * instance.
 */
package com.miveto.momo.realms;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miveto.momo.models.DiscoveredAttachment;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedHelper {

    /**
     * Returns null when no feed with this ID is stored.
     */
    public static Feed feedWithFeedID(String feedID, Realm realm) {
        Feed feed = realm.where(Feed.class)
                .equalTo("feedID", feedID)
                .findFirst();

        return feed;
    }

    /**
     * Returns null for a null object or a missing or empty "id", before anything is written.
     */
    @Nullable
    public static Feed save(JSONObject jsonFeed, io.realm.Realm realm) {
        if (jsonFeed == null) {
            return null;
        }

        String feedID = jsonFeed.optString("id");
        if (TextUtils.isEmpty(feedID)) {
            return null;
        }

        // A new row is copied in with only its ID set. All other fields are then written to the
        // managed copy returned by copyToRealmOrUpdate, since setters on the unmanaged feed would
        // not reach the database.
        Feed exist = feedWithFeedID(feedID, realm);
        if (exist == null) {
            Feed feed = new Feed();
            feed.realmSet$feedID(feedID);
            exist = realm.copyToRealmOrUpdate(feed);
        }

        exist.realmSet$topicID(jsonFeed.optString("topic_id", "0"));
        exist.realmSet$kind(jsonFeed.optString("kind", "text"));
        // The kind that drives the attachment switch below comes from the stored string, which
        // defaults to "text" when the JSON has no kind.
        DiscoveredFeed.FeedKind kind = DiscoveredFeed.FeedKind.parse(exist.realmGet$kind());
        exist.realmSet$body(jsonFeed.optString("content", ""));
        // A missing created_at becomes 0, and a missing updated_at falls back to the created time
        // just stored, so the order of these two lines matters.
        exist.realmSet$createdUnixTime(jsonFeed.optLong("created_at"));
        exist.realmSet$updatedUnixTime(jsonFeed.optLong("updated_at", exist.realmGet$createdUnixTime()));
        exist.realmSet$allowComment(jsonFeed.optBoolean("allow_comment", true));
        JSONObject jsonCreator = jsonFeed.optJSONObject("user");

        // A feed without a non-empty user object returns null here, but the row and the fields set
        // above stay written in the caller's transaction.
        if (jsonCreator == null || jsonCreator.length() < 1) {
            return null;
        }
        exist.realmSet$creator(UserHelper.cache(jsonCreator, realm, false));
        // A missing distance becomes -1, which Feed treats as unknown; the like count below comes
        // from the praise_count key.
        exist.realmSet$distance(jsonFeed.optDouble("distance", -1));
        exist.realmSet$commentCount(jsonFeed.optInt("comment_count"));
        exist.realmSet$likeCount(jsonFeed.optInt("praise_count"));
        exist.realmSet$liked(jsonFeed.optBoolean("liked", false));

        JSONArray jsonAttachments;
        JSONObject jsonAttachment;
        switch (kind) {
            case Image: {
                jsonAttachments = jsonFeed.optJSONArray("attachments");
                // Attachments are replaced only when the array has entries; with no array, the
                // stored images stay. Entries lacking metadata or file_path are skipped, so three
                // entries with one missing file_path store two images. If every entry is skipped,
                // the feed ends up with an empty list.
                if (jsonAttachments != null && jsonAttachments.length() > 0) {
                    List<ImageAttachment> items = new ArrayList<>();
                    for (int i = 0; i < jsonAttachments.length(); i++) {
                        jsonAttachment = jsonAttachments.optJSONObject(i);
                        if (jsonAttachment != null && jsonAttachment.length() > 0) {
                            String metaData = jsonAttachment.optString("metadata");
                            String attachmentUrl = jsonAttachment.optString("file_path");
                            if (TextUtils.isEmpty(metaData) || TextUtils.isEmpty(attachmentUrl)) {
                                continue;
                            }

                            ImageAttachment attachment = new ImageAttachment();
                            attachment.realmSet$metadata(metaData);
                            attachment.realmSet$URLString(attachmentUrl);
                            items.add(attachment);
                        }
                    }

                    // ImageAttachment has no primary key, so copyToRealm adds new rows each time;
                    // the old attachment rows are deleted first so each save does not leave the
                    // previous set behind.
                    exist.realmGet$imageAttachments().deleteAllFromRealm();
                    RealmList<ImageAttachment> attachments = new RealmList<>();
                    for (ImageAttachment attachment : items) {
                        attachments.add(realm.copyToRealm(attachment));
                    }
                    exist.realmSet$imageAttachments(attachments);
                }
            }
            break;
            case Location: {
                jsonAttachments = jsonFeed.optJSONArray("attachments");
                if (jsonAttachments != null && jsonAttachments.length() > 0) {
                    // Only the first attachment is used as the place.
                    jsonAttachment = jsonAttachments.optJSONObject(0);
                    if (jsonAttachment != null && jsonAttachment.length() > 0) {
                        String name = jsonAttachment.optString("place");
                        // 123456 marks a missing coordinate
                        double latitude = jsonAttachment.optDouble("latitude", 123456);
                        double longitude = jsonAttachment.optDouble("longitude", 123456);
                        // This break leaves the switch, so an incomplete location keeps whatever
                        // location the feed already had.
                        if (TextUtils.isEmpty(name) || latitude == 123456 || longitude == 123456) {
                            break;
                        }

                        FeedLocation location = new FeedLocation();
                        location.realmSet$name(name);
                        Coordinate coordinate = new Coordinate();
                        coordinate.safeConfigureWithLatitude(latitude, longitude);
                        location.realmSet$coordinate(coordinate);

                        // The previous location row is deleted before the new copy is linked,
                        // otherwise it would remain in Realm with nothing pointing at it.
                        if (exist.realmGet$location() != null) {
                            exist.realmGet$location().deleteFromRealm();
                        }
                        exist.realmSet$location(realm.copyToRealm(location));
                    }
                }
            }
            break;
            case Audio: {
                jsonAttachments = jsonFeed.optJSONArray("attachments");
                if (jsonAttachments != null && jsonAttachments.length() > 0) {
                    // As with locations, only the first attachment counts, and one without
                    // metadata or file_path leaves any stored audio unchanged.
                    jsonAttachment = jsonAttachments.optJSONObject(0);
                    if (jsonAttachment != null && jsonAttachment.length() > 0) {
                        String metaData = jsonAttachment.optString("metadata");
                        String attachmentUrl = jsonAttachment.optString("file_path");
                        if (TextUtils.isEmpty(metaData) || TextUtils.isEmpty(attachmentUrl)) {
                            break;
                        }
                        FeedAudio audio = new FeedAudio();
                        // The audio row carries the feed ID as well as being linked from the feed.
                        audio.realmSet$feedID(feedID);
                        audio.realmSet$URLString(attachmentUrl);
                        audio.realmSet$metadata(metaData);

                        if (exist.realmGet$audio() != null) {
                            exist.realmGet$audio().deleteFromRealm();
                        }
                        exist.realmSet$audio(realm.copyToRealm(audio));
                    }
                }
            }
            break;
        }

        return exist;
    }

    /**
     * Same upsert as the JSON overload, but from fields already parsed into a DiscoveredFeed. It
     * has no check for an empty ID or a missing creator, and it copies the kind string as given.
     */
    @Nullable
    public static Feed save(DiscoveredFeed feed, io.realm.Realm realm) {
        if (feed == null) {
            return null;
        }

        String feedID = feed.feedID;
        Feed exist = feedWithFeedID(feedID, realm);
        if (exist == null) {
            Feed newFeed = new Feed();
            newFeed.realmSet$feedID(feedID);
            exist = realm.copyToRealmOrUpdate(newFeed);
        }

        exist.realmSet$topicID(feed.topicID);
        exist.realmSet$kind(feed.kind);
        exist.realmSet$body(feed.body);
        exist.realmSet$createdUnixTime(feed.createdUnixTime);
        exist.realmSet$updatedUnixTime(feed.updatedUnixTime);
        exist.realmSet$allowComment(feed.allowComment);
        // The feed links to whatever UserHelper.cache returns for the DiscoveredFeed's creator.
        exist.realmSet$creator(UserHelper.cache(feed.creator, realm, false));
        exist.realmSet$distance(feed.distance);
        exist.realmSet$commentCount(feed.commentCount);
        exist.realmSet$likeCount(feed.likeCount);
        exist.realmSet$liked(feed.liked);

        DiscoveredFeed.FeedKind kind = DiscoveredFeed.FeedKind.parse(feed.kind);
        switch (kind) {
            case Image:
                // Unlike the JSON path, a non-null but empty list still clears the stored images,
                // since the old rows are deleted and an empty list is set.
                if (feed.imageAttachments != null) {
                    List<ImageAttachment> items = new ArrayList<>();
                    for (DiscoveredAttachment attachment : feed.imageAttachments) {
                        String metaData = attachment.metadata;
                        String attachmentUrl = attachment.URLString;
                        if (TextUtils.isEmpty(metaData) || TextUtils.isEmpty(attachmentUrl)) {
                            continue;
                        }

                        ImageAttachment att = new ImageAttachment();
                        att.realmSet$metadata(metaData);
                        att.realmSet$URLString(attachmentUrl);
                        items.add(att);
                    }

                    exist.realmGet$imageAttachments().deleteAllFromRealm();
                    RealmList<ImageAttachment> attachments = new RealmList<>();
                    for (ImageAttachment attachment : items) {
                        attachments.add(realm.copyToRealm(attachment));
                    }
                    exist.realmSet$imageAttachments(attachments);
                }
                break;
            case Location:
                if (feed.location != null) {
                    String name = feed.location.name;
                    double latitude = feed.location.latitude;
                    double longitude = feed.location.longitude;
                    // 123456 is the same missing-coordinate marker used in the JSON path.
                    if (TextUtils.isEmpty(name) || latitude == 123456 || longitude == 123456) {
                        break;
                    }

                    FeedLocation location = new FeedLocation();
                    location.realmSet$name(name);
                    Coordinate coordinate = new Coordinate();
                    coordinate.safeConfigureWithLatitude(latitude, longitude);
                    location.realmSet$coordinate(coordinate);

                    if (exist.realmGet$location() != null) {
                        exist.realmGet$location().deleteFromRealm();
                    }
                    exist.realmSet$location(realm.copyToRealm(location));
                }
                break;
            case Audio:
                if (feed.audio != null) {
                    String metaData = feed.audio.metaDataString;
                    String attachmentUrl = feed.audio.URLString;
                    if (TextUtils.isEmpty(metaData) || TextUtils.isEmpty(attachmentUrl)) {
                        break;
                    }
                    FeedAudio audio = new FeedAudio();
                    audio.realmSet$feedID(feedID);
                    audio.realmSet$URLString(attachmentUrl);
                    audio.realmSet$metadata(metaData);

                    if (exist.realmGet$audio() != null) {
                        exist.realmGet$audio().deleteFromRealm();
                    }
                    exist.realmSet$audio(realm.copyToRealm(audio));
                }
                break;
        }

        return exist;
    }
}
