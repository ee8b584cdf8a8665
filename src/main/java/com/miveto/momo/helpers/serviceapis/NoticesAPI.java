package com.miveto.momo.helpers.serviceapis;

import android.content.Intent;
import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.NotificationUtils;
import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.Notice;
import com.miveto.momo.realms.NoticeHelper;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the notice endpoints and keeps the local notice conversation in step with the server's
 * unread notices.
 */
public class NoticesAPI {
    final private static String TAG = NoticesAPI.class.getSimpleName();

    /**
     * Fetches every page of unread notices, caches them, makes sure the notice user and its
     * conversation exist, then broadcasts and notifies. furtherAction runs on failure, on an empty
     * result and after a non-empty sync.
     */
    public static void syncUnreadNoticesAndDoFurtherAction(final FurtherAction furtherAction) {
        SyncUnreadNotice syncUnreadNotice = new SyncUnreadNotice(new ResultsCallback<JSONObject>() {
            @Override
            public void onFailure(RequestError error) {
                if (furtherAction != null) furtherAction.execute();
            }

            @Override
            public void onCompletion(List<JSONObject> results) {
                // Nothing unread means nothing to cache or broadcast, so skip straight to
                // furtherAction.
                if (results.isEmpty()) {
                    if (furtherAction != null) furtherAction.execute();
                    return;
                }
                final List<String> newIDs = new ArrayList<>();

                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();

                for (int i = 0; i < results.size(); i++) {
                    final JSONObject json = results.get(i);
                    final Notice notice = NoticeHelper.cache(json, realm, false);
                    // Only notices still unread after caching are counted; newIDs decides whether
                    // a notification is shown.
                    if (notice != null && !notice.readed) newIDs.add(notice.ID);
                }

                // All notices are attached to one fixed user, so they share one conversation.
                String userID = Consts.NoticeUserID;
                User user = UserHelper.userWithUserID(userID, realm);
                if (user == null) {
                    user = new User();
                    user.userID = userID;
                    user = realm.copyToRealmOrUpdate(user);
                }

                boolean isNewConversation = false;
                Conversation conversation = user.conversation(realm);
                if (conversation == null) {
                    isNewConversation = true;
                    conversation = new Conversation();
                    conversation.type = Conversation.ConversationType.Notice.rawValue();
                    conversation.withFriend = user;
                    // The conversation gets a locally made ID, so it can be created before the
                    // server knows about it.
                    conversation.ID = conversation.fakeID();
                    conversation = realm.copyToRealm(conversation);
                }

                if (!newIDs.isEmpty()) {
                    // The first unread notice in server order is taken as the latest one.
                    Notice latestNewNotice = NoticeHelper.noticeWithID(newIDs.get(0), realm);
                    if (latestNewNotice != null) {
                        if (isNewConversation) {
                            conversation.updatedUnixTime = latestNewNotice.createdUnixTime;
                        } else {
                            // An existing conversation's time only moves forward, never back to an
                            // older notice.
                            if (latestNewNotice.createdUnixTime > conversation.updatedUnixTime)
                                conversation.updatedUnixTime = latestNewNotice.createdUnixTime;
                        }
                    }
                }

                // Read the ID while the realm is open; managed objects cannot be read once it is
                // closed.
                final String conversationID = conversation.ID;

                // An unmanaged copy stays readable after the realm is closed and is used below for
                // the profile check.
                final User readOnlyUser = realm.copyFromRealm(user);
                realm.commitTransaction();
                realm.close();

                // The conversation list only has to change when a conversation was created.
                if (isNewConversation) {
                    Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
                    MyApplication.getContext().sendBroadcast(intent);
                    LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
                }

                // Sent even when every fetched notice was already read.
                Intent intent = new Intent("android.intent.action.BROADCAST_NOTICE_NEW");
                MyApplication.getContext().sendBroadcast(intent);
                LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_NOTICE_NEW");

                final FurtherAction notifyAction = new FurtherAction() {
                    @Override
                    public void execute() {
                        // Stay silent when every fetched notice was already read.
                        if (newIDs.isEmpty()) return;
                        NotificationUtils.autoShowMessageNotification(conversationID);
                    }
                };

                // Fetch the profile only when the nickname or avatar is missing. The notification
                // is shown whether that lookup succeeds or fails.
                if (TextUtils.isEmpty(readOnlyUser.nickname) || TextUtils.isEmpty(readOnlyUser.avatarURLString)) {
                    UsersAPI.userSimpleInfo(userID, new ApiRequest.RequestCallback() {
                        @Override
                        public void onFailure(RequestError error) {
                            LogUtil.e(TAG, "userSimpleInfoWithUserID err: " + error);
                            notifyAction.execute();
                        }

                        @Override
                        public void onSuccess(final JSONObject responseObject) {
                            // This callback opens its own realm instance and closes it again.
                            final Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            UserHelper.cache(responseObject, realm, false);
                            realm.commitTransaction();
                            realm.close();

                            final Intent intent = new Intent("android.intent.action.BROADCAST_USER_UPDATED");
                            MyApplication.getContext().sendBroadcast(intent);
                            LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_USER_UPDATED");

                            notifyAction.execute();
                        }
                    });
                } else {
                    notifyAction.execute();
                }

                // Called straight after the profile lookup is started. It is not tied to that
                // lookup's callbacks.
                if (furtherAction != null) furtherAction.execute();
            }
        });
        syncUnreadNotice.start();
    }

