/*
 * Callbacks through which ReceivedChatMessageHandler hands parsed, validated chat events to the
 * app, on the receiver set in IMCore; when no receiver is set, the calls are skipped.
 */
package com.miveto.momo.fayeim.chat;

import java.util.List;

public interface ChatMessageReceiver {
    // 新消息
    void newMessage(ChatMessage chatMessage);

    // 上一次的消息（即离线消息）
    void oldMessages(List<ChatMessage> chatMessages);

    // 标记一部分消息为已读
    // midLastMessage：lastMessage's mid
    // otherUserID：发送方的用户id
    void messagesMarkAsRead(String midLastMessage, String otherUserID, ChatMessage.RecipientType recipientType);

    // TA的瞬时状态（正在输入/正在录音）
    void instantState(ChatKit.InstantState instantState, String otherUserID);

    void messageDeleted(String mid);
}
