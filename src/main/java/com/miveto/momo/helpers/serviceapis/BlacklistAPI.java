/*
 * Wraps the block-list endpoints for the user whose id UserSharedPreferencesUtil returns,
 * inserting that id into each URL. blockedUsers fetches one page of blocked users by offset.
 * blockUser adds or removes a block by choosing POST or DELETE on the same URL.
 * syncBlacklistsAndDoFurtherAction copies both directions of blocking into the default Realm
 * before running a follow-up action.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacklistAPI {

    public static void blockedUsers(
            String offset,
            final ResultsOffsetCallback<DiscoveredUser> callback) {
        // The user id is read again on every call, not cached in this class.
        String blockedUsersUrl = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/blocked_users";

        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, blockedUsersUrl, params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (callback != null) {
                    callback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                JSONArray responseResults = responseJSONObject.optJSONArray("results");
                // A missing offset field does not fail the call; optString's fallback is passed on
                // as the new offset unchanged.
                String newOffset = responseJSONObject.optString("offset");

                if (callback != null) {
                    // There is no parse-failure path here: whatever DiscoveredUser.parseDatas
                    // returns is handed on with the new offset.
                    callback.onCompletion(DiscoveredUser.parseDatas(responseResults), newOffset);
                }
            }
        });
    }

    public static void blockUser(
            String uid,
            boolean block,
            ApiRequest.RequestCallback callback) {
        String blocksUrl = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/blocked_users";

        RequestParams params = new RequestParams();
        params.put("with_uid", uid);

        // true adds the block with POST and false removes it with DELETE; both send with_uid to
        // the same URL.
        if (block) {
            ApiRequest.request(ApiRequest.Method.POST, blocksUrl, params, callback);

        } else {
            ApiRequest.request(ApiRequest.Method.DELETE, blocksUrl, params, callback);

        }
    }

    /**
     * Reads /blacklists, not /blocked_users. It marks users in blacklist_by_me as blocked and
     * users in blacklist_by_others as blockedMe. furtherAction runs after a network failure, after
     * an empty reply, or after the Realm write commits.
     */
    public static void syncBlacklistsAndDoFurtherAction(final FurtherAction furtherAction) {
        String blocksUrl = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/blacklists";
        ApiRequest.request(ApiRequest.Method.GET, blocksUrl, null, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                final JSONArray blacklistByMe = responseJSONObject.optJSONArray("blacklist_by_me");
                final JSONArray blacklistByOthers = responseJSONObject.optJSONArray("blacklist_by_others");

                // When both arrays are missing or empty, the thread and the Realm write are
                // skipped.
                if ((blacklistByMe == null || blacklistByMe.length() < 1)
                        && (blacklistByOthers == null || blacklistByOthers.length() < 1)) {

                    if (furtherAction != null) {
                        furtherAction.execute();
                    }
                    return;
                }

                // The write runs on a new thread, so in this branch furtherAction runs on that
                // thread, but in the other branches it runs on the callback's thread.
                new Thread() {
                    @Override
                    public void run() {
                        // A Realm instance is tied to the thread that opened it, so it is opened,
                        // used and closed inside run.
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();

                        if (blacklistByMe != null && blacklistByMe.length() > 0) {
                            for (int i = 0, len = blacklistByMe.length(); i < len; i++) {
                                JSONObject userJSONObject = blacklistByMe.optJSONObject(i);
                                // The open realm is passed in so that UserHelper.cache works
                                // inside this transaction; a null result skips that entry.
                                User user = UserHelper.cache(userJSONObject, realm, false);
                                if (user == null) {
                                    continue;
                                }

                                // The flags are only ever set to true here, so a user left out of
                                // the reply keeps whatever flag it had before.
                                user.setBlocked(true);
                            }
                        }

                        if (blacklistByOthers != null && blacklistByOthers.length() > 0) {
                            for (int i = 0, len = blacklistByOthers.length(); i < len; i++) {
                                JSONObject userJSONObject = blacklistByOthers.optJSONObject(i);
                                User user = UserHelper.cache(userJSONObject, realm, false);
                                if (user == null) {
                                    continue;
                                }

                                user.setBlockedMe(true);
                            }
                        }

                        // The commit comes before close and before furtherAction, so the follow-up
                        // action sees the saved flags.
                        realm.commitTransaction();
                        realm.close();

                        if (furtherAction != null) {
                            furtherAction.execute();
                        }
                    }
                }.start();
            }
        });
    }
}
