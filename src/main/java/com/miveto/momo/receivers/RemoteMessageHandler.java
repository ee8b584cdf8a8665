/*
 * Handles push messages from the Umeng SDK by parsing the JSON in each message's custom field and
 * dispatching on its type key. Notifications of type message or notice only trigger a sync in
 * MyApplication. Every other notification, including one whose JSON fails to parse, gets the SDK's
 * default handling. Custom messages can also resync the user's info or carry a nested data object
 * that handleData turns into a chat message.
 */
package com.miveto.momo.receivers;

import android.content.Context;
import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.ui.chat.MyChatMessageReceiver;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageHandler extends UmengMessageHandler {

    private static String TAG = "RemoteMessageHandler";

    /**
     * 通知消息
     */
    @Override
    public void dealWithNotificationMessage(Context context, UMessage uMessage) {
        LogUtil.d(TAG, "UMPush custom: " + uMessage.custom);

        try {
            JSONObject in = new JSONObject(uMessage.custom);

            // message 和 notice 类型只做同步，不显示系统通知
            String type = in.optString("type");
            // optString gives an empty string when type is absent, which lands in default, so such
            // messages still get the standard notification.
            switch (type) {
                case "message":
                    MyApplication.getApplication().syncNewMessages();
                    break;

                case "notice":
                    MyApplication.getApplication().syncUnreadNotices(null);
                    break;

                default:
                    super.dealWithNotificationMessage(context, uMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Falling back to super keeps the notification visible even when custom is not valid
            // JSON.
            super.dealWithNotificationMessage(context, uMessage);
        }
    }

    /**
     * 自定义消息的回调
     */
    @Override
    public void dealWithCustomMessage(Context context, UMessage uMessage) {
        LogUtil.d(TAG, "custom: " + uMessage.custom + ", extra: " + uMessage.extra.toString());

        try {
            JSONObject in = new JSONObject(uMessage.custom);

            String type = in.optString("type");
            // Unlike notifications, unknown types and parse failures are dropped here with nothing
            // shown.
            switch (type){
                case "message":
                    MyApplication.getApplication().syncNewMessages();
                    break;

                case "sync_user":
                    UserAPI.syncMyInfoAndDoFurtherAction(null);
                    break;

                case "notice":
                    MyApplication.getApplication().syncUnreadNotices(null);
                    break;

                case "data":
                    JSONObject data = in.optJSONObject("data");
                    handleData(data);

                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a wrapper holding both a type and a non-empty data object, e.g.
     * {"type":"message","data":{...}}. A wrapper with a single key fails the length check at once,
     * and only type message is acted on.
     */
    private void handleData(JSONObject in){
        if(in == null || in.length() < 2){
            return;
        }

        String type = in.optString("type");
        JSONObject data = in.optJSONObject("data");
        if(TextUtils.isEmpty(type) || data == null || data.length() < 1){
            return;
        }

        switch (type){
            case "message":
                ChatMessage message = ChatMessage.parse(data);
                if(message == null){
                    return;
                }
                // A fresh receiver is built for each message; a null from ChatMessage.parse means
                // data was not a usable message, and it is dropped.
                MyChatMessageReceiver receiver = new MyChatMessageReceiver();
                receiver.newMessage(message);
                break;

            default:
                break;
        }
    }
}
