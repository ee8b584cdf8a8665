/*
 * Builds and sends JSON API calls and multipart uploads through the OkHttp client from
 * OkHttpClientInstance, then turns responses into a JSONObject or a RequestError for a
 * RequestCallback. request and tryUploadFile both resolve relative paths against the configured
 * base URL and reject URLs that fail Android's web-URL pattern. They add a token Authorization
 * header when an access token exists and append the fields from baseParams to the query string.
 * Status below 400 must parse as a JSON object to count as success; other statuses are read for
 * error fields, and a 401 also runs the configured auth-failed action. Results arrive on OkHttp's
 * background thread, except the bad-URL failure, which is reported on the caller's thread.
 */
package com.miveto.momo.core.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.miveto.momo.MyApplication;
import com.miveto.momo.core.CoreConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.helpers.TouristInfoKeeper;
import com.miveto.momo.utils.CommonUtil;
import com.miveto.momo.utils.NetUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    /**
     * rawValue gives the verb text, but request switches on the constant itself and not on this
     * string.
     */
    public enum Method {
        GET("GET"), POST("POST"), PUT("PUT"), PATCH("PATCH"), DELETE("DELETE");
        private String value;
        Method(String value) {
            this.value = value;
        }
        public String rawValue() { return value; }
    }

    /**
     * Failure codes are -1 for a bad URL or a transport error, 0 for a success status whose body
     * isn't a JSON object, and otherwise the server's error_code.
     */
    public interface RequestCallback {
        void onSuccess(JSONObject responseJSON);
        void onFailure(RequestError error);
    }
    public static final String TAG = "ApiRequest";
    public static void request(final Method method, String urlString, RequestParams params, final RequestCallback requestCallback) {
        final CoreConfig config = CoreConfig.getInstance();
        // A path counts as absolute if it contains "http" anywhere, so "users/1" becomes baseURL +
        // "users/1" while a string already holding "http" is left as is.
        if (!urlString.contains("http")) {
            urlString = config.baseURL() + urlString;
        }
        // The check runs before any query string is added; on a mismatch the callback gets code -1
        // at once and nothing is sent.
        if (!Patterns.WEB_URL.matcher(urlString).matches()) {
            LogUtil.e(TAG, "bad url");
            if (requestCallback != null) {
                RequestError error = new RequestError(-1, "bad url", "");
                requestCallback.onFailure(error);
            }
            return;
        }
        // A fresh map is built for each call, so the tourist fields added below don't leak into
        // later requests.
        RequestParams baseParams = baseParams(config);
        Request.Builder builder = new Request.Builder();
        String accessToken = config.accessToken();
        // With a token the user is identified by the header; without one, tourist gender, birthday
        // and device UUID go into the common query fields instead.
        if (accessToken != null) {
            builder.addHeader("Authorization", "Token "  + accessToken);
        } else{
            //没有记录
            baseParams.put("t_gender",TouristInfoKeeper.getInstance().getGender());
            baseParams.put("t_birthday",TouristInfoKeeper.getInstance().getBirthday());
            baseParams.put("t_uuid", CommonUtil.getUUID(MyApplication.getContext()));
        }
        RequestBody body = null;
        // GET carries caller params in the query string; every other method sends them as a JSON
        // body, which is "{}" when params is null or empty, so POST, PUT, PATCH and DELETE always
        // get a body.
        if (method == Method.GET) {
            if (params != null && !params.isEmpty()) {
                String paramsEncode = urlParams(params);
                if (urlString.contains("?")) {
                    urlString += "&" + paramsEncode;
                } else {
                    urlString += "?" + paramsEncode;
                }
            }
        } else {
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject paramsObj = new JSONObject();
            if(params != null && !params.isEmpty()){
                paramsObj = new JSONObject(params);
            }
            LogUtil.d(TAG, "params: " + paramsObj.toString());
            body = RequestBody.create(mediaType, paramsObj.toString());
        }
        // Common fields go in the query string for every method; for a GET with page=2 the URL
        // ends up as path?page=2& followed by the common fields.
        String commonUrlParametersString = urlParams(baseParams);
        if (urlString.contains("?")) {
            urlString += "&" + commonUrlParametersString;
        } else {
            urlString += "?" + commonUrlParametersString;
        }
        Request request;
        builder.url(urlString);
        // DELETE is sent with the JSON body as well.
        switch (method) {
            case GET:
                builder.get();
                break;
            case POST:
                builder.post(body);
                break;
            case PUT:
                builder.put(body);
                break;
            case PATCH:
                builder.patch(body);
                break;
            case DELETE:
                builder.delete(body);
                break;
            default:
        }
        request = builder.build();
        // Method and final URL are captured for the response logs, because the callback runs later
        // on another thread.
        final String methodString = request.method();
        final String urlStringFinal = request.url().toString();
        LogUtil.d(TAG, "[" + methodString + "] " + urlStringFinal);
        Call call = OkHttpClientInstance.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "[RESPONSE] onFailure"
                        + ", call: " + call.toString());
                if (requestCallback != null) {
                    requestCallback.onFailure(new RequestError(-1, "", ""));
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory; a read error is passed to onFailure
                // above so the caller still gets a failure.
                String responseString = "";
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        responseString = responseBody.string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                }
                // Any status below 400 counts as success. An empty body is treated as "{}" so a
                // 204 still reaches onSuccess, while other non-object text, even a JSON array,
                // becomes failure code 0 with "!JSON".
                if (response.code() < 400) {
                    try {
                        String jsonString = TextUtils.isEmpty(responseString) ? "{}" : responseString;
                        JSONObject json = new JSONObject(jsonString);
                        if (requestCallback != null) {
                            requestCallback.onSuccess(json);
                        }
                        LogUtil.d(TAG, "[RESPONSE] " + methodString + " " + urlStringFinal
                                + "\nresponseData: " + responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "[RESPONSE] " + methodString + " " + urlStringFinal
                                + "\nFailure !JSON,\nresponseData: " + responseString);
                        if (requestCallback != null) {
                            requestCallback.onFailure(new RequestError(0, "!JSON", ""));
                        }
                    }
                } else {
                    LogUtil.e(TAG, "[RESPONSE] " + methodString + " " + urlStringFinal
                            + "\nresponse: " + response.toString()
                            + "\nresponseData: " + responseString);
                    // Error fields keep these defaults when the body is empty or not JSON, so an
                    // HTML 502 page gives RequestError(0, "", "").
                    int errorCode = 0;
                    String error = "";
                    String description = "";
                    try {
                        JSONObject errorJSON = new JSONObject(responseString);
                        errorCode = errorJSON.optInt("error_code", 0);
                        error = errorJSON.optString("error", "");
                        description = errorJSON.optString("description", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (requestCallback != null) {
                        requestCallback.onFailure(new RequestError(errorCode, error, description));
                    }
                    // The auth-failed action runs after the caller's onFailure, on the same
                    // background thread.
                    if (response.code() == 401) {
                        config.authFailedAction().execute();
                    }
                }
            }
        });
    }
    /**
     * Posts the file as multipart field "file", named by the last path segment of filePath, with
     * mediaType as its content type. The bad-URL failure is reported on the caller's thread.
     */
    public static void tryUploadFile(String filePath, String mediaType, String urlString, RequestParams params, final RequestCallback requestCallback) {
        final CoreConfig config = CoreConfig.getInstance();
        // Same URL resolution and bad-URL handling as request.
        if (!urlString.contains("http")) {
            urlString = config.baseURL() + urlString;
        }
        if (!Patterns.WEB_URL.matcher(urlString).matches()) {
            LogUtil.e(TAG, "bad url");
            if (requestCallback != null) {
                RequestError error = new RequestError(-1, "bad url", "");
                requestCallback.onFailure(error);
            }
            return;
        }
        // The file is not checked for existence here; OkHttp reads it when the call is sent.
        File file = new File(filePath);
        String filename = file.getName();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("file", filename, RequestBody.create(MediaType.parse(mediaType), file));
        // Extra params become plain form fields, each value turned into text with + "", so a null
        // value is sent as "null".
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue() + "");
            }
        }
        // Common fields go in the query string as in request, but no tourist fields are added when
        // there is no token.
        RequestParams baseParams = baseParams(config);
        String commonUrlParametersString = urlParams(baseParams);
        if (urlString.contains("?")) {
            urlString += "&" + commonUrlParametersString;
        } else {
            urlString += "?" + commonUrlParametersString;
        }
        RequestBody requestBody = builder.build();
        // build request
        Request.Builder requestBuilder = new Request.Builder();
        String accessToken = config.accessToken();
        if (accessToken != null) {
            requestBuilder.addHeader("Authorization", "Token "  + accessToken);
        }
        requestBuilder.url(urlString).post(requestBody);
        Request request = requestBuilder.build();
        final String methodString = request.method();
        final String urlStringFinal = request.url().toString();
        LogUtil.d(TAG, "[" + methodString + "] " + urlStringFinal);
        //execute http request
        OkHttpClientInstance.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "[RESPONSE] onFailure"
                        + ", call: " + call.toString());
                if (requestCallback != null) {
                    requestCallback.onFailure(new RequestError(-1, "", ""));
                }
            }
            // Response handling matches request: below 400 the body must be a JSON object,
            // otherwise error fields are read and a 401 runs the auth-failed action.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = "";
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        responseString = responseBody.string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                }
                if (response.code() < 400) {
                    try {
                        String jsonString = TextUtils.isEmpty(responseString) ? "{}" : responseString;
                        JSONObject json = new JSONObject(jsonString);
                        if (requestCallback != null) {
                            requestCallback.onSuccess(json);
                        }
                        LogUtil.d(TAG, "[RESPONSE] " + methodString + " " + urlStringFinal
                                + "\nresponseData: " + responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "[RESPONSE] " + methodString + " " + urlStringFinal
                                + "\nFailure !JSON,\nresponseData: " + responseString);
                        if (requestCallback != null) {
                            requestCallback.onFailure(new RequestError(0, "!JSON", ""));
                        }
                    }
                } else {
                    LogUtil.e(TAG, "[RESPONSE] " + methodString + " " + urlStringFinal
                            + "\nresponse: " + response.toString()
                            + "\nresponseData: " + responseString);
                    int errorCode = 0;
                    String error = "";
                    String description = "";
                    try {
                        JSONObject errorJSON = new JSONObject(responseString);
                        errorCode = errorJSON.optInt("error_code", 0);
                        error = errorJSON.optString("error", "");
                        description = errorJSON.optString("description", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (requestCallback != null) {
                        requestCallback.onFailure(new RequestError(errorCode, error, description));
                    }
                    if (response.code() == 401) {
                        config.authFailedAction().execute();
                    }
                }
            }
        });
    }
    /**
     * Sends a bare GET with no base URL, common fields, token or JSON handling; the given OkHttp
     * callback receives the raw response on a background thread.
     */
    public static void get(String url, Callback callback) {
        Request request = new Request.Builder().
                url(url).
                get().
                build();
        LogUtil.d(TAG, "apiRequest: " + request.toString());
        Call call = OkHttpClientInstance.getInstance().newCall(request);
        call.enqueue(callback);
    }
    /**
     * Builds the fields that request and tryUploadFile append to every query string: app channel,
     * version code, OS, app id, package, user id, a device string and the network type.
     */
    private static RequestParams baseParams(CoreConfig config) {
        Context context = MyApplication.getContext();
        RequestParams params = new RequestParams();
        params.put("sys_channel", config.sysChannel());
        params.put("sys_version_code", config.sysVersionCode());
        params.put("sys_os", "android");
        params.put("sys_appid", config.sysAppID());
        params.put("sys_pkg", CommonUtil.getSimplePackageName(context));
        params.put("_uid", config.userID());
        // The device string joins product, board, brand, model, SDK level and release with "__".
        String userAgent = Build.PRODUCT + "__" + Build.BOARD + "__" + Build.BRAND + "__" + Build.MODEL + "__" + Build.VERSION.SDK_INT + "__" + Build.VERSION.RELEASE;
        params.put("_ua", userAgent);
        int state = NetUtils.getNetworkState(context);
        String stateString;
        // Turns the NetUtils code into a label, for example 1 gives "wifi"; any code outside 0 to
        // 4 becomes "phone".
        switch (state) {
            case 0:
                stateString = "none";
                break;
            case 1:
                stateString = "wifi";
                break;
            case 2:
                stateString = "2g";
                break;
            case 3:
                stateString = "3g";
                break;
            case 4:
                stateString = "4g";
                break;
            default:
                stateString = "phone";
                break;
        }
        params.put("_networktype", stateString);
        return params;
    }
    /**
     * Joins entries as key=value pairs separated by &, URL-encoding values as UTF-8 but leaving
     * keys as they are; returns "" for a null or empty map. Pair order follows the map's iteration
     * order.
     */
    public static String urlParams(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuffer urlValue = new StringBuffer();
        Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            // A null value becomes the text "null" here, so only an empty string yields a bare
            // "key=". For example {a: "x y", b: ""} gives a=x+y and b= joined by &.
            String value = entry.getValue() + "";
            urlValue.append(key + "=");
            if (!TextUtils.isEmpty(value)) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                urlValue.append(value + "&");
                continue;
            }
            urlValue.append(value + "&");
        }
        String parameterString = urlValue.toString();
        // Every pair ends with &, so the last one is cut off.
        if (parameterString.endsWith("&")) {
            parameterString = parameterString.substring(0, parameterString.length() - 1);
        }
        return parameterString;
    }
}
