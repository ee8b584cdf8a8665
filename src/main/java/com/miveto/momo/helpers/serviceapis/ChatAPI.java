/*
 * Sends the conversation-related server calls: deleting a conversation, setting or clearing its
 * stuck flag, posting a message to the bot chatting endpoint, and syncing conversation settings
 * into the local Realm page by page. syncSettings starts a SettingsSync, which requests a page,
 * applies each item's stuck state to conversations already stored locally, and then requests the
 * next page using the offset the server returned. Paging stops when a stop condition is met, and
 * the FurtherAction then runs. Every user-scoped path is built from the user ID stored in
 * UserSharedPreferencesUtil.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.Recipient;
import com.miveto.momo.realms.Conversation;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatAPI {

    /**
     * Sends a DELETE to the conversation path, which is built from the recipient's server type
     * name and ID. The callback receives the result.
     */
    public static void delConversation(Recipient recipient,
                                       ApiRequest.RequestCallback callback) {
        String URLPath = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() +
            "/conversation/" + recipient.type.nameForServer() + "/" + recipient.ID;

        ApiRequest.request(ApiRequest.Method.DELETE, URLPath, null, callback);

    }

    /**
     * Uses the same path as delConversation, but sends a PUT whose single "stick" parameter
     * carries the new state.
     */
    public static void stick(Recipient recipient, boolean isStick,
                             ApiRequest.RequestCallback callback) {
        String URLPath = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() +
            "/conversation/" + recipient.type.nameForServer() + "/" + recipient.ID;

        RequestParams parems = new RequestParams();
        parems.put("stick", isStick);

        ApiRequest.request(ApiRequest.Method.PUT, URLPath, parems, callback);
    }

    /**
     * Each call builds a new SettingsSync, so the page budget and the action belong to that run
     * only. furtherAction may be null.
     */
    public static void syncSettings(FurtherAction furtherAction) {
        SettingsSync manager = new SettingsSync(furtherAction);
        manager.start();
    }

    /**
     * sync all conversations & settings.
     */
    static class SettingsSync {
        /**
         * Page request budget for one sync. autoSyncAll lowers it before each request, so starting
         * from 100 the 100th request leaves it at 0 and its success ends the sync; at most 100
         * pages are fetched.
         */
        private int pageLimit = 100;
        FurtherAction furtherAction;

        SettingsSync(FurtherAction furtherAction) {
            this.furtherAction = furtherAction;
        }


        public void start() {
            // The first request sends an empty string as its offset.
            autoSyncAll("");
        }

        private void onComplete() {
            if (furtherAction != null) {
                furtherAction.execute();
            }
        }

        /**
         * Requests a page, applies it to Realm, and then calls itself again with the server's new
         * offset. Each level of the recursion starts from a request callback.
         */
        private void autoSyncAll(String offset) {
            pageLimit--;

            getOnePage(offset, new ApiRequest.RequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    int pageSize = response.optInt("page_size");
                    int currentCount = response.optInt("current_count");
                    String newOffset = response.optString("offset");

                    JSONArray results_json = response.optJSONArray("results");
                    if (results_json != null) {
                        // All results on a page are written in one transaction and committed
                        // together after the loop.
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();

                        for (int i = 0; i < results_json.length(); i++) {
                            JSONObject obj = results_json.optJSONObject(i);
                            if (obj == null) continue;

                            String recipientTypeString = obj.optString("recipient_type");
                            String recipientID = obj.optString("recipient_id");
                            long stuckTime = obj.optLong("stuck_at", 0);

                            Recipient recipient = null;
                            // Only "private" and "group" map to a conversation type. Any other
                            // recipient_type leaves recipient null, and the item is skipped.
                            switch (recipientTypeString) {
                                case "private":
                                    recipient = new Recipient(Conversation.ConversationType.OneToOne, recipientID);
                                    break;
                                case "group":
                                    recipient = new Recipient(Conversation.ConversationType.Group, recipientID);
                                    break;
                            }

                            if (recipient != null) {
                                // Only conversations already in Realm are updated. Settings for
                                // conversations the app has not stored are dropped.
                                Conversation cvs = recipient.conversationInRealm(realm);
                                if (cvs != null) {
                                    // A positive stuck_at sets the stuck value to 1 and moves the
                                    // updated time forward when it is older. For example, updated
                                    // 1000 and stuck_at 1500 makes it 1500, while updated 2000
                                    // stays. A missing stuck_at reads as 0, which clears the stuck
                                    // value.
                                    if (stuckTime > 0) {
                                        cvs.setStuckUnixTime(1);

                                        if (cvs.getUpdatedUnixTime() < stuckTime) {
                                            cvs.setUpdatedUnixTime(stuckTime);
                                        }
                                    } else {
                                        cvs.setStuckUnixTime(0);
                                    }
                                }
                            }
                        }

                        realm.commitTransaction();
                        realm.close();
                    }

                    // Stops when the page is short (for example current_count 20 below page_size
                    // 50), when results are missing or empty, or when the budget is used up.
                    // Otherwise it fetches the next page. If both counts are missing they read as
                    // 0, so the emptiness check decides.
                    if (currentCount < pageSize) {
                        onComplete();
                    } else {
                        if (results_json == null || results_json.length() == 0) {
                            onComplete();
                        } else {
                            if (pageLimit < 1) {
                                onComplete();
                                return;
                            }

                            autoSyncAll(newOffset);
                        }
                    }
                }

                @Override
                public void onFailure(RequestError error) {
                    if (furtherAction != null) {
                        furtherAction.execute();
                    }
                }
            });
        }

        private void getOnePage(String offset, ApiRequest.RequestCallback callback) {
            // GETs the user's conversations_settings, sending the offset as a parameter.
            String URLPath = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/conversations_settings";
            RequestParams parems = new RequestParams();
            parems.put("offset", offset);

            ApiRequest.request(ApiRequest.Method.GET, URLPath, parems, callback);
        }
    }


    /**
     * Logs the message and then POSTs it, serialized as a string in "message" together with the
     * peer ID in "with_uid". No callback is passed, so the caller never sees the result.
     */
    public static void botChatting(String withUid, JSONObject messageJson) {
        LogUtil.d("ChatAPI", "messageInfo: "+messageJson.toString());
        String messageStr = messageJson.toString();

        String apiPath = "/v1/bot/chatting";

        RequestParams params = new RequestParams();
        params.put("with_uid", withUid);
        params.put("message", messageStr);

        ApiRequest.request(ApiRequest.Method.POST, apiPath, params, null);
    }
}
