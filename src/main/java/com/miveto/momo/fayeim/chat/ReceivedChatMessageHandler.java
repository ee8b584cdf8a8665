/*
 * Turns incoming server JSON into calls on the ChatMessageReceiver held by IMCore.
 * handleNewMessage dispatches on message_type: user messages are parsed and may be acknowledged,
 * instant messages report typing or recording, state messages report read marks, and deletions
 * report a mid. ack sends a State message back through IMCore, and handleOldMessages parses stored
 * batches. Malformed input is logged and dropped.
 */
package com.miveto.momo.fayeim.chat;

import android.text.TextUtils;

import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.core.IMCore;
import com.miveto.momo.fayeim.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedChatMessageHandler {
    public static final String TAG = "FayeIM_" + ReceivedChatMessageHandler.class.getSimpleName();

    /**
     * sendAck decides whether a user message gets a Recv ack; the other message types are never
     * acknowledged here.
     */
    public static void handleNewMessage(JSONObject json, boolean sendAck) {
        ChatKit.MessageType messageType = ChatKit.MessageType.parse(json.optInt("message_type"));
        if (messageType == null) {
            LogUtil.e(TAG, "unknown message_type");
            return;
        }

        // Read once per call; if it is null, parsing and acks still happen but nothing is
        // delivered.
        ChatMessageReceiver receiver = IMCore.getInstance().chatMessageReceiver;
        switch (messageType) {
            case Message: { // 用户消息

                ChatMessage chatMessage = ChatMessage.parse(json);
                if (chatMessage != null) {
                    // The Recv ack is sent before the receiver sees the message.
                    if (sendAck) {
                        ack(chatMessage, ChatMessage.State.Recv);
                    }
                    if (receiver != null) {
                        receiver.newMessage(chatMessage);
                    }
                } else {
                    LogUtil.e(TAG, "received message, ChatMessage.parse() null");
                }

            }
            break;
            case Instant: { // 瞬时消息，比如用户是否正在输入的状态

                String imSendId = json.optString("send_id");
                ChatKit.InstantState instantState = null;

                JSONObject content = json.optJSONObject("content");
                if (content != null) {
                    instantState = ChatKit.InstantState.parse(content.optInt("instant_state"));
                }

                // A missing send_id becomes an empty string and is still passed on; only an
                // unknown or absent instant_state stops delivery.
                String otherUserID = Utils.convertToUserID(imSendId);

                if (instantState != null) {
                    if (receiver != null) {
                        receiver.instantState(instantState, otherUserID);
                    }
                } else {
                    LogUtil.e(TAG, "Received instant message, unknown state");
                }

            }
            break;
            case State: { // 消息状态，比如某条消息的状态变化

                String lastMid = "";

                String imSendId = json.optString("send_id");
                int type = json.optInt("type");

                ChatMessage.State state = null;
                JSONObject content = json.optJSONObject("content");
                if (content != null) {
                    lastMid = content.optString("last_mid");
                    int s = content.optInt("state");
                    state = ChatMessage.State.parse(s);
                }

                String otherUserID = Utils.convertToUserID(imSendId);
                ChatMessage.RecipientType recipientType = ChatMessage.RecipientType.parse(type);

                // break drops the message. For example, type 2 with content {last_mid: m1, state:
                // 4} passes and reports m1 as read in a group.
                if (recipientType == null || state == null || TextUtils.isEmpty(lastMid)) {
                    LogUtil.e(TAG, "Received State message, recipientType == null || state == null || lastMid isEmpty");
                    break;
                }

                // Only Read is forwarded; valid Sent or Recv states are accepted but not reported.
                if (state == ChatMessage.State.Read) {
                    if (receiver != null) {
                        receiver.messagesMarkAsRead(lastMid, otherUserID, recipientType);
                    }
                }

            }
            break;
            case MessageDeleted: { // 某人删除某条消息

                String mid = "";

                JSONObject content = json.optJSONObject("content");
                if (content != null) {
                    mid = content.optString("mid");
                }

                // Absent content and absent mid both leave mid empty, so the deletion is dropped.
                if (TextUtils.isEmpty(mid)) {
                    LogUtil.e(TAG, "Received MessageDeleted message, mid isEmpty");
                    break;
                }

                if (receiver != null) {
                    receiver.messageDeleted(mid);
                }

            }
        }
    }

    /**
     * The content holds the acknowledged mid as last_mid plus the new state code, the same shape
     * that handleNewMessage reads for State messages.
     */
    public static void ack(final ChatMessage chatMessage, final ChatMessage.State newState) {
        if (chatMessage == null) {
            LogUtil.e(TAG, "ack, but chatMessage == null");
            return;
        }

        JSONObject content = new JSONObject();
        try {
            content.put("last_mid", chatMessage.mid);
            content.put("state", newState.rawValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A one-to-one ack goes back to the sender and a group ack to the group; any other type
        // leaves recv_id empty.
        String recvId = "";
        if (chatMessage.type == ChatMessage.RecipientType.OneToOne.rawValue()) {
            recvId = chatMessage.imSendId;
        } else if (chatMessage.type == ChatMessage.RecipientType.Group.rawValue()) {
            recvId = chatMessage.imRecvId;
        }
        final String finalRecvId = recvId;

        JSONObject message = new JSONObject();
        try {
            message.put("message_type", ChatKit.MessageType.State.rawValue());
            message.put("recv_id", finalRecvId);
            message.put("content", content);
            message.put("type", chatMessage.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The outcome is only logged, and a failed ack is not retried here.
        IMCore.getInstance().sendChatMessage(message, finalRecvId, new IMCore.Completion() {
            @Override
            public void onFailure() {
                LogUtil.e(TAG, "ack state: " + "onFailure");
            }

            @Override
            public void onSuccess(String messageID) {
                LogUtil.d(TAG, "ack state: " + newState + " onSuccess, messageID: " + messageID);
            }
        });
    }

    // 旧消息，目前从服务端拿到的用户聊天消息，都转为ChatMessage实例，支持收到就存也好，再交给用户也好
    public static List<ChatMessage> handleOldMessages(JSONArray jsonArray) {
        // Entries that are not objects or fail ChatMessage.parse are skipped, so the list may be
        // shorter than the array.
        List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject message = jsonArray.optJSONObject(i);
            if (message == null) continue;
            LogUtil.d(TAG, "message: " + message.toString());

            ChatMessage chatMessage = ChatMessage.parse(message);
            if (chatMessage != null) {
                chatMessages.add(chatMessage);
            } else {
                LogUtil.e(TAG, "received message, ChatMessage.parse() null");
            }
        }

        // The receiver is called only for a non-empty batch, but the list is returned either way.
        if (!chatMessages.isEmpty()) {
            ChatMessageReceiver receiver = IMCore.getInstance().chatMessageReceiver;
            if (receiver != null) {
                receiver.oldMessages(chatMessages);
            }
        }

        return chatMessages;
    }
}
