/*
 * Wraps a group of unrelated server endpoints as static calls onto ApiRequest.request: account
 * email and mobile checks, auth-code requests, reports, feedback, text checks and the discovery
 * slideshow. Each method picks an HTTP method and path and fills a RequestParams where the
 * endpoint takes input. The caller's ApiRequest.RequestCallback is either passed straight through
 * or wrapped so the JSON response becomes a typed value for a ResultCallback or ResultsCallback.
 * The wrapping callbacks accept a null caller callback, in which case the response is simply
 * dropped. No mutable state is shared between calls.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.models.DiscoveredSlideshow;
import com.miveto.momo.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OthersAPI {
    final private static String TAG = "OthersAPI";

    /**
     * 检查 email 是否已被注册
     *
     * @param email
     * @param callback
     */
    public static void checkEmailExist(final String email, final ResultCallback<Boolean> callback) {
        RequestParams params = new RequestParams();
        params.put("email", email);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/account/email_exist", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                // A response lacking a boolean "exist" counts as not registered, so callers cannot
                // tell a missing key from a real false.
                boolean exist = responseObject.optBoolean("exist", false);
                if (callback != null) callback.onCompletion(exist);
            }
        });
    }

    /**
     * 检查 mobile 是否已被注册
     *
     * @param mobile
     * @param area_code
     * @param callback
     */
    public static void checkMobileExist(final String mobile, final String area_code, final ResultCallback<Boolean> callback) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        // The area code is sent as its own parameter, not joined onto the number.
        params.put("area_code", area_code);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/account/mobile_exist", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                boolean exist = responseObject.optBoolean("exist", false);
                if (callback != null) callback.onCompletion(exist);
            }
        });
    }

    /**
     * 发送验证码
     *
     * @param email     邮箱
     * @param mobile    手机号
     * @param act       行为
     * @param callback
     */
    public static void sendAuthCode(String email, String mobile, String act, ApiRequest.RequestCallback callback) {
        // The token is derived from one contact only: the email, unless a non-empty mobile is
        // given, in which case the mobile wins even when both are set.
        String tokenSource = email;
        if (!CommonUtil.isEmpty(mobile)) tokenSource = mobile;

        // Whole seconds since the epoch, e.g. 12345678 ms becomes 12345. This value is hashed and
        // is also appended in plain text to the token, so both share one number.
        long timestamp = System.currentTimeMillis() / 1000L;

        String middleMD5 = CommonUtil.MD5(act + ":" + tokenSource);
        // Drops three characters from each end of the first digest before the second hash; a
        // 32-character digest would leave 26.
        String middleMD5SubString = middleMD5.substring(3, middleMD5.length() - 3);

        // The seconds are concatenated as decimal text, so with 12345 the input is the trimmed
        // digest followed by "12345".
        String tokenMD5 = CommonUtil.MD5(middleMD5SubString + timestamp);

        // Final form is "<digest>_t<seconds>", e.g. "…_t12345".
        String token = tokenMD5 + "_t" + timestamp;

        RequestParams params = new RequestParams();
        params.put("act", act);
        // Only non-empty contacts are sent, although the token covers just the one chosen above.
        if (!CommonUtil.isEmpty(email)) params.put("email", email);
        if (!CommonUtil.isEmpty(mobile)) params.put("mobile", mobile);
        params.put("token", token);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/auth_codes", params, callback);
    }

    public static void report(String type, String targetID, ReportReason reportReason, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        // The numeric category is sent as text, e.g. Scams gives "2".
        params.put("reason_type", reportReason.type() + "");
        params.put("type", type);
        params.put("target_id", targetID);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/reports", params, callback);
    }

    public static void feedback(HashMap<String, String> data, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        // A null map still sends the POST, with no parameters.
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }

        ApiRequest.request(ApiRequest.Method.POST, "/v1/feedback", params, callback);
    }

    public static void AntiCheck(String text, final ResultCallback<Boolean> callback) {
        RequestParams params = new RequestParams();
        params.put("text", text);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/anti/check", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                // A missing "confirm" key yields false.
                final boolean isConfirm = responseObject.optBoolean("confirm");
                if (callback != null) callback.onCompletion(isConfirm);
            }
        });
    }

    /**
     * 获取发现轮播页
     *
     * @param callback
     */
    public static void slideshows(final ResultsCallback<DiscoveredSlideshow> callback) {
        // This endpoint takes no parameters, so null is passed instead of an empty RequestParams.
        ApiRequest.request(ApiRequest.Method.GET, "/v1/slideshows", null, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                // optJSONArray yields null when "results" is absent or not an array, and that null
                // goes straight to parseDatas.
                JSONArray resultsJSONArray = responseObject.optJSONArray("results");
                if (callback != null) callback.onCompletion(DiscoveredSlideshow.parseDatas(resultsJSONArray));
            }
        });
    }

    /**
     * Report categories: type() gives the code sent as reason_type, and description() gives the
     * Chinese display label.
     */
    public enum ReportReason {
        Porno(0),
        Advertising(1),
        Scams(2),
        Other(3);

        private int value;

        ReportReason(int v) {
            this.value = v;
        }

        public int type() {
            switch (this) {
                case Porno:
                    return 0;
                case Advertising:
                    return 1;
                case Scams:
                    return 2;
                case Other:
                    return 3;
            }

            // Every constant returns inside the switch above; this line only satisfies the
            // compiler.
            return 0;
        }

        public String description() {
            switch (this) {
                case Porno:
                    return "色情";
                case Advertising:
                    return "广告";
                case Scams:
                    return "诈骗";
            }

            // Other has no case above and reaches this default label.
            return "其他";
        }
    }
}
