/*
 * Drives the chat screen shared by its subclasses. onCreate checks login, reads the conversation
 * ID from the intent, and loads the conversation and its recipient from Realm, finishing early if
 * any of these is missing. It then shows the newest block of messages, marks unread messages as
 * read, announces that it opened, and registers a receiver. The realm, the live messages results,
 * displayedMessagesRange and lastTimeMessagesCount are shared with subclasses, which page and
 * append messages through them. Broadcasts go to onReceiveBroadcast, which subclasses extend, and
 * onDestroy releases the adapter, realm and receiver.
 */
package com.miveto.momo.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.CommonRange;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.chat.ChatKit;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.fayeim.core.FurtherAction;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.Recipient;
import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.ConversationHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.User;
import com.miveto.momo.ui.base.BaseActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChatBase_Activity extends BaseActivity {

    /**
     * Static, so it is shared by every chat screen; onResume sets it to this screen's conversation
     * ID and onPause resets it to the empty string.
     */
    public static String chattingConversationID = "";

    /**
     * Intent extra key, used both to launch the screen and in the open and clear broadcasts.
     */
    protected static final String KEY_CONVERSATION_ID = "conversation_id";

    protected Realm realm;

    protected SwipeRefreshLayout refreshLayout;
    protected ListView chatListView;

    protected ChatAdapter adapter;

    protected RealmResults<Message> messages;

    protected Conversation conversation;
    protected Recipient recipient;

    protected View layoutPage;

    /**
     * True only between onResume and onPause; the receiving subclass uses it to decide whether to
     * update the list now or only record message IDs.
     */
    protected boolean isActive = false;
    protected String currentConversationID = "";
    /**
     * Page size, used both for the first window and for each step of revealing earlier stored
     * messages.
     */
    protected final int messagesBunchCount = 20;
    /**
     * Window into messages: location is the index of the first displayed message and length is how
     * many are displayed, e.g. 45 stored messages gives location 25, length 20.
     */
    protected CommonRange displayedMessagesRange = new CommonRange();
    /**
     * Size of messages when the adapter was last synced; subclasses compare it with the current
     * size to count arrivals.
     */
    protected int lastTimeMessagesCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_activity);

        // Without a login, a "please log in first" toast is shown and the screen closes before any
        // Realm work.
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
            Toast.makeText(context.getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Opened before the lookups that depend on it and closed in onDestroy.
        realm = Realm.getDefaultInstance();

        currentConversationID = getIntent().getStringExtra(KEY_CONVERSATION_ID);
        if (TextUtils.isEmpty(currentConversationID)) {
            LogUtil.e(TAG, "currentConversationID isEmpty");
            finish();
            return;
        }

        chattingConversationID = currentConversationID;

        conversation = ConversationHelper.conversationWithID(currentConversationID, realm);
        if (conversation == null) {
            LogUtil.e(TAG, "conversation null");
            finish();
            return;
        }
        recipient = conversation.recipient();
        if (recipient == null || recipient.type == null) {
            LogUtil.e(TAG, "recipient null");
            finish();
            return;
        }

        // A live result that grows as messages are written, which the new-message handling relies
        // on.
        messages = ConversationHelper.messagesOfConversation(conversation, realm);

        initComponent();
        bindEvent();

        // true selects the branch that marks every unread incoming message.
        batchMarkMessagesAsRead(true);

        // Any chat screen registered for this action that shows the same conversation finishes
        // itself, see handleNeedCloseChatActivity.
        sendOpenNewPageBroadcast();

        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter(); // 创建IntentFilter对象
        // Subclasses override this to add their own actions and must return the filter.
        intentFilter = addActionsToBroadcastReceiverIntentFilter(intentFilter);
        getActivity().registerReceiver(mReceiver, intentFilter); // 注册Broadcast Receiver
    }

    protected IntentFilter addActionsToBroadcastReceiverIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction("android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
        intentFilter.addAction("android.intent.action.BROADCAST_OPEN_CHAT_ACTIVITY");
        intentFilter.addAction("android.intent.action.BROADCAST_CHAT_MESSAGE_CLEAR");
        return intentFilter;
    }

    /**
     * Builds a launch intent for ChatActivity; onCreate finishes at once if the conversation ID
     * extra is empty.
     */
    public static Intent createIntent(Context context, @NonNull String conversationID) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(KEY_CONVERSATION_ID, conversationID);
        return intent;
    }

    // UI component
    protected void initComponent() {
        // The title becomes the friend's nickname only when the conversation has a friend;
        // otherwise it is left as set by the layout.
        initNavigationBar();
        ivNavRight.setImageResource(R.drawable.icon_menu_setting_blue);
        // content
        layoutPage = findViewById(R.id.layout_page);
        User withFriend = conversation.realmGet$withFriend();
        if (withFriend != null) {
            tvNavTitle.setText(withFriend.realmGet$nickname());
        }
        // Must run after messages is assigned, because initListView sizes the window from it.
        initPullToRefreshListView();
    }

    protected void bindEvent() {
        findViewById(R.id.ivNavLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initPullToRefreshListView() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_view);
        initListView();
    }

    protected void initListView() {
        lastTimeMessagesCount = messages.size();

        // Examples: 45 messages gives (25, 20), 7 gives (0, 7), and 0 gives (0, 0), an empty list.
        if (messages.size() >= messagesBunchCount) {
            displayedMessagesRange = new CommonRange(messages.size() - messagesBunchCount, messagesBunchCount);
        } else {
            displayedMessagesRange = new CommonRange(0, messages.size());
        }
        // pageMessages reads from displayedMessagesRange.location, so the range has to be set
        // first.
        List<Message> pagedMessages = pageMessages(displayedMessagesRange.length);

        // A new adapter is made on each call; subclasses call initListView again to rebuild the
        // list when an incremental update does not match.
        adapter = new ChatAdapter(context, realm);
        adapter.setData(pagedMessages);

        chatListView = (ListView) findViewById(R.id.content_view);
        chatListView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        tryScrollToBottom();
    }

    /**
     * Copies pageCount messages starting at displayedMessagesRange.location, so the caller must
     * keep location plus pageCount within messages.size(). When earlier messages are revealed the
     * location has already been moved back, so this returns just the new block, e.g. location 5
     * and pageCount 20 gives indices 5 to 24.
     */
    protected List<Message> pageMessages(int pageCount) {
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            Message msg = this.messages.get(displayedMessagesRange.location + i);
            messages.add(msg);
        }
        return messages;
    }

    /**
     * With unknownVisible true, every unread message from someone other than the user is marked in
     * one-to-one conversations, and the server gets a batch call. With false, only the latest
     * valid message is marked, and the real-time call is used. allMarked stays true only when
     * nothing was marked, which skips both the broadcast and the server call.
     */
    protected void batchMarkMessagesAsRead(boolean unknownVisible) {

        if (messages == null || messages.isEmpty()) {
            return;
        }

        boolean allMarked = true;

        Recipient recipient = conversation.recipient();
        Message conversationLatestValidMessage = conversation.latestValidMessage(realm);

        if (recipient == null || conversationLatestValidMessage == null) {
            return;
        }

        // Sent with the server call in both branches.
        String newestMessageID = conversationLatestValidMessage.realmGet$messageID();

        if (unknownVisible) {
            RealmResults<Message> willUpdateReadItems = null;
            // For group recipients willUpdateReadItems stays null, so the true branch marks
            // nothing and sends nothing.
            if (recipient.type == Conversation.ConversationType.OneToOne) {
                // Chained queries: unread, then has a sender, then the sender is not the user.
                willUpdateReadItems = this.messages.where().equalTo("readed", false)
                        .findAll().where().isNotNull("fromFriend")
                        .findAll().where().notEqualTo("fromFriend.friendState", User.UserFriendState.Me.rawValue())
                        .findAll();
            }
            if (willUpdateReadItems != null && !willUpdateReadItems.isEmpty()) {
                allMarked = false;
                Iterator<Message> iterator = willUpdateReadItems.iterator();
                // All flags are written in one transaction.
                realm.beginTransaction();
                while (iterator.hasNext()) {
                    Message msg = iterator.next();
                    msg.realmSet$readed(true);
                }
                realm.commitTransaction();
            }

        } else {
            // This branch always writes and notifies, even if the latest message was already read.
            allMarked = false;
            realm.beginTransaction();
            conversationLatestValidMessage.realmSet$readed(true);
            realm.commitTransaction();
        }

        if (!allMarked) {
            sendBroadcast(new Intent("android.intent.action.BROADCAST_CHAT_MARK_AS_READ"));
            LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_MARK_AS_READ");

            // Defaults to OneToOne; the switch changes it only for Group.
            ChatMessage.RecipientType recipientType = ChatMessage.RecipientType.OneToOne;
            switch (recipient.type) {
                case Group:
                    recipientType = ChatMessage.RecipientType.Group;
                    break;
                case OneToOne:
                    recipientType = ChatMessage.RecipientType.OneToOne;
                    break;
            }

            if (unknownVisible) {
                ChatKit.batchMarkMessagesAsReadWithRecipient(recipient.ID, recipientType, newestMessageID,
                        new FurtherAction() {
                            @Override
                            public void execute() {
                                LogUtil.d(TAG, "batchMarkMessagesAsReadWithFriend OK");
                            }
                        });
            } else {
                ChatKit.batchMarkRealTimeMessagesAsReadWithRecipient(recipient.ID, recipientType, newestMessageID);
            }
        }
    }

    /**
     * With an empty adapter the position passed is -1.
     */
    protected void tryScrollToBottom() {
        // scroll to the bottom
        chatListView.setSelection(adapter.getCount() - 1);
    }

    private void sendOpenNewPageBroadcast() {
        Intent intent = new Intent("android.intent.action.BROADCAST_OPEN_CHAT_ACTIVITY");
        intent.putExtra(KEY_CONVERSATION_ID, currentConversationID);
        sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_OPEN_CHAT_ACTIVITY, conversationID: " + currentConversationID);
    }

    protected void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    // LIFE
    @Override
    protected void onResume() {
        // Set here and cleared in onPause, so handlers can tell whether this screen is in the
        // foreground.
        isActive = true;
        chattingConversationID = currentConversationID;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isActive = false;
        chattingConversationID = "";
        if (adapter != null) {
            // Playback is stopped whenever the screen leaves the foreground.
            adapter.stopPlay();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The adapter is destroyed before the realm it was built with is closed.
        if (adapter != null) {
            adapter.destroy();
        }
        if (realm != null) {
            realm.close();
        }

        // mReceiver is still null when onCreate returned early, so unregistering is skipped then.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver); // 销毁时取消注册Broadcast Receiver
        }
    }

    // MARK - action update

    protected void onReceiveBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "android.intent.action.BROADCAST_OPEN_CHAT_ACTIVITY": {
                handleNeedCloseChatActivity(intent);
            }
            break;

            case "android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED":
                refreshListView();
                break;

            // Closes the screen when the clear broadcast names this conversation.
            case "android.intent.action.BROADCAST_CHAT_MESSAGE_CLEAR":
                String toBeClearFriendID = intent.getStringExtra(KEY_CONVERSATION_ID);
                if (currentConversationID.equals(toBeClearFriendID)) {
                    finish();
                }
        }
    }

    /**
     * Finishes this screen when another screen has opened the same conversation, so only one chat
     * screen per conversation stays open.
     */
    private void handleNeedCloseChatActivity(Intent intent) {
        String openConversationID = intent.getStringExtra(KEY_CONVERSATION_ID);
        if (currentConversationID.equals(openConversationID)) {
            finish();
        }
    }

    private MyReceiver mReceiver;// 自定义一个广播接收器

    /**
     * Forwards to the overridable onReceiveBroadcast so subclasses can handle more actions.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcast(context, intent);
        }
    }

}
