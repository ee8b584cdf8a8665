/*
 * Read-only user lookups: full info, simple info, and keyword search with offset paging.
 * UniqueUserSimpleInfo is a process-wide singleton that merges simultaneous simple-info requests
 * for one user ID into a single network call. The first get for an ID sends the request, and later
 * gets made before the reply only queue their callbacks. The reply is delivered to every queued
 * callback and the entry is cleared.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.models.DiscoveredUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersAPI {

    public static void userInfoOfUserWithUserID(String userID, ApiRequest.RequestCallback cb) {
        String url = "/v1/users/" + userID;

        ApiRequest.request(ApiRequest.Method.GET, url, null, cb);
    }

    public static void userSimpleInfo(String userID, ApiRequest.RequestCallback cb) {
        String url = "/v1/users/" + userID + "/simple_info";

        ApiRequest.request(ApiRequest.Method.GET, url, null, cb);
    }

    /**
     * Sends offset and the query q. Results arrive parsed, along with the server's next offset,
     * which is an empty string when absent.
     */
    public static void searchUsersByQ(String offset,
                                      String q, final ResultsOffsetCallback<DiscoveredUser> cb) {
        RequestParams p = new RequestParams();
        p.put("offset", offset);
        p.put("q", q);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/search/users", p,
                new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (cb != null) {
                            cb.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject responseJSON) {
                        String nextOffset = responseJSON.optString("offset");
                        JSONArray array = responseJSON.optJSONArray("results");
                        if (cb != null) {
                            cb.onCompletion(DiscoveredUser.parseDatas(array), nextOffset);
                        }
                    }
                });
    }

    /**
     * Callers are grouped by user ID in the getting map; the instance lock guards add and takeAll.
     */
    public static class UniqueUserSimpleInfo {

        private static UniqueUserSimpleInfo instance;

        /** The callbacks waiting for each user whose info is being fetched. */
        private Map<String, List<ResultCallback<JSONObject>>> getting;

        private UniqueUserSimpleInfo() {
            getting = new HashMap<>();
        }

        public static UniqueUserSimpleInfo getInstance() {
            if (instance == null) {
                synchronized (UniqueUserSimpleInfo.class) {
                    if (instance == null) {
                        instance = new UniqueUserSimpleInfo();
                    }
                }
            }
            return instance;
        }

        /**
         * For example, three calls for user 7 before the reply: the first creates the list and
         * sends the request, the next two only append. The reply reaches all three. A call made
         * after the reply starts a new request.
         */
        public void get(final String userID, final ResultCallback<JSONObject> cb) {
            if (!add(userID, cb)) {
                return;
            }
            UsersAPI.userSimpleInfo(userID, new ApiRequest.RequestCallback() {
                @Override
                public void onFailure(RequestError error) {
                    // takeAll removes the list under the lock, so callbacks added after this point
                    // belong to the next request, not this one.
                    for (ResultCallback<JSONObject> rcb : takeAll(userID)) {
                        if (rcb != null) {
                            rcb.onFailure(error);
                        }
                    }
                }

                @Override
                public void onSuccess(JSONObject responseJSON) {
                    for (ResultCallback<JSONObject> rcb : takeAll(userID)) {
                        if (rcb != null) {
                            rcb.onCompletion(responseJSON);
                        }
                    }
                }
            });
        }

        /** Adds the callback; true when it is the first for this user, so the request is to be sent. */
        private synchronized boolean add(String key, ResultCallback<JSONObject> value) {
            List<ResultCallback<JSONObject>> callbacks = getting.get(key);
            boolean first = callbacks == null;
            if (first) {
                callbacks = new ArrayList<>();
                getting.put(key, callbacks);
            }
            // A null cb is stored too; both dispatch loops skip it.
            callbacks.add(value);
            return first;
        }

        private synchronized List<ResultCallback<JSONObject>> takeAll(String key) {
            return getting.remove(key);
        }

        /**
         * Returns the number of user IDs with a request still in flight.
         */
        public int size() {
            return getting.size();
        }

    }

}
