/*
 * Handles new-message broadcasts for the open conversation. IDs from the intent are looked up in
 * Realm and kept only when they belong to this conversation. While the screen is active, they are
 * added to the adapter at the end or the front according to message age, and the list is scrolled;
 * while it is inactive, the IDs are only recorded. The incremental update compares messages.size()
 * with lastTimeMessagesCount, widens displayedMessagesRange, and rebuilds the whole list through
 * initListView whenever the count or an ID does not match.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miveto.momo.core.LogUtil;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class ChatBase_Received extends ChatBase_LoadPreviousMessages {

    /**
     * IDs that arrive while the screen is inactive; it is a list, so duplicates are kept.
     */
    private List<String> inActiveNewMessageIDSet = new ArrayList<>();


    @Override
    protected IntentFilter addActionsToBroadcastReceiverIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction("android.intent.action.BROADCAST_CHAT_NEW_MESSAGES");
        return super.addActionsToBroadcastReceiverIntentFilter(intentFilter);
    }

    // receive
    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        // The base class handles its own actions first; this action is not in its switch, so only
        // this override acts on it.
        super.onReceiveBroadcast(context, intent);

        String action = intent.getAction();
        switch (action) {
            case "android.intent.action.BROADCAST_CHAT_NEW_MESSAGES":
                handleReceivedNewMessagesNotification(intent);
                break;
        }
    }

    protected void handleReceivedNewMessagesNotification(Intent intent) {
        String[] messageIDs = intent.getStringArrayExtra("messageIDs");
        String messageAge = intent.getStringExtra("messageAge");
        LogUtil.d(TAG, "handleReceivedNewMessagesNotification, messageIDs: " + messageIDs);

        MessageHelper.MessageAge theMessageAge = MessageHelper.MessageAge.parse(messageAge);
        if (messageIDs == null || theMessageAge == null) {
            LogUtil.e(TAG, "handleReceivedNewMessagesNotification, messageIDs null OR messageAge null");
            return;
        }

        handleReceivedNewMessages(messageIDs, theMessageAge);
    }

    private void handleReceivedNewMessages(String[] messageIDs, MessageHelper.MessageAge messageAge) {
        // Refreshed so that messages written through other Realm instances can be found by the
        // lookups below.
        realm.refresh();

        List<String> filteredMessageIDs = new ArrayList<>();

        for (String messageID : messageIDs) {
            Message msg = MessageHelper.messageWithMessageID(messageID, realm);
            if (msg == null) {
                LogUtil.e(TAG, "message null");
            } else if (msg.realmGet$conversation() == null) {
                LogUtil.e(TAG, "message.conversation null");
            } else {
                String messageConversationID = msg.realmGet$conversation().realmGet$ID();
                if (currentConversationID.equals(messageConversationID)) {
                    filteredMessageIDs.add(messageID);
                } else {
                    LogUtil.d(TAG, "currentConversationID: " + currentConversationID + " != messageConversationID: " + messageConversationID);
                }
            }
        }

        if (filteredMessageIDs.isEmpty()) {
            LogUtil.d(TAG, "filteredMessageIDs isEmpty");
            return;
        }

        // When inactive, the IDs are only recorded and the adapter is not changed.
        if (isActive) {
            updateConversationCollectionViewWithMessageIDs(filteredMessageIDs, messageAge, false);

        } else {
            LogUtil.d(TAG, "Chat !isActive");
            for (String messageID : filteredMessageIDs) {
                inActiveNewMessageIDSet.add(messageID);
                LogUtil.d(TAG, "inActiveNewMessageIDSet insert: " + messageID);
            }
        }
    }

    /**
     * messageIDs null marks messages sent by the user, which are taken from the tail of messages;
     * force true scrolls to the bottom whatever the age. The receive path passes false.
     */
    protected void updateConversationCollectionViewWithMessageIDs(List<String> messageIDs, MessageHelper.MessageAge messageAge, boolean force) {

        if (messageIDs != null) {
            // New incoming messages mark only the latest message as read; Old messages mark
            // nothing.
            if (messageAge == MessageHelper.MessageAge.New) {
                batchMarkMessagesAsRead(false);
            }
        }

        float delay = 0f;

        adjustConversationCollectionViewWithMessageIDs(messageIDs, messageAge, delay, force);
    }

    private void adjustConversationCollectionViewWithMessageIDs(final List<String> messageIDs, final MessageHelper.MessageAge messageAge, float delay, boolean force) {

        LogUtil.d(TAG, "lastTimeMessagesCount: " + lastTimeMessagesCount);
        // Example: lastCount 30 and a current size of 32 gives newMessagesCount 2 and widens the
        // window by 2.
        int lastCount = lastTimeMessagesCount;
        // The baseline is updated before any early return, so the same messages are not counted
        // again on the next call.
        lastTimeMessagesCount = messages.size();
        if (messages.size() <= lastCount) {
            LogUtil.d(TAG, "now messages size: " + lastTimeMessagesCount + " <= lastTimeMessagesCount: " + lastCount + " not do");
            return;
        }

        int newMessagesCount = (messages.size() - lastCount);
        LogUtil.d(TAG, "newMessagesCount: " + newMessagesCount);

        displayedMessagesRange.length += newMessagesCount;

        if (messageIDs != null) {
            // When the counts disagree, the list is rebuilt with the newest 20 messages, which
            // also resets the range.
            if (newMessagesCount != messageIDs.size()) {
                initListView();
                LogUtil.d(TAG, "【BUG】newMessagesCount != messageIDs.count");
                return;
            }
        }

        if (newMessagesCount > 0) {
            if (messageIDs != null) {
                List<Message> newMessages = new ArrayList<>();
                for (int i = 0; i < messageIDs.size(); i++) {
                    String messageID = messageIDs.get(i);
                    Message msg = MessageHelper.messageWithMessageID(messageID, realm);
                    // Each ID must resolve to a message in this conversation's results; otherwise
                    // the whole list is rebuilt.
                    if (msg != null && messages.contains(msg)) {
                        newMessages.add(msg);
                    } else {
                        initListView();
                        LogUtil.d(TAG, "【BUG】unknown message");
                        return;
                    }

                }

                // New messages are appended at the end; Old messages are inserted at the front.
                switch (messageAge) {
                    case New:
                        adapter.addAll(newMessages);
                        break;
                    case Old:
                        adapter.addAll(0, newMessages);
                        break;
                }

            } else {
                LogUtil.d(TAG, "self message");
                List<Message> newMessages = new ArrayList<>();
                // The new messages are the tail starting at lastCount, e.g. lastCount 30 with 2
                // new gives indices 30 and 31.
                for (int i = 0; i < newMessagesCount; i++) {
                    int index = lastCount + i;
                    Message msg = messages.get(index);
                    newMessages.add(msg);
                }
                adapter.addAll(newMessages);
            }
        }

        if (newMessagesCount > 0) {
            if (force) {
                chatListView.setSelection(chatListView.getBottom());

            } else {
                switch (messageAge) {
                    case New:
                        // scroll to the bottom
                        chatListView.setSelection(chatListView.getBottom());
                        break;

                    case Old: {
                        // Old messages were inserted at the top, so the last inserted row is
                        // selected.
                        chatListView.setSelection(newMessagesCount - 1);
                    }
                    break;
                }
            }
        }
    }

}
