/*
 * Wraps two POST endpoints. One reports a user's text for a given module without waiting for a
 * reply. The other submits a chat message for a recipient and passes the server's answer to the
 * caller's callback.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestParams;

import org.json.JSONObject;

public class SmartAntiAPI {

    public static void reportText(String userID, String text, String module) {
        RequestParams p = new RequestParams();
        p.put("user_id", userID);
        p.put("text", text);
        p.put("module", module);

        // A null callback means nobody is told whether the report was delivered.
        ApiRequest.request(ApiRequest.Method.POST, "/v1/anti/report", p, null);
    }

    public static void AntiChat(JSONObject message, String toUID,
            ApiRequest.RequestCallback callback) {
        RequestParams p = new RequestParams();
        // The JSON message is sent as its string form in a single parameter.
        p.put("message", message.toString());
        p.put("recipient_id", toUID);
        ApiRequest.request(ApiRequest.Method.POST, "/v1/anti/chat", p, callback);
    }

}
