/*
 * Shows the chat settings screen for one conversation, found by the ID that createIntent puts in
 * the Intent; onCreate finishes early if that ID, the stored conversation, its recipient or the
 * recipient type is missing. One Realm opened in onCreate serves every listener and is closed in
 * onDestroy. The switches react only to the user's own presses: pinning writes the pin marker
 * locally and tells the server, and blocking asks for confirmation, calls the server and stores
 * the blocked flag only on success. Clearing asks the server to delete messages, then deletes
 * local messages and the conversation on a background thread. Pin and clear changes are announced
 * to the rest of the app by broadcasts.
 */
package com.miveto.momo.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.fayeim.chat.ChatKit;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.serviceapis.BlacklistAPI;
import com.miveto.momo.helpers.serviceapis.ChatAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.models.Recipient;
import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.ConversationHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONObject;

/**
 * 聊天设置
 */
public class SettingActivity extends BaseActivity {

    /**
     * Extra key written by createIntent and read in onCreate, so callers should build the Intent
     * through createIntent for the lookup to find the ID.
     */
    private final static String KEY_CONVERSATION_ID = "key_conversation_id";

    /**
     * Opened in onCreate and closed in onDestroy; conversation and the user objects read here
     * belong to it and cannot be used after it closes or on another thread.
     */
    private Realm realm;
    private Conversation conversation;
    private String conversationID;