    /**
     * 标记通知为已读
     *
     * @param lastReadAt
     * @param callback
     */
    public static void markAsRead(long lastReadAt, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("last_read_at", lastReadAt);

        ApiRequest.request(ApiRequest.Method.PUT, "/v1/notices", params, callback);
    }

    /**
     * 获取通知历史记录
     *
     * @param max_id
     * @param callback
     */
    public static void syncHistories(long max_id, final ResultsCallback<Notice> callback) {
        RequestParams params = new RequestParams();
        params.put("max_id", max_id);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/notices", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                JSONArray resultsJSONArray = responseObject.optJSONArray("results");
                final List<Notice> cacheNotices = new ArrayList<>();
                if (resultsJSONArray != null && resultsJSONArray.length() > 0) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();

                    for (int i = 0; i < resultsJSONArray.length(); i++) {
                        final JSONObject json = resultsJSONArray.optJSONObject(i);
                        // Null entries and empty objects are skipped.
                        if (json == null || json.length() == 0) continue;

                        final Notice cache = NoticeHelper.cache(json, realm, false);
                        // The copy is needed because the managed object becomes unreadable when
                        // the realm closes below.
                        if (cache != null) cacheNotices.add(realm.copyFromRealm(cache));
                    }

                    realm.commitTransaction();
                    realm.close();
                }

                if (callback != null) {
                    callback.onCompletion(cacheNotices);
                }
            }
        });
    }

    /**
     * Pages through unread notices newer than the newest cached one and collects the raw JSON.
     * Each instance is meant for one run, since jsons keeps growing.
     */
    static class SyncUnreadNotice {
        /**
         * An empty offset asks for the first page; each response supplies the next one.
         */
        String offset = "";
        /**
         * Stays empty when nothing is cached yet, so no lower bound is sent.
         */
        String minID = "";
        List<JSONObject> jsons = new ArrayList<>();
        private ResultsCallback<JSONObject> callback;

        SyncUnreadNotice(ResultsCallback<JSONObject> callback) {
            this.callback = callback;
        }

        public void start() {
            final Realm realm = Realm.getDefaultInstance();
            // The newest cached notice by creation time is the lower bound for the fetch.
            Notice latestNotice = realm.where(Notice.class)
                    .sort("createdUnixTime", Sort.DESCENDING)
                    .findFirst();

            if (latestNotice != null) minID = latestNotice.ID;
            realm.close();

            getUnread();
        }

        private void getUnread() {
            RequestParams params = new RequestParams();
            params.put("type", "unread");
            params.put("offset", offset);
            params.put("min_id", minID);

            ApiRequest.request(ApiRequest.Method.GET, "/v1/notices", params, new ApiRequest.RequestCallback() {
                @Override
                public void onFailure(RequestError error) {
                    if (callback != null) {
                        // A failure on any page drops the pages already gathered.
                        callback.onFailure(error);
                    }
                }

                @Override
                public void onSuccess(JSONObject responseObject) {
                    // optString yields "" when the field is absent, so the next request would
                    // start from the first page again.
                    offset = responseObject.optString("offset");
                    JSONArray resultsJSONArray = responseObject.optJSONArray("results");
                    // An empty page ends the loop, and the callback receives everything gathered
                    // from all pages.
                    if (resultsJSONArray == null || resultsJSONArray.length() <= 0) {
                        if (callback != null) callback.onCompletion(jsons);
                        return;
                    }

                    for (int i = 0; i < resultsJSONArray.length(); i++) {
                        final JSONObject json = resultsJSONArray.optJSONObject(i);
                        if (json == null || json.length() == 0) continue;

                        jsons.add(json);
                    }

                    // Requests the next page and keeps going until a page comes back empty.
                    getUnread();
                }
            });
        }
    }
}
