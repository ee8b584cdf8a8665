/*
 * Sends one authenticated HTTP call to the IM server with OkHttp and reports the outcome as either
 * a parsed JSON object or a bare failure. request resolves a relative path against IMCore's
 * apiBaseURL and adds version, platform and timestamp fields to the params. It encodes them as a
 * query string for GET or a form body for the other methods. The call is enqueued and the Callback
 * is invoked from OkHttp's asynchronous callback. onSuccess fires only when the body parses as a
 * JSON object, whatever the HTTP status.
 */
package com.miveto.momo.fayeim.serverapis;

import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.core.IMCore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FayeIMApiRequest {

    private static final String TAG = "FayeIM_" + FayeIMApiRequest.class.getSimpleName();

    public interface Callback {
        void onFailure();
        void onSuccess(JSONObject jsonObject);
    }

    public enum Method {
        GET    ("GET"),
        POST   ("POST"),
        PUT    ("PUT"),
        DELETE ("DELETE");

        private String value;

        Method(String v) { value = v; }

        public String rawValue() { return value; }
    }

    public static class Params extends HashMap<String, Object> {}

    public static void request(FayeIMApiRequest.Method method, String api, FayeIMApiRequest.Params params, final FayeIMApiRequest.Callback callback) {
        // Any api string containing "http" is taken as a full URL; others, such as
        // "/v2/message/sync", get the base URL prefixed.
        if (!api.contains("http")) {
            api = IMCore.getInstance().apiBaseURL + api;
        }

        // Null params become an empty map so the system fields can still be added; a non-null
        // caller map is itself modified by the puts below.
        if (params == null) {
            params = new Params();
        }

        params.put("sys_im_version", IMCore.VERSION_CODE);
        params.put("sys_os", "android");
        // rt is the time in whole seconds, truncated; for example 4500 ms gives 4.
        params.put("rt", System.currentTimeMillis() / 1000);

        // Built from every entry for all methods but only attached for POST, PUT and DELETE.
        // Values become strings by concatenation, so a null value is sent as "null".
        FormBody.Builder formBody = new FormBody.Builder();
        String queryString = "";
        for (Map.Entry<String, Object> e : params.entrySet()) {
            formBody.add(e.getKey(), e.getValue() + "");
        }

        OkHttpClient mClient = new OkHttpClient();
        Request.Builder httpRequestBuilder = new Request.Builder();

        httpRequestBuilder.addHeader("Authorization", "Token " + IMCore.getInstance().imAccessToken);

        // set params
        switch (method) {
            case GET: {
                // size counts down so "&" goes between entries but not after the last. Keys and
                // values are appended in their raw string form.
                int size = params.size();
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    queryString += e.getKey() + "=" + e.getValue();
                    size--;
                    if (size > 0) {
                        queryString += "&";
                    }
                }
                // Example: "/x?a=1" becomes "/x?a=1&" plus the query, while "/x" becomes "/x?"
                // plus it.
                if (api.contains("?")) {
                    api += "&" + queryString;
                } else {
                    api += "?" + queryString;
                }
                httpRequestBuilder = httpRequestBuilder.url(api).get();
                break;
            }
            case POST: {
                httpRequestBuilder = httpRequestBuilder.url(api).post(formBody.build());
                break;
            }
            case PUT: {
                httpRequestBuilder = httpRequestBuilder.url(api).put(formBody.build());
                break;
            }
            case DELETE: {
                httpRequestBuilder = httpRequestBuilder.url(api).delete(formBody.build());
                break;
            }
        }

        Request request = httpRequestBuilder.build();

        LogUtil.d(TAG, request.toString());

        final String finalApi = api;
        mClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                LogUtil.e(TAG, finalApi + " onFailure, call: " + call.toString());
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData;
                try {
                    // A failure while reading the body goes through onFailure and returns, so the
                    // caller still gets exactly one callback.
                    responseData = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                LogUtil.d(TAG, finalApi +", response: " + response.toString() + "\nresponseData: " + responseData);
                JSONObject jsonObject = null;
                try {
                    // A body that is not a JSON object leaves jsonObject null and is reported as a
                    // failure below.
                    jsonObject = new JSONObject(responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    if (callback != null) {
                        callback.onSuccess(jsonObject);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }
}
