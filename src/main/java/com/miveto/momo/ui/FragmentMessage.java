/*
 * Shows the chat tab: a ListView of Realm Conversation records sorted by stuckUnixTime and then
 * updatedUnixTime (both descending), topped by a header row that summarizes feed conversations,
 * plus an optional banner ad. The Realm opened in onCreate backs the query, the adapter and the
 * delete transaction. It is closed in onDestroy along with the change listener, broadcast
 * receiver, IM state listener and ad helper. The list is refreshed from two sources, the
 * RealmResults change listener and a broadcast receiver for chat, notice, user and feed actions;
 * only feed actions also rebuild the header. An IM connection-state listener rewrites the title
 * and the loading indicator.
 */
package com.miveto.momo.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.FayeIM;
import com.miveto.momo.fayeim.core.IMCore;
import com.miveto.momo.helpers.GdtBannerAdHelper;
import com.miveto.momo.helpers.NotificationUtils;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ChatAPI;
import com.miveto.momo.models.Recipient;
import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.FeedConversationHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.ui.activitys.ContactsActivity;
import com.miveto.momo.ui.activitys.NoticeListActivity;
import com.miveto.momo.ui.adapters.ConversationsAdapter;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.circles.FeedConversationActivity;
import com.miveto.momo.utils.ImageUtil;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

public class FragmentMessage extends BaseFragment {
    /**
     * Opened in onCreate and closed in onDestroy; every query, adapter and write in this fragment
     * goes through this one instance, so nothing may touch it after onDestroy.
     */
    private Realm realm;

    /**
     * Live query built in onCreateView, handed to the adapter by initListView, and watched by a
     * change listener that refreshes the adapter.
     */
    RealmResults<Conversation> conversations;
    ConversationsAdapter adapter;

    private View mView;
    private TextView tvNavTitle;
    private View layoutEmpty;
    private TextView tvEmpty;
    private ListView conversationsList;
    /**
     * Replaced in bindIMState only after the previous listener is removed, so at most one is
     * registered through this field.
     */
    private IMCore.ConnectStateListener connectStateListener; // 监听 IM 连接状态
    private View loadingView;
    private ImageView ivNavRight;

    /**
     * onCreateView unregisters any earlier instance before creating a new one, so a recreated view
     * does not leave two receivers on the activity.
     */
    private MyReceiver mReceiver;

    // 圈子会话（含未读消息）
    private LinearLayout layoutConversationJoined;
    private TextView tvJoinedContent;
    private ImageView joinedImgRedPoint; // 圈子会话未读消息小红点

    /**
     * Created lazily in autoShowBannerAd only when the ad is shown, so it stays null otherwise and
     * onDestroy checks for that.
     */
    private GdtBannerAdHelper gdtBannerAdHelper;
    private ViewGroup holderAdBanner;

