package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.models.DiscoveredUser;

import java.util.HashMap;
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

    public static class UniqueUserSimpleInfo {

        private static UniqueUserSimpleInfo instance;

        private Map<String, ResultCallback<JSONObject>> getting;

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

        public void get(final String userID, final ResultCallback<JSONObject> cb) {
            if (containsKey(userID)) {
                put(userID, cb);
                return;
            }
            put(userID, cb);
            UsersAPI.userSimpleInfo(userID, new ApiRequest.RequestCallback() {
                @Override
                public void onFailure(RequestError error) {
                    ResultCallback<JSONObject> rcb = getByKey(userID);
                    remove(userID);
                    if (rcb != null) {
                        rcb.onFailure(error);
                    }
                }

                @Override
                public void onSuccess(JSONObject responseJSON) {
                    ResultCallback<JSONObject> rcb = getByKey(userID);
                    remove(userID);
                    if (rcb != null) {
                        rcb.onCompletion(responseJSON);
                    }
                }
            });
        }

        private synchronized void remove(String key) {
            getting.remove(key);
        }

        private synchronized ResultCallback<JSONObject> getByKey(String key) {
            return getting.get(key);
        }

        private synchronized boolean containsKey(String key) {
            return getting.containsKey(key);
        }

        private synchronized void put(String key, ResultCallback<JSONObject> value) {
            getting.put(key, value);
        }

        public int size() {
            return getting.size();
        }

    }

}
