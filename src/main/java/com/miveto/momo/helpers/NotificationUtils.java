/*
 * Shows or clears one notification per conversation. autoShowMessageNotification works on its own
 * thread. It skips conversations the user is looking at, counts unread messages and composes a
 * title and text from the friend and the latest message. It keeps one notify id per conversation
 * in a NotificationInfo Realm record so that new messages replace the existing notification. The
 * notification opens NotificationControllerActivity and is posted through NotificationHelper's
 * high-priority channel. cancelMessageNotification deletes that record and cancels the id.
 */
package com.miveto.momo.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.ConversationHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.NotificationInfo;
import com.miveto.momo.realms.User;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.NoticeListActivity;
import com.miveto.momo.ui.activitys.NotificationControllerActivity;
import com.miveto.momo.ui.chat.ChatActivity;

import io.realm.Realm;

public class NotificationUtils {

    /**
     * The work runs on a new thread with its own Realm instance. Every early return closes that
     * instance first.
     */
    public static void autoShowMessageNotification(final String conversationID) {
        LogUtil.d("NotificationUtils", "IN");
        new Thread() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                // Brings this thread's Realm up to date with writes made on other threads, such as
                // the new message just stored.
                realm.refresh();
                
                Conversation conversation = ConversationHelper.conversationWithID(conversationID, realm);
                if (conversation == null) {
                    realm.close();
                    LogUtil.e("NotificationUtils", "realmConversation == null");
                    return;
                }
                // Nothing is posted while MainActivity is active, whatever the conversation.
                if (MainActivity.isActive) {
                    realm.close();
                    LogUtil.d("NotificationUtils", "MainActivity.isActive");
                    return;
                }
                // Notice conversations are suppressed while the notice list is open. Other
                // conversations are suppressed only while that exact chat is open.
                if (conversation.realmGet$type() == Conversation.ConversationType.Notice.rawValue()) {
                    if (NoticeListActivity.isActive) {
                        realm.close();
                        LogUtil.d("NotificationUtils", "NoticeListActivity.isActive");
                        return;
                    }
                } else if (conversationID.equals(ChatActivity.chattingConversationID)) {
                    realm.close();
                    LogUtil.d("NotificationUtils", "ChatActivity.isActive");
                    return;
                }
        
                long newCount = ConversationHelper.countOfUnreadMessagesInConversation(conversation, realm);
                if (newCount < 1) {
                    realm.close();
                    LogUtil.e("NotificationUtils", "newCount < 1");
                    return;
                }
                Context context = MyApplication.getContext();
                String ticker = context.getString(R.string.notification_chat_ticker);
                String title = "";
                User withFriend = conversation.realmGet$withFriend();
                // A friend conversation takes the friend's nickname, or "" if it is empty. Other
                // conversations use the app name.
                if (withFriend != null) {
                    title = conversation.realmGet$withFriend().realmGet$nickname();
                    if (TextUtils.isEmpty(title)) {
                        title = "";
                    }
                } else {
                    title = context.getString(R.string.app_name);
                }

                // With 3 unread messages this gives "[3条]".
                String text2 = "[" + newCount + "条]";
                String nickname = "";
                String text = "";
                Message latestMessage = conversation.latestValidMessage(realm);
                if (latestMessage != null) {
                    if (latestMessage.realmGet$fromFriend() != null) {
                        nickname = latestMessage.realmGet$fromFriend().realmGet$nickname();
                    }

                    // An empty text falls back to the media type's placeholder, and then to "".
                    text = latestMessage.realmGet$textContent();
                    if (TextUtils.isEmpty(text)) {
                        Message.MessageMediaType mediaType = Message.MessageMediaType.valueOf(latestMessage.realmGet$mediaType());
                        if (null != mediaType) {
                            text = mediaType.placeholder();
                            if (TextUtils.isEmpty(text)) {
                                text = "";
                            }
                        } else {
                            text = "";
                        }
                    }
                }
        
                // Friend conversation with 1 unread: "hello". With 3 unread: "[3条]nick: hello".
                // Without a friend: "nick: hello", or "[3条]nick: hello" with 3 unread.
                String content = "";
                if (newCount > 1) {
                    content = content + text2;
                }
                if (conversation.realmGet$withFriend() != null) {
                    if (newCount > 1) {
                        content = content + nickname + ": ";
                    }
                    content = content + text;
                } else {
                    content = content + nickname + ": " + text;
                }
        
                // The key ties one notify id to one conversation. Reusing a stored id makes the
                // new notification replace the old one.
                String key = NotificationInfo.keyString("message", conversationID);
                final NotificationInfo info = realm.where(NotificationInfo.class)
                        .equalTo("keyString", key)
                        .findFirst();
                int notifyID;
                // The first notification for a conversation creates and stores a fresh id. Later
                // ones read it back.
                if (null == info) {
                    realm.beginTransaction();
                    notifyID = NotificationInfo.createUniqueNotifyId();
                    NotificationInfo notificationInfo = new NotificationInfo();
                    notificationInfo.realmSet$notifyId(notifyID);
                    notificationInfo.realmSet$keyString(key);
                    realm.copyToRealmOrUpdate(notificationInfo);
                    realm.commitTransaction();
                } else {
                    notifyID = info.realmGet$notifyId();
                }

                Intent intent;
                if (conversation.realmGet$type() == Conversation.ConversationType.Notice.rawValue()) {
                    intent = new Intent(context, NotificationControllerActivity.class);
                    intent.putExtra("target_page", 121);
                } else {
                    // The chat intent keeps the extras ChatActivity adds, but is redirected to
                    // NotificationControllerActivity with a target page.
                    intent = ChatActivity.createIntent(context, conversationID);
                    intent.setClass(context, NotificationControllerActivity.class);
                    intent.putExtra("target_page", 120);
                }
        
                // Closed before posting because every value taken from Realm is already copied
                // into strings and ints.
                realm.close();
                // Using notifyID as the request code gives each conversation a distinct
                // PendingIntent. FLAG_UPDATE_CURRENT replaces its extras with the new intent's.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationHelper helper = new NotificationHelper(context);
                NotificationCompat.Builder nb = helper.getNotification2(title, content);
                nb.setContentIntent(pendingIntent);
                PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, notifyID, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                nb.setFullScreenIntent(fullScreenPendingIntent, true);
                nb.setTicker(ticker);
                helper.notify(notifyID, nb);
            }
        }.start();
    }

    /**
     * Runs on the caller's thread. When no record exists, notifyID stays 1 and that id is
     * cancelled.
     */
    public static void cancelMessageNotification(String conversationID) {
        Realm realm = Realm.getDefaultInstance();
        String key = NotificationInfo.keyString("message", conversationID);
        final NotificationInfo info = realm.where(NotificationInfo.class)
                .equalTo("keyString", key)
                .findFirst();
        int notifyID = 1;
        if (null != info) {
            notifyID = info.realmGet$notifyId();
            realm.beginTransaction();
            info.deleteFromRealm();
            realm.commitTransaction();
        }
        realm.close();

        Context context = MyApplication.getContext();
        NotificationHelper helper = new NotificationHelper(context);
        helper.cancel(notifyID);
    }
}