    /**
     * Static, so it is shared by every instance and reflects only the last resume or pause.
     */
    public static boolean isActive = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_message, container, false);
        // Sort keys apply in order. A conversation with stuckUnixTime 200 lists above one with 100
        // whatever their update times; two with equal stuckUnixTime are ordered by the newer
        // updatedUnixTime first.
        conversations = realm.where(Conversation.class).sort("stuckUnixTime", Sort.DESCENDING, "updatedUnixTime", Sort.DESCENDING).findAll();

        // Order matters: initComponent finds the views that bindEvent attaches listeners to and
        // bindIMState writes to. It also adds the header, which must happen before initListView
        // sets the adapter.
        initComponent();
        bindEvent();
        bindIMState();

        // 动态注册广播接收者
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BROADCAST_CHAT_NEW_MESSAGES");
        intentFilter.addAction("android.intent.action.BROADCAST_CHAT_MARK_AS_READ");
        intentFilter.addAction("android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
        intentFilter.addAction("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
        intentFilter.addAction("android.intent.action.BROADCAST_NOTICE_NEW");
        intentFilter.addAction("android.intent.action.BROADCAST_NOTICE_MARK_AS_READ");
        intentFilter.addAction("android.intent.action.BROADCAST_USER_UPDATED");
        intentFilter.addAction("android.intent.action.FEED_CONVERSATION_NEW");
        intentFilter.addAction("android.intent.action.FEED_CONVERSATION_MARK_AS_READ");
        getActivity().registerReceiver(mReceiver, intentFilter);

        initListView();
        if (conversations != null) {
            // Fires on any change to the matching conversations, including deletions made in
            // deleteAction. It stops if the activity is gone, then posts the refresh to the UI
            // thread.
            conversations.addChangeListener(new RealmChangeListener<RealmResults<Conversation>>() {
                @Override
                public void onChange(RealmResults<Conversation> element) {
                    LogUtil.d(TAG, "conversations onChange");
                    if (activityDestroyed()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }

        return mView;
    }

    private void initComponent() {
        tvNavTitle = (TextView) mView.findViewById(R.id.tvNavTitle);
        tvNavTitle.setText("聊天");
        loadingView = mView.findViewById(R.id.connect_loading);
        ivNavRight = (ImageView) mView.findViewById(R.id.ivNavRight);
        ivNavRight.setImageResource(R.drawable.icon_contacts);
        Drawable drawable = ivNavRight.getDrawable();
        // The drawable is read back after setImageResource, so the tint in the main colour applies
        // to the contacts icon just set.
        ivNavRight.setImageDrawable(ImageUtil.tintDrawable(drawable, ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.main))));
        conversationsList = (ListView) mView.findViewById(R.id.list_conversations);
        layoutEmpty = mView.findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        tvEmpty.setText("暂无消息，也许你该主动一点咯");

        // 圈子会话（含未读消息）
        layoutConversationJoined = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_conversation_feed, null);
        tvJoinedContent = (TextView) layoutConversationJoined.findViewById(R.id.tv_content);
        joinedImgRedPoint = (ImageView) layoutConversationJoined.findViewById(R.id.img_red_point);
        joinedImgRedPoint.setVisibility(View.GONE);
        conversationsList.addHeaderView(layoutConversationJoined, null, false);

        // 初始化广告布条
        initBannerAd();
    }

    private void bindEvent() {
        tvNavTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title only asks for a reconnect when not connected; otherwise it
                // does nothing.
                if (!FayeIM.isConnected()) {
                    FayeIM.autoReconnect();
                }
            }
        });
        conversationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = (Conversation)parent.getItemAtPosition(position);
                if (conversation == null) {
                    return;
                }
                // Notice-type conversations open the notice list and cancel that conversation's
                // message notification; every other type opens a chat by conversation ID.
                if (conversation.realmGet$type() == Conversation.ConversationType.Notice.rawValue()) {
                    startActivity(new Intent(getContext(), NoticeListActivity.class));
                    NotificationUtils.cancelMessageNotification(conversation.realmGet$ID());
                } else {
                    ChatActivity.startChat(getContext(), conversation.realmGet$ID());
                }
            }
        });
        conversationsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Conversation conversation = (Conversation)parent.getItemAtPosition(position);
                if (conversation != null) {
                    // Index 0 deletes; choosing the second item or dismissing the dialog does
                    // nothing.
                    final String[] items = { "删除聊天", "取消" };
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                    alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            if (i == 0) {
                                deleteAction(conversation);
                            }
                        }
                    }).show();
                }
                // Returning true consumes the long press even on the header, so no item click
                // follows it.
                return true;
            }
        });
        ivNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ContactsActivity.class));
            }
        });

        layoutConversationJoined.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), FeedConversationActivity.class));
            }
        });
    }

    /**
     * Asks the server to delete the conversation only when it has a recipient, with no callback.
     * It then deletes the messages and the conversation locally in one transaction whatever the
     * server result. The local delete also fires the conversations change listener.
     */
    private void deleteAction(final Conversation conversation) {
        Recipient recipient = conversation.recipient();
        if (recipient != null) {
            ChatAPI.delConversation(recipient, null);
        }

        realm.beginTransaction();
        // Messages are fetched and deleted before the conversation itself, because the
        // conversation object is no longer usable once deleteFromRealm has run.
        RealmResults<Message> messageList = conversation.messages(realm);
        if (messageList != null) {
            for (Message message : messageList) {
                message.deleteInRealm(realm);
            }
        }
        conversation.deleteFromRealm();
        realm.commitTransaction();
        adapter.notifyDataSetChanged();
    }

    private void initListView() {
        adapter = new ConversationsAdapter(getContext(), realm);
        adapter.setData(conversations);
        conversationsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The header is filled once here and again only when a feed broadcast arrives.
        assignJoinedConversation();
    }

    /**
     * With text present, the red dot shows when the unread feed count is above zero: 3 unread
     * shows it, 0 hides it. With no text, a placeholder is shown and the dot is hidden without
     * reading the count.
     */
    private void assignJoinedConversation() {
        String latestValidFeedMessageText = FeedConversationHelper.latestValidFeedMessageTextInRealm(realm);
        if (latestValidFeedMessageText != null) {
            tvJoinedContent.setText(latestValidFeedMessageText);
            boolean hasUnread = FeedConversationHelper.countOfUnreadFeedConversationInRealm(realm) > 0;
            if (hasUnread) {
                joinedImgRedPoint.setVisibility(View.VISIBLE);
            } else {
                joinedImgRedPoint.setVisibility(View.GONE);
            }
        } else {
            tvJoinedContent.setText("暂无消息");
            joinedImgRedPoint.setVisibility(View.GONE);
        }
    }

    private void bindIMState() {
        // Removing the previous listener first keeps a single registration when the view is
        // recreated.
        if (connectStateListener != null) {
            FayeIM.removeConnectStateListener(connectStateListener);
        }
        connectStateListener = new IMCore.ConnectStateListener() {
            @Override
            public void onStateChanged(final IMCore.ConnectState state) {
                if (activityDestroyed()) {
                    return;
                }
                // View changes are posted to the UI thread because the callback is not assumed to
                // run on it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Default restores the plain title; Connecting and Fetching show the
                        // loading view; UnConnected hides it and marks the title. Any other state
                        // leaves the views unchanged.
                        switch (state) {
                            case Default: {
                                tvNavTitle.setText("聊天");
                                loadingView.setVisibility(View.GONE);
                                break;
                            }
                            case Connecting: {
                                tvNavTitle.setText("连接中...");
                                loadingView.setVisibility(View.VISIBLE);
                                break;
                            }
                            case UnConnected: {
                                tvNavTitle.setText("聊天(未连接)");
                                loadingView.setVisibility(View.GONE);
                                break;
                            }
                            case Fetching: {
                                tvNavTitle.setText("收取中...");
                                loadingView.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                });
            }
        };
        FayeIM.addConnectStateListener(connectStateListener);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        isActive = true;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        isActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners on the results are removed before the Realm that owns them is closed, since
        // the results cannot be used after close.
        if (conversations != null) {
            conversations.removeAllChangeListeners();
        }
        if (realm != null) {
            realm.close();
        }
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        if (connectStateListener != null) {
            FayeIM.removeConnectStateListener(connectStateListener);
        }
        if (gdtBannerAdHelper != null) {
            gdtBannerAdHelper.destroy();
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered action refreshes the list. Only the two feed actions also rebuild
            // the header, since the header reads only feed data.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            String action = intent.getAction();
            if ("android.intent.action.FEED_CONVERSATION_NEW".equals(action) || "android.intent.action.FEED_CONVERSATION_MARK_AS_READ".equals(action)) {
                assignJoinedConversation();
            }
        }
    }

    // 初始化广告布条
    private void initBannerAd() {
        View holderBigCommonBanner = mView.findViewById(R.id.layout_common_ad_banner);
        holderAdBanner = (ViewGroup) holderBigCommonBanner.findViewById(R.id.layout_banner);

        autoShowBannerAd();
    }

    private void autoShowBannerAd() {
        // The ad stays hidden only when the control value is 0 (also the default when unset) and
        // the stored ethnic value is exactly "normal". Control 1, or control 0 with any other or a
        // null ethnic value, shows it; the equals call order tolerates null.
        int adMessageBanner = AppConfig.getInstance().getControl("ad_message_banner", 0);
        String userEthnic = UserSharedPreferencesUtil.getInstance().getEthnic();
        if (adMessageBanner == 0 && "normal".equals(userEthnic)) {
            // 默认不显示
            return;
        } else {
            // 显示
            if (gdtBannerAdHelper == null) {
                // The helper is built once and reused; later calls only call show again.
                gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
                gdtBannerAdHelper.setLogTag(TAG);
            }
            gdtBannerAdHelper.show();
        }
    }
}
