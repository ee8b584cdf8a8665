/*
 * Offers static chat helpers that convert app user IDs to IM user IDs with Utils.convertToIMUID.
 * They then either call the MessagesAPI or ChatConversationsAPI server wrappers, or build a JSON
 * message and hand it to IMCore's sendChatMessage. The two enums hold the integer codes for the
 * message_type field and for an instant message's instant_state, which ReceivedChatMessageHandler
 * parses on the way in. Read marks for live messages go out through ReceivedChatMessageHandler.ack
 * rather than the server API.
 */
package com.miveto.momo.fayeim.chat;

import com.miveto.momo.fayeim.core.FurtherAction;
import com.miveto.momo.fayeim.core.IMCore;
import com.miveto.momo.fayeim.serverapis.ChatConversationsAPI;
import com.miveto.momo.fayeim.serverapis.FayeIMApiRequest;
import com.miveto.momo.fayeim.serverapis.MessagesAPI;
import com.miveto.momo.fayeim.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatKit {

    /**
     * Codes carried in content.instant_state of an Instant message: 1 means typing, 2 means
     * recording.
     */
    public enum InstantState {
        Typing(1),
        Recording(2);

        private int value = 0;

        private InstantState(int value) {
            this.value = value;
        }

        /**
         * Any code other than 1 or 2 gives null rather than an exception, and handleNewMessage
         * logs and drops such messages.
         */
        public static InstantState parse(int v) {
            switch (v) {
                case 1:
                    return Typing;
                case 2:
                    return Recording;
                default:
                    return null;
            }
        }
    }

    public enum MessageType {
        Message(1),
        Instant(2),
        State(3), // 消息状态，比如某条消息的状态变化
        MessageDeleted(4); // 某人删除某条消息

        private int value = 0;

        private MessageType(int value) {
            this.value = value;
        }

        public int rawValue() {
            return this.value;
        }

        /**
         * Codes outside 1 to 4 give null; a missing message_type reads as 0 through optInt and so
         * parses to null.
         */
        public static MessageType parse(int v) {
            switch (v) {
                case 1:
                    return Message;
                case 2:
                    return Instant;
                case 3:
                    return State;
                case 4:
                    return MessageDeleted;
                default:
                    return null;
            }
        }
    }

    /**
     * The recipient ID is converted to its IM form first, while latestMid and completion pass
     * through unchanged.
     */
    public static void messagesFromRecipient(String recipientID,
                                             ChatMessage.RecipientType recipientType,
                                             String latestMid,
                                             MessagesAPI.Completion completion) {
        MessagesAPI.chatMessagesFromRecipient(
                Utils.convertToIMUID(recipientID),
                recipientType,
                latestMid,
                completion);
    }

    public static void clearMessages(String recipientID, ChatMessage.RecipientType type, FayeIMApiRequest.Callback callback) {
        MessagesAPI.chatClearMessages(Utils.convertToIMUID(recipientID), type, callback);
    }

    public static void syncConversations(FurtherAction furtherAction) {
        ChatConversationsAPI.syncAllConversations(furtherAction);
    }

    /**
     * @param furtherAction nullable
     */
    public static void batchMarkMessagesAsReadWithRecipient(String recipientID,
                                                            ChatMessage.RecipientType recipientType,
                                                            String mid,
                                                            final FurtherAction furtherAction) {
        // Both callbacks run furtherAction, so the follow-up runs whether or not the server
        // accepted the read mark; with a null furtherAction nothing runs afterwards.
        MessagesAPI.chatBatchMarkMessagesAsReadWithRecipient(
                Utils.convertToIMUID(recipientID),
                recipientType,
                mid,
                new FayeIMApiRequest.Callback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        if (furtherAction != null) {
                            furtherAction.execute();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (furtherAction != null) {
                            furtherAction.execute();
                        }
                    }
                });
    }

    public static void batchMarkRealTimeMessagesAsReadWithRecipient(String recipientID, ChatMessage.RecipientType type, String mid) {
        // ack takes recv_id from imSendId for one-to-one messages and from imRecvId for group
        // messages, so the recipient's IM ID goes into whichever field that branch reads.
        String recipientIMUserId = Utils.convertToIMUID(recipientID);
        ChatMessage message = new ChatMessage();
        message.mid = mid;
        message.type = type.rawValue();
        switch (type) {
            case OneToOne:
                message.imSendId = recipientIMUserId;
                break;
            case Group:
                message.imRecvId = recipientIMUserId;
                break;
        }
        ReceivedChatMessageHandler.ack(message, ChatMessage.State.Read);
    }

    /**
     * Builds JSON with message_type 1, type 1 (one-to-one), recv_id and the caller's content, then
     * passes the same converted ID to sendChatMessage as well.
     */
    public static void sendPrivateMessage(JSONObject contentJson, String recipientID, final IMCore.Completion completion) {
        String recipientIMUserId = Utils.convertToIMUID(recipientID);
        JSONObject message = new JSONObject();

        try {
            message.put("message_type", MessageType.Message.rawValue());
            message.put("recv_id", recipientIMUserId);
            message.put("content", contentJson);
            message.put("type", ChatMessage.RecipientType.OneToOne.rawValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IMCore.getInstance().sendChatMessage(message, recipientIMUserId, completion);
    }

    /**
     * Same as sendPrivateMessage except type is 2, so recv_id names the group.
     */
    public static void sendGroupMessage(JSONObject contentJson, String recipientID, final IMCore.Completion completion) {
        String recipientIMUserId = Utils.convertToIMUID(recipientID);
        JSONObject message = new JSONObject();

        try {
            message.put("message_type", MessageType.Message.rawValue());
            message.put("recv_id", recipientIMUserId);
            message.put("content", contentJson);
            message.put("type", ChatMessage.RecipientType.Group.rawValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IMCore.getInstance().sendChatMessage(message, recipientIMUserId, completion);
    }
}
