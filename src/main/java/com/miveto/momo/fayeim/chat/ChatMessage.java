/*
 * Models one chat message as mutable public fields with defaults: empty IDs and content,
 * one-to-one type, Recv state, and creation time in Unix seconds. parse builds instances from
 * server JSON. The enums map the integer codes stored in type and state, and RecipientType also
 * gives the name sent to the server. parse rejects records missing an ID or content, so every
 * parsed message has a non-empty mid, send ID and receive ID.
 */
package com.miveto.momo.fayeim.chat;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miveto.momo.fayeim.utils.Utils;

import org.json.JSONObject;

public class ChatMessage {

    // 消息类型，
    // OneToOne：一对一聊天，
    // Group：群聊聊天
    public enum RecipientType {
        OneToOne(1),
        Group(2);

        private int value = 0;

        private RecipientType(int value) {
            this.value = value;
        }

        public int rawValue() {
            return this.value;
        }

        /**
         * Codes other than 1 and 2 give null, which handleNewMessage uses to reject State messages
         * with an unknown type.
         */
        public static RecipientType parse(int v) {
            switch (v) {
                case 1:
                    return OneToOne;
                case 2:
                    return Group;
                default:
                    return null;
            }
        }

        // 用于与服务器通讯时，表达消息类型
        public String nameForServer() {
            // OneToOne becomes "private" and Group becomes "group" in server requests.
            switch (this) {
                case OneToOne:
                    return "private";
                case Group:
                    return "group";
                default:
                    return "";
            }
        }
    }

    // 消息状态
    public enum State {
        Failed(0),
        Sending(1),
        Sent(2),
        Recv(3),
        Read(4);

        private int value;

        private State(int value) {
            this.value = value;
        }

        public int rawValue() {
            return this.value;
        }

        /**
         * Unknown codes give null, so callers must check the result.
         */
        public static State parse(int v) {
            switch (v) {
                case 0:
                    return Failed;
                case 1:
                    return Sending;
                case 2:
                    return Sent;
                case 3:
                    return Recv;
                case 4:
                    return Read;
                default:
                    return null;
            }
        }
    }

    // 消息唯一id
    public String mid = "";
    // 发送方im用户id
    public String imSendId = "";
    // 接收方im用户id
    public String imRecvId = "";
    // 消息主体内容
    public JSONObject content = new JSONObject();
    // 消息类型
    public int type = RecipientType.OneToOne.rawValue();
    // 消息状态
    public int state = State.Recv.rawValue();
    // 是否已删除
    public boolean deleted = false;
    // 时间戳
    public long createdUnixTime = System.currentTimeMillis() / 1000L;

    public ChatMessage() {
    }

    public String sendUserID() {
        return Utils.convertToUserID(imSendId);
    }

    public String recvUserID() {
        return Utils.convertToUserID(imRecvId);
    }

    /**
     * Returns null for null input or a missing required field; optional fields fall back to the
     * same defaults as the field initializers.
     */
    @Nullable
    public static ChatMessage parse(JSONObject dic) {
        if (dic == null) {
            return null;
        }

        ChatMessage message = new ChatMessage();
        message.mid = dic.optString("mid");
        message.imSendId = dic.optString("send_id");
        message.imRecvId = dic.optString("recv_id");
        message.content = dic.optJSONObject("content");
        message.type = dic.optInt("type", RecipientType.OneToOne.rawValue());
        message.state = dic.optInt("state", State.Recv.rawValue());
        message.deleted = dic.optBoolean("deleted");
        // time is read as Unix seconds; when it is absent, the current time is used, e.g. 5999 ms
        // becomes 5.
        message.createdUnixTime = dic.optLong("time", System.currentTimeMillis() / 1000L);

        // mid、send_id、recv_id、content 都不允许为空
        if (TextUtils.isEmpty(message.mid) ||
                TextUtils.isEmpty(message.imSendId) ||
                TextUtils.isEmpty(message.imRecvId) ||
                message.content == null) {
            // optString turns a missing key into an empty string, so these checks catch absent IDs
            // as well as blank ones; optJSONObject gives null for absent or non-object content.
            return null;
        }

        return message;
    }

    @Override
    public String toString() {
        return "mid: " + mid + ", imSendId: " + imSendId + ", imRecvId: " + imRecvId +
                ", content: " + content.toString() + ", type: " + type +
                ", state: " + state + ", deleted: " + deleted + ", time: " + createdUnixTime;
    }
}
