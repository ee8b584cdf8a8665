/*
 * Sends system-level reports to the server. A heartbeat with a counter is sent only while a user
 * is logged in. Log entries are tagged with a LogType and DES-encrypted with a key built from the
 * current Unix time in seconds. That same time string is sent in the time field next to the
 * encrypted data.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.MyApplication;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.utils.CommonUtil;
import com.miveto.momo.utils.DES;

public class SystemAPI {

    public static void heartbeat(int count) {
        // When no user is logged in, this returns without sending any request.
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
            return;
        }
        RequestParams p = new RequestParams();
        p.put("count", count);
        ApiRequest.request(ApiRequest.Method.POST, "/v1/system/heartbeat", p, null);
    }


    /**
     * Sends a log entry, DES-encrypted with a key derived from the current timestamp.
     *
     * @param type "normal / start"
     */
    public static void log(LogType type, String log, ApiRequest.RequestCallback cb) {
        long ts = System.currentTimeMillis() / 1000;
        String txt = "";
        // The value is in seconds, not milliseconds. This exact string feeds both the key and the
        // time parameter, so the two must stay the same value.
        String timestamp = "" + ts;
        try {
            txt = DES.encrypt(log, timestamp + "*$m");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams p = new RequestParams();
        p.put("type", type.rawValue());
        p.put("data", txt);
        p.put("time", timestamp);
        p.put("uuid", CommonUtil.getUUID(MyApplication.getContext()));

        ApiRequest.request(ApiRequest.Method.POST, "/v1/system/log", p, cb);
    }

    /**
     * Each constant carries the raw string sent as the type parameter of the log request.
     */
    static public enum LogType {

        Start("start"),

        Normal("normal");

        private String value;

        LogType(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }

    }

}