    private SwitchCompat switchBlock;
    private SwitchCompat switchStick;
    /**
     * Built from the conversation's friend; the profile and report listeners return early when it
     * is null, and switchBlock does nothing without it.
     */
    private DiscoveredUser withUser;
    /**
     * Set only after the null checks in onCreate, so stickAction and clearMessagesAction can read
     * its type and ID without checking again.
     */
    private Recipient recipient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_setting);
        // The Realm is opened before the checks below, and a finish() during onCreate still
        // reaches onDestroy, which closes it.
        realm = Realm.getDefaultInstance();
        conversationID = getIntent().getStringExtra(KEY_CONVERSATION_ID);
        if (TextUtils.isEmpty(conversationID)) {
            LogUtil.e(TAG, "conversationID isEmpty");
            finish();
            return;
        }
        conversation = ConversationHelper.conversationWithID(conversationID, realm);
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
        withUser = DiscoveredUser.from(conversation.realmGet$withFriend());
        initComponent();
        bindEvent();
    }

    /**
     * Builds the launch Intent with the conversation ID under the key onCreate reads; an empty or
     * null ID makes the screen close at once.
     */
    public static Intent createIntent(Context context, String conversationID) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra(KEY_CONVERSATION_ID, conversationID);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("聊天设置");
        ImageView imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        TextView tvName = (TextView) findViewById(R.id.tv_name);
        TextView tvInfo = (TextView) findViewById(R.id.tv_info);
        switchBlock = (SwitchCompat) findViewById(R.id.switch_block);
        switchStick = (SwitchCompat) findViewById(R.id.switch_stick);
        User user = conversation.realmGet$withFriend();
        if (user != null) {
            String avatarURLString = URLHelper.avatarURL(user.realmGet$avatarURLString(), URLHelper.AvatarSize.Normal);
            Glide.with(context).load(avatarURLString).apply(new RequestOptions().circleCrop()).into(imgAvatar);
            tvName.setText(user.chatCellCompositedName());
            tvInfo.setText(user.realmGet$introduction());
        }
        // Any positive stuck time counts as pinned; stickAction stores 1 as its pin marker, so 1
        // and any real timestamp both turn the switch on.
        if (conversation.realmGet$stuckUnixTime() > 0) {
            switchStick.setChecked(true);
        }
        if (user != null) {
            boolean isBlock;
            // Only a blocked user shows the switch on. With no user, the switch keeps its layout
            // default.
            if (!user.realmGet$blocked()) {
                isBlock = false;
            } else {
                isBlock = true;
            }
            switchBlock.setChecked(isBlock);
        }
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.layout_user_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (withUser == null) {
                    return;
                }
                startActivity(ProfileActivity.createIntent(context, withUser.userID));
            }
        });

        // setChecked called from code, as in initComponent or the rollbacks below, also fires this
        // listener; the isPressed check keeps those calls from sending a pin request.
        switchStick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // 过滤模拟点击
                if (!switchStick.isPressed()) {
                    return;
                }
                stickAction(b);
            }
        });

        switchBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                // 过滤模拟点击
                if (!switchBlock.isPressed()) {
                    return;
                }
                // Turning blocking on waits for confirmation; turning it off calls the server at
                // once with no dialog.
                if (isChecked) {
                    new AlertDialog.Builder(context).setMessage("拉黑后将不会收到对方发来的消息,可在\"设置->黑名单\"中解除.确认要拉黑?")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switchBlock(true);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // isChecked is true in this branch, so this turns the switch
                                    // back off; because the change is not a press, the listener
                                    // ignores it and no request is sent.
                                    switchBlock.setChecked(!isChecked);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    switchBlock.setChecked(!isChecked);
                                }
                            }).show();
                } else {
                    switchBlock(false);
                }
            }
        });

        findViewById(R.id.layout_clear_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearMessagesAction();
            }
        });

        findViewById(R.id.layout_report_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (withUser == null) {
                    return;
                }
                // The report is filed against the other user's ID with the type string "user";
                // without a known user the tap is ignored.
                AppUtil.ReportObject obj = new AppUtil.ReportObject(withUser.userID, "user");
                AppUtil.report(getActivity(), obj);
            }
        });
    }

    // 会话置顶
    private void stickAction(final boolean stuck) {
        // The conversation can become invalid once clearMessagesAction deletes it from Realm, and
        // writing to an invalid object would fail, so the pin is then skipped.
        if (conversation == null || !conversation.isValid()) return;

        // The request goes out with no callback, so the local change below is made whether or not
        // the server accepts it.
        ChatAPI.stick(recipient, stuck, null);
        realm.beginTransaction();
        if (stuck) {
            // Pinning stores the marker 1 rather than a time and moves the update time to now in
            // seconds; unpinning resets only the stuck time.
            conversation.realmSet$stuckUnixTime(1);
            conversation.realmSet$updatedUnixTime(System.currentTimeMillis() / 1000);
        } else {
            conversation.realmSet$stuckUnixTime(0);
        }
        realm.commitTransaction();

        // Lets other screens, such as a conversation list, reload after the pin state changes.
        Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
    }

    /**
     * Sends the block or unblock request; the callbacks check activityDestroyed and then run their
     * UI and Realm work through runOnUiThread, since the activity's Realm and views are used on
     * the main thread.
     */
    private void switchBlock(final boolean isBlock) {
        if (withUser == null) return;
        final String userID = withUser.userID;

        BlacklistAPI.blockUser(userID, isBlock, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
                        // On failure the switch goes back to its state before the press; being set
                        // from code, the change does not trigger another request.
                        switchBlock.setChecked(!isBlock);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg;
                        if (!isBlock) {
                            msg = "已解除";
                        } else {
                            msg = "已拉黑";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        if (realm == null) return;
                        // The blocked flag is written locally only after the server succeeds, so
                        // initComponent shows the confirmed state next time the screen opens.
                        User user = UserHelper.userWithUserID(userID, realm);
                        if (user != null) {
                            realm.beginTransaction();
                            user.realmSet$blocked(isBlock);
                            realm.commitTransaction();
                        }
                    }
                });
            }
        });

    }

    /**
     * Shows a progress dialog, asks the server to clear the history, and deletes local data off
     * the main thread, dismissing the dialog when done.
     */
    private void clearMessagesAction() {
        final LoadingProgress loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();
        // 服务端删除
        ChatMessage.RecipientType type = null;
        // Only OneToOne and Group map to a server type; any other recipient type leaves type null,
        // skipping the server call, while local deletion still runs.
        switch (recipient.type) {
            case OneToOne:
                type = ChatMessage.RecipientType.OneToOne;
                break;
            case Group:
                type = ChatMessage.RecipientType.Group;
                break;
        }
        if (type != null) {
            ChatKit.clearMessages(recipient.ID, type, null);
        }
        // 客户端删除
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                // The conversation is looked up again in this thread's Realm, since the activity's
                // copy cannot be used here.
                Conversation conversation = recipient.conversationInRealm(realm);
                if (null != conversation) {
                    RealmResults<Message> messages = conversation.messages(realm);
                    if (null != messages) {
                        // All messages are deleted one by one and then the conversation, inside
                        // one transaction, so either everything is committed together or nothing
                        // is.
                        for (Message message : messages) {
                            message.deleteInRealm(realm);
                        }
                    }
                    // After this commit the activity's conversation object is invalid, which is
                    // why stickAction checks isValid before writing.
                    conversation.deleteFromRealm();
                }
                realm.commitTransaction();
                realm.close();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // onPostExecute runs on the main thread, so the dialog can be dismissed and the
                // toast shown here.
                if (null != loadingProgress) {
                    loadingProgress.dismiss();
                    Toast.makeText(getActivity(), "记录已清除", Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_MESSAGE_CLEAR");
                // The broadcast carries the cleared conversation's ID so receivers can tell which
                // chat to empty.
                intent.putExtra("conversation_id", conversationID);
                MyApplication.getContext().sendBroadcast(intent);
                LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_MESSAGE_CLEAR");
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // realm stays null only if onCreate never reached the getDefaultInstance line.
        if (realm != null) realm.close();
    }
}
