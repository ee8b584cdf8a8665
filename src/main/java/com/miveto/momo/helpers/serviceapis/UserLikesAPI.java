/*
 * Requests about likes and matches for the logged-in user, whose stored ID is built into each URL.
 * like sets or removes a like on another user and reports whether it produced a match. The three
 * list methods page through liked users, likers and matches by an offset, turning each page into
 * DiscoveredUser objects. The two novip variants pass the raw response on.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.DiscoveredUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLikesAPI {

    /**
     * _like chooses the method on the same liked_users URL: POST to like, DELETE to unlike, both
     * sending with_uid.
     */
    public static void like(String withUID, final boolean _like, final ResultCallback<Boolean> cb) {
        String mID = UserSharedPreferencesUtil.getInstance().getUserID();

        String url = "/v1/users/" + mID + "/liked_users";

        RequestParams p = new RequestParams();
        p.put("with_uid", withUID);
        ApiRequest.RequestCallback requestCallback = new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (cb != null) {
                    cb.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSON) {
                // optBoolean gives false when the match field is absent.
                boolean isMatch = responseJSON.optBoolean("match");
                if (cb != null) {
                    cb.onCompletion(isMatch);
                }
            }
        };
        if (_like) {
            ApiRequest.request(ApiRequest.Method.POST, url, p, requestCallback);
        } else {
            ApiRequest.request(ApiRequest.Method.DELETE, url, p, requestCallback);
        }
    }

    /**
     * Sends offset as given and passes the parsed page to cb together with the server's next
     * offset.
     */
    public static void likedUsers(String offset, final ResultsOffsetCallback<DiscoveredUser> cb) {
        String uid = UserSharedPreferencesUtil.getInstance().getUserID();

        String url = "/v1/users/" + uid + "/liked_users";

        RequestParams p = new RequestParams();
        p.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, url, p, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (cb != null) {
                    cb.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSON) {
                JSONArray array = responseJSON.optJSONArray("results");
                // optString returns an empty string when offset is absent, so the caller receives
                // an empty string rather than null.
                String nextOffset = responseJSON.optString("offset");
                if (cb != null) {
                    cb.onCompletion(DiscoveredUser.parseDatas(array), nextOffset);
                }
            }
        });

    }

    /**
     * Uses the same paging as likedUsers, but for the users who liked the current user.
     */
    public static void likeMeUsers(String offset, final ResultsOffsetCallback<DiscoveredUser> cb) {
        String uid = UserSharedPreferencesUtil.getInstance().getUserID();

        String url = "/v1/users/" + uid + "/likers";

        RequestParams p = new RequestParams();
        p.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, url, p, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (cb != null) {
                    cb.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSON) {
                JSONArray array = responseJSON.optJSONArray("results");
                String nextOffset = responseJSON.optString("offset");

                if (cb != null) {
                    cb.onCompletion(DiscoveredUser.parseDatas(array), nextOffset);
                }
            }
        });

    }

    /**
     * Uses the same offset paging, against the matches endpoint.
     */
    public static void matches(String offset, final ResultsOffsetCallback<DiscoveredUser> cb) {
        String uid = UserSharedPreferencesUtil.getInstance().getUserID();
        String url = "/v1/users/" + uid + "/matches";

        RequestParams p = new RequestParams();
        p.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, url, p, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (cb != null) {
                    cb.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSON) {
                JSONArray array = responseJSON.optJSONArray("results");
                String nextOffset = responseJSON.optString("offset");

                if (cb != null) {
                    cb.onCompletion(DiscoveredUser.parseDatas(array), nextOffset);
                }
            }
        });
    }

    /**
     * matchesNoVip and likersNoVip hand the raw response to cb without parsing it.
     */
    public static void matchesNoVip(ApiRequest.RequestCallback cb) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/matches/novip", null, cb);
    }

    public static void likersNoVip(ApiRequest.RequestCallback cb) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/likers/novip", null, cb);
    }

}
