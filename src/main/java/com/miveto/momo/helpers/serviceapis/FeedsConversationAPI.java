/*
 * Keeps the local Realm copy of feed conversations in step with /v1/feeds_conversations. Requests
 * either page by an updated_at cursor taken from the stored conversations or filter by one feed.
 * Replies are processed on a new thread, where each conversation info saves its feed through
 * FeedHelper and is merged into a FeedConversation keyed by the feed's ID, all inside one write
 * transaction. The per-item and per-array sync methods expect the caller to have begun that
 * transaction, and they return objects still managed by the Realm passed in.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.realms.Feed;
import com.miveto.momo.realms.FeedConversation;
import com.miveto.momo.realms.FeedConversationHelper;
import com.miveto.momo.realms.FeedHelper;
import com.miveto.momo.ui.circles.models.FeedComment;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsConversationAPI {

    public enum RequestDirection{
        Old,
        New,
    }

    /**
     * Requests conversations relative to those already stored and returns the synced ones. A
     * failure is reported as an empty list through onCompletion, not as an error. On success, the
     * callback runs on the worker thread started below, not on the caller's thread.
     */
    public static void syncFeedConversationsWithRequestDirection(
            final RequestDirection requestDirection,
            final ResultsCallback<FeedConversation> callback)
    {
        Realm realm = Realm.getDefaultInstance();
        RequestParams params = new RequestParams();

        switch (requestDirection) {
            case Old : {
                // The ascending sort puts the oldest updatedUnixTime first; for example, stored
                // times 100, 250 and 400 send max_update_at 100. With nothing stored, no cursor is
                // sent.
                RealmResults<FeedConversation> feedConversations = realm
                        .where(FeedConversation.class)
                        .sort("updatedUnixTime", Sort.ASCENDING)
                        .findAll();

                if (feedConversations != null && feedConversations.size() > 0) {
                    FeedConversation feedConversation = feedConversations.first();
                    /** 以updated_at来做游标 */
                    params.put("max_update_at", feedConversation.realmGet$updatedUnixTime());
                }
                break;
            }
            case New: {
                // The descending sort puts the newest first, so the same times 100, 250 and 400
                // send min_update_at 400.
                RealmResults<FeedConversation> feedConversations = realm
                        .where(FeedConversation.class)
                        .sort("updatedUnixTime", Sort.DESCENDING)
                        .findAll();

                if (feedConversations != null && feedConversations.size() > 0) {
                    FeedConversation feedConversation = feedConversations.first();
                    params.put("min_update_at", feedConversation.realmGet$updatedUnixTime());
                }

                params.put("type", "new");
                break;
            }
            default:{
                break;
            }
        }

        // The Realm is needed only to read the cursor, so it is closed before the asynchronous
        // request. Realm instances are bound to the thread that opened them, so it could not be
        // reused on the worker thread.
        realm.close();

        ApiRequest.request(
                ApiRequest.Method.GET,
                "/v1/feeds_conversations",
                params,
                new ApiRequest.RequestCallback()
                {
                    @Override
                    public void onFailure(RequestError error) {
                        if (callback != null) {
                            callback.onCompletion(new ArrayList<FeedConversation>());
                        }
                    }

                    @Override
                    public void onSuccess(final JSONObject data) {
                        // The JSON walk and the Realm write run on a new thread, which opens its
                        // own Realm instance.
                        new Thread() {
                            @Override
                            public void run() {
                                JSONArray conversationInfos = data.optJSONArray("results");
                                // A reply without results counts as an empty list, so the
                                // transaction still runs and the callback gets an empty list.
                                if (conversationInfos == null) {
                                    conversationInfos = new JSONArray();
                                }

                                Realm realm = Realm.getDefaultInstance();
                                List<FeedConversation> returnFeedConversation;
                                try {
                                    realm.beginTransaction();
                                    List<FeedConversation> feedConversations = syncFeedConversationsWithConversationInfos(conversationInfos, realm);
                                    realm.commitTransaction();

                                    // copyFromRealm detaches the synced objects so they stay
                                    // readable after the Realm closes below. Nothing here catches
                                    // errors, so an exception during the sync ends the thread
                                    // before the callback runs.
                                    returnFeedConversation = realm.copyFromRealm(feedConversations);
                                } finally {
                                    // Closing also drops a write left unfinished by an error.
                                    realm.close();
                                }

                                if (callback != null) {
                                    callback.onCompletion(returnFeedConversation);
                                }
                            }
                        }.start();
                    }
                });
    }

    /**
     * Refreshes the conversation for a single feed, then runs furtherAction whether the request
     * fails, succeeds, or the local save throws. Errors during the save are only printed.
     */
    public static void syncFeedConversationsWithFeedID(
            String feedID,
            final FurtherAction furtherAction)
    {
        RequestParams params = new RequestParams();
        params.put("feed_id", feedID);

        ApiRequest.request(
                ApiRequest.Method.GET,
                "/v1/feeds_conversations",
                params,
                new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (furtherAction != null) {
                            furtherAction.execute();
                        }
                    }

                    @Override
                    public void onSuccess(final JSONObject data) {
                        new Thread() {
                            @Override
                            public void run() {
                                JSONArray infos = data.optJSONArray("results");
                                if (infos == null) {
                                    infos = new JSONArray();
                                }

                                Realm realm = Realm.getDefaultInstance();
                                try {
                                    realm.beginTransaction();
                                    syncFeedConversationsWithConversationInfos(infos, realm);
                                    realm.commitTransaction();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Closing also drops a write left unfinished by an error.
                                    realm.close();
                                }

                                if (furtherAction != null) {
                                    furtherAction.execute();
                                }
                            }
                        }.start();
                    }
                });
    }

    /**
     * @param info 会话信息
     * @return 返回最新的会话
     */
    public static FeedConversation syncFeedConversationWithConversationInfo(JSONObject info, Realm realm)
    {
        // Must run inside a write transaction on realm, since it saves the feed and creates or
        // updates a managed FeedConversation. A missing updated_at falls back to 0 and a missing
        // readed falls back to false.
        JSONObject feedInfo = info.optJSONObject("feed");
        JSONObject lastComment = info.optJSONObject("last_comment");
        long updatedAt = info.optLong("updated_at");
        boolean readed = info.optBoolean("readed");

        Feed feed = FeedHelper.save(feedInfo, realm);
        // A conversation is kept only when its feed could be saved; otherwise the info is skipped
        // and null is returned.
        if (feed == null) {
            return null;
        }

        FeedComment feedComment = FeedComment.parse(lastComment);
        // A missing or unparseable last comment leaves the preview text empty.
        String lastStr = "";
        if (feedComment != null) {
            lastStr = feedComment.nicknameWithTextContent();
        }

        // The conversation's ID is the feed's ID, so lookup and creation use the same key and a
        // repeat sync updates the existing row instead of adding a second one.
        FeedConversation feedConversation = FeedConversationHelper.feedConversationWidthID(feed.realmGet$feedID(), realm);
        if (feedConversation == null) {
            FeedConversation conversation = new FeedConversation();
            conversation.realmSet$id(feed.realmGet$feedID());
            feedConversation = realm.copyToRealm(conversation);
        }

        feedConversation.realmSet$feed(feed);
        feedConversation.realmSet$lastCommentWithName(lastStr);
        feedConversation.realmSet$readed(readed);
        feedConversation.realmSet$updatedUnixTime(updatedAt);

        return feedConversation;
    }

    /**
     * Skips entries that are not objects, are empty, or whose feed did not save, so the returned
     * list can be shorter than infos. The returned objects are managed by realm and are valid only
     * while it stays open.
     */
    public static List<FeedConversation> syncFeedConversationsWithConversationInfos(JSONArray infos, Realm realm)
    {
        List<FeedConversation> feedConversations = new ArrayList<>();
        for (int i = 0; i < infos.length(); i++) {
            JSONObject info = infos.optJSONObject(i);
            if (info == null || info.length() <= 0) {
                continue;
            }

            FeedConversation feedConversation = FeedsConversationAPI.syncFeedConversationWithConversationInfo(info, realm);
            if (feedConversation != null) {
                feedConversations.add(feedConversation);
            }
        }

        return feedConversations;
    }

    public static void markFeedConversationAsReadWidthFeedID(
            String feedID,
            ApiRequest.RequestCallback RequestCallback)
    {
        // Sends a POST with no parameters. Only the server is told; the local readed flag is not
        // changed here.
        String url = "/v1/feeds/" + feedID + "/mark_involved_as_read";
        ApiRequest.request(ApiRequest.Method.POST, url, null, RequestCallback);
    }
}
