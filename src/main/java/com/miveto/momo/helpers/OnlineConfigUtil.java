/*
 * Fetches remote configuration from "/v1/configs". It tries the base URL in AppConfig first, then
 * each base from Consts.defaultApiBaseURLs in turn, moving to the next base whenever a request
 * fails. A successful response updates AppConfig, stores the client IP and latest_updates, and
 * notifies the application when the API or IM base URLs changed. It then sends the online-config
 * broadcast, looks up the city for the stored IP and runs onSuccess. When no base is left,
 * onFailure runs and the same broadcast is still sent.
 */
package com.miveto.momo.helpers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfigUtil {

    private static String TAG = "OnlineConfigUtil";

    public static void startGetConfigs(FurtherAction onSuccess, FurtherAction onFailure) {
        tryGetConfigs(0, onSuccess, onFailure);
    }

    /**
     * tryNo 0 means AppConfig.apiBaseURL and tryNo n means the default at index n-1. With two
     * defaults the attempts are 0, 1 and 2, and attempt 3 gets null and fails. Each retry starts
     * from the failure callback of the previous request.
     */
    private static void tryGetConfigs(int tryNo, FurtherAction onSuccess, FurtherAction onFailure) {
        String base = getApiBaseURL(tryNo);
        // An empty configured base on the first attempt goes straight to the first default.
        if (TextUtils.isEmpty(base) && tryNo == 0) {
            tryNo += 1;
            base = getApiBaseURL(tryNo);
        }
        // Null comes only from an index past the end of the defaults, or from a null configured
        // base.
        if (base == null) {
            if (null != onFailure) { onFailure.execute(); }
            sendBroadcast();
            return;
        } else {
            // Copied into a final local because tryNo is reassigned above and the anonymous class
            // can only capture effectively final values.
            final int failTry = tryNo;
            final String url = base + "/v1/configs";
            systemConfigs(url, onSuccess, new FurtherAction() {
                @Override
                public void execute() {
                    tryGetConfigs(failTry + 1, onSuccess, onFailure);
                }
            });
        }
    }

    private static String getApiBaseURL(int tryNo) {
        String urlBase = null;
        if (tryNo == 0) {
            urlBase = AppConfig.getInstance().apiBaseURL;
        } else {
            String[] defaults = Consts.defaultApiBaseURLs();
            // Bounds check: with two defaults, tryNo 1 and 2 read indexes 0 and 1, and tryNo 3
            // returns null.
            if (defaults.length > tryNo - 1) {
                urlBase = defaults[tryNo - 1];
            }
        }
        LogUtil.d(TAG, "getApiBaseURL(" + tryNo + "): " + urlBase);
        return urlBase;
    }

    private static void systemConfigs(String url
            , final FurtherAction onSuccess, final FurtherAction onFailure) {

        ApiRequest.request(ApiRequest.Method.GET, url, null, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (null != onFailure) {
                    onFailure.execute();
                }
            }

            @Override
            public void onSuccess(JSONObject json) {
                // optString returns "" for a missing key, so the equals checks below never see a
                // null new value.
                String apiBaseURL = json.optString("api_base_url");
                String dataBaseURL = json.optString("data_base_url");
                String homepageBaseURL = json.optString("homepage_base_url");

                String imBaseURL = "";
                String fayeApiBaseURL = "";
                JSONObject fayeim = json.optJSONObject("fayeim");
                if (null != fayeim) {
                    imBaseURL = fayeim.optString("im_base_url");
                    fayeApiBaseURL = fayeim.optString("api_base_url");
                }

                String endpoint = "";
                String bucket = "";
                String callbackURL = "";
                JSONObject aliyunOss = json.optJSONObject("aliyunoss");
                if (null != aliyunOss) {
                    endpoint = aliyunOss.optString("endpoint");
                    bucket = aliyunOss.optString("bucket");
                    callbackURL = aliyunOss.optString("callback_url");
                }

                // May be null when the response has no "controls" object. It is passed on as is.
                JSONObject controls = json.optJSONObject("controls");

                AppConfig appConfig = AppConfig.getInstance();
                // The old values are read before update() so the changes can be detected
                // afterwards.
                String oldApiBaseURL = appConfig.apiBaseURL;
                String oldIMBaseURL = appConfig.fayeIM.imBaseURL;
                String oldFayeApiBaseURL = appConfig.fayeIM.apiBaseURL;

                AppConfig.getInstance().update(
                        apiBaseURL, dataBaseURL, homepageBaseURL, imBaseURL
                        , fayeApiBaseURL
                        , endpoint, bucket, callbackURL
                        , controls
                );

                String ip = json.optString("client_ip", "");
                if (!ip.isEmpty()) {
                    UsageStateUtil.getInstance().setIP(ip);
                }

                String latestUpdates = json.optString("latest_updates");
                UsageStateUtil.getInstance().setString("latest_updates", latestUpdates);

                // Only a changed value triggers the hooks. An unchanged config causes no
                // re-initialisation.
                if (!apiBaseURL.equals(oldApiBaseURL)) {
                    MyApplication.getApplication().onAppConfigApiBaseURLChanged();
                }
                if (!imBaseURL.equals(oldIMBaseURL) || !fayeApiBaseURL.equals(oldFayeApiBaseURL)) {
                    MyApplication.getApplication().onAppConfigFayeIMChanged();
                }

                // Sent before onSuccess, so receivers see the updated AppConfig first.
                sendBroadcast();
                // Uses the IP stored just above, or an IP stored earlier if this response had
                // none.
                getLocation();
                if (null != onSuccess) {
                    onSuccess.execute();
                }
            }
        });
    }

    private static void sendBroadcast() {
        Intent intent = new Intent("android.intent.action.BROADCAST_ONLINE_CONFIG");
        Context context = MyApplication.getContext();
        context.sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: " + intent.getAction());
    }

    /**
     * Does nothing without a stored IP. The response is expected to be a JSON array, and its
     * element at index 2 is stored as the city only when the array has at least three elements and
     * that element is not empty.
     */
    private static void getLocation() {
        String ip = UsageStateUtil.getInstance().getIP();
        if (ip.isEmpty()) {
            return;
        }
        String url = "http://freeapi.ipip.net/" + ip;
        ApiRequest.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            
            }
        
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 解析json
                String responseData = response.body().string();
                LogUtil.d(TAG, "responseData: " + responseData);
                try {
                    JSONArray arr = new JSONArray(responseData);
                    if (arr.length() >= 3) {
                        String city = arr.optString(2, "");
                        LogUtil.d(TAG, "city: " + city);
                        if (!city.isEmpty()) {
                            UsageStateUtil.getInstance().setIPCity(city);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
}
