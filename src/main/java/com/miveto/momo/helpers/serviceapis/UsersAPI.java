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

        private final Map<String, List<ResultCallback<JSONObject>>> waiters = new HashMap<>();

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
            if (addWaiter(userID, cb)) {
                return;
            }
            put(userID, cb);
            UsersAPI.userSimpleInfo(userID, new ApiRequest.RequestCallback() {
                @Override
                public void onFailure(RequestError error) {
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

        private synchronized void remove(String key) {
            getting.remove(key);
        }

        private synchronized boolean addWaiter(String key, ResultCallback<JSONObject> value) {
            if (!getting.containsKey(key)) {
                return false;
            }
            List<ResultCallback<JSONObject>> list = waiters.get(key);
            if (list == null) {
                list = new ArrayList<>();
                waiters.put(key, list);
            }
            list.add(value);
            return true;
        }

        private synchronized List<ResultCallback<JSONObject>> takeAll(String key) {
            List<ResultCallback<JSONObject>> all = new ArrayList<>();
            all.add(getting.remove(key));
            List<ResultCallback<JSONObject>> others = waiters.remove(key);
            if (others != null) {
                all.addAll(others);
            }
            return all;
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
