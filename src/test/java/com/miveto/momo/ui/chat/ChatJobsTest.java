/*
 * Drives the app's chat screens end to end against the test server, with a second Faye client
 * (Peer) playing the other user's phone. Each test makes accounts and lets a Peer publish
 * messages, either before launchAs or while the app runs. It then calls messageTab, which returns
 * only once the app's IM session is connected, subscribed on the server and synced. Conversations
 * are read from list rows by rowTexts, which strips hh:mm times so rows compare as fixed strings.
 * What the app sent is checked through the Peer's received list (heard, heardMid, heardContent),
 * through the server's API (stateOf, blockedBy, api) or through the server's internal records
 * (serverRecords). A Peer's constructor blocks until its session is up, so a message it publishes
 * always has a live client behind it.
 */
package com.miveto.momo.ui.chat;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.miveto.momo.R;
import com.miveto.momo.fayeim.FayeIM;
import com.miveto.momo.fayeim.chat.ChatKit;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.fayeim.core.IMCore;
import com.miveto.momo.fayeim.fayeclient.FayeClient;
import com.miveto.momo.fayeim.fayeclient.FayeClientListener;
import com.miveto.momo.fayeim.fayeclient.MetaMessage;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.realms.Message;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/**
 * Chat over Faye through the app's screens: connect, receive, read, older pages, send, resend,
 * chat settings and deleting a conversation. The other side is a Faye session of its own.
 */
public class ChatJobsTest extends AppTestCase {

    @Test
    public void connectsAndSyncsOfflineMessages() throws Exception {
        // The message is published before the app starts, so it has to come in through the sync on
        // connecting rather than as a push.
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        amy.say(me, "在吗");

        MainActivity main = launchAs(me);
        ListView list = messageTab(main);
        // Position 0 of the conversation list is not a conversation: with one conversation the
        // count is 2 and the conversation sits at position 1. The trailing number of a row is its
        // unread count.
        AppDriver.waitUntil("the offline message", () -> list.getCount() == 2);
        assertEquals("[Amy, 在吗, 1]", rowTexts(list, 1));

        // the tab's title follows the connection: lost, then connecting, fetching and done after a tap on it
        TextView title = main.findViewById(R.id.tvNavTitle);
        // Drops the app's session, so the next message reaches the server while the app is
        // offline.
        FayeIM.stop();
        AppDriver.waitUntil("the lost connection", () -> "聊天(未连接)".equals(title.getText().toString()));
        // Without the pause both messages could carry the same second, and the list's order and
        // latest text would not be certain.
        Thread.sleep(1100); // the server's times are whole seconds
        amy.say(me, "还在吗");
        List<String> titles = new ArrayList<>();
        // The watcher is added only after the lost-connection title, so it records just the titles
        // that follow the tap.
        title.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { titles.add(s.toString()); }
        });
        title.performClick();
        AppDriver.waitUntil("the synced message", () -> rowTexts(list, 1).equals("[Amy, 还在吗, 2]"));
        AppDriver.waitUntil("the connection", () -> FayeIM.isConnected() && "聊天".equals(title.getText().toString()));
        // Two rounds of titles: connecting, then connected, then fetching the missed messages,
        // then connected again once they are in.
        assertEquals("[连接中..., 聊天, 收取中..., 聊天]", titles.toString());
    }

    @Test
    public void receivedMessageIsListedAckedAndNotified() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        MainActivity main = launchAs(me);
        ListView list = messageTab(main);

        String mid = amy.say(me, "晚上好");
        AppDriver.waitUntil("the message in the list", () -> rowTexts(list, 1).equals("[Amy, 晚上好, 1]"));
        // The receipt is a State-type message on Amy's channel whose content names the received
        // mid as last_mid, with state Recv.
        AppDriver.waitUntil("the receipt", () -> amy.heard(ChatKit.MessageType.State.rawValue(), mid, ChatMessage.State.Recv.rawValue()));
        assertEquals(ChatMessage.State.Recv.rawValue(), amy.stateOf(me, mid));
        // While MainActivity is resumed, an incoming message only updates the list and posts no
        // notification.
        assertTrue(notifications().isEmpty());

        // another screen covers the main one: the next message is notified
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Same reason as above: a second message in the same second could tie with the first.
        Thread.sleep(1100); // the server's times are whole seconds
        amy.say(me, "睡了吗");
        AppDriver.waitUntil("the notification", () -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("Amy", n.extras.getString(Notification.EXTRA_TITLE));
        // The text leads with the unread count of the conversation, two after both messages.
        assertEquals("[2条]Amy: 睡了吗", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void openedChatShowsTheMessagesAndMarksThemRead() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        String first = amy.say(me, "第一条");
        Thread.sleep(1100); // the server's times are whole seconds
        String second = amy.say(me, "第二条");
        MainActivity main = launchAs(me);
        ListView list = messageTab(main);
        AppDriver.waitUntil("the conversation", () -> rowTexts(list, 1).equals("[Amy, 第二条, 2]"));

        // Opening the chat shows both messages and reports them read. The reads are checked on the
        // server, and the unread count of 2 leaves the row.
        ChatActivity chat = openChat(list, 1);
        assertTrue(AppDriver.screen(chat).startsWith("ChatActivity: [Amy, "));
        assertTrue(row(chat, "第一条") != null && row(chat, "第二条") != null);
        AppDriver.waitUntil("the read marks", () -> amy.stateOf(me, first) == ChatMessage.State.Read.rawValue() && amy.stateOf(me, second) == ChatMessage.State.Read.rawValue());
        assertFalse(rowTexts(list, 1).endsWith(", 2]"));
    }

    @Test
    public void sayHiFromAProfileOpensTheChat() throws Exception {
        Account me = newAccount("me");
        withMobile(me);
        Account amy = newAccount("Amy");
        MainActivity main = launchAs(me);
        ListView list = messageTab(main);

        // Saying hi from a profile makes a conversation even though no message exists yet. The
        // conversation list gains its row without a reload.
        ProfileActivity profile = AppDriver.openProfile(amy);
        profile.findViewById(R.id.tv_chat_btn).performClick();
        ChatActivity chat = AppDriver.next(ChatActivity.class);
        assertEquals("Amy", AppDriver.text(chat, R.id.tvNavTitle));
        AppDriver.waitUntil("the new conversation", () -> list.getCount() == 2);
        // The row holds a time, which is stripped. Its text is the placeholder shown for a
        // conversation with no messages.
        assertEquals("[Amy, 暂无消息]", rowTexts(list, 1).replaceAll(", \\d\\d:\\d\\d", ""));
    }

    @Test
    public void olderMessagesPageInFromRealmThenFromTheServer() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        // three messages my other phone already fetched: only the server's history has them
        for (int i = 1; i <= 3; i++) amy.say(me, "旧" + i);
        // Syncing with my IM token makes the server count these three as delivered. The app's sync
        // at launch then skips them, and only the conversation's history on the server still has
        // them.
        api("GET", "/v2/message/sync", imToken(me), null);
        for (int i = 1; i <= 22; i++) amy.say(me, "新" + i);
        MainActivity main = launchAs(me);
        ListView conversations = messageTab(main);
        AppDriver.waitUntil("the 22 new messages", () -> rowTexts(conversations, 1).endsWith(", 22]"));

        ChatActivity chat = openChat(conversations, 1);
        ListView list = chat.findViewById(R.id.content_view);
        // The chat opens with a first page of 20 rows out of the 22 new messages.
        assertEquals(20, list.getCount());
        pullDown(chat);
        // The first pull reads the rest from Realm without asking the server.
        AppDriver.waitUntil("the local page", () -> list.getCount() == 23);
        pullDown(chat);
        // Realm has nothing older, so the second pull pages in the three old messages from the
        // server: 23 + 3 = 26.
        AppDriver.waitUntil("the server's page", () -> list.getCount() == 26);
        list.setSelection(0);
        AppDriver.idle();
        // Scrolled to the top, the first three rows hold the three old messages. The sorted set
        // makes the check ignore their order and any other texts in those rows.
        Set<String> top = new TreeSet<>();
        for (int i = 0; i < 3; i++) top.addAll(AppDriver.texts(list.getChildAt(i)));
        assertEquals("[旧1, 旧2, 旧3]", top.toString());
    }

    @Test
    public void sentTextReachesTheReceiver() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        ChatActivity chat = chatWith(me, amy);

        send(chat, "你好呀");
        AppDriver.waitUntil("the receiver to get it", () -> amy.heardMid("你好呀") != null);
        // the server's mid marks the stored message sent
        Realm realm = Realm.getDefaultInstance();
        // The stored message is matched by its text. Its messageID must be the mid the server gave
        // and Amy received, and its state must be Successed.
        Message sent = realm.where(Message.class).equalTo("textContent", "你好呀").findFirst();
        assertEquals(amy.heardMid("你好呀"), sent.realmGet$messageID());
        assertEquals(Message.MessageSendState.Successed.rawValue(), sent.realmGet$sendState());
        realm.close();
        // An invisible img_state means no failure marker on the sent row.
        assertEquals(View.INVISIBLE, row(chat, "你好呀").findViewById(R.id.img_state).getVisibility());

        // the same text a sixth time within two hours is reported as spam
        for (int i = 1; i <= 5; i++) send(chat, "周末一起爬山吧");
        // Five sends of the same text make no report.
        assertTrue(serverRecords("anti_report", me).isEmpty());
        send(chat, "周末一起爬山吧");
        AppDriver.waitUntil("the spam report", () -> serverRecords("anti_report", me).size() == 1);
        assertEquals("周末一起爬山吧", serverRecords("anti_report", me).get(0).getString("text"));
    }

    @Test
    public void failedMessageIsMarkedAndResent() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        ChatActivity chat = chatWith(me, amy);

        FayeIM.stop();
        // The send below then happens with no session, so it fails and keeps a marker.
        AppDriver.waitUntil("the connection to drop", () -> !FayeIM.isConnected());
        send(chat, "还在吗");
        AppDriver.waitUntil("the failed marker", () -> row(chat, "还在吗").findViewById(R.id.img_state).getVisibility() == View.VISIBLE);

        // the network comes back
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.waitUntil("the connection", FayeIM::isConnected);
        // A tap on the failure marker opens the dialog with delete and send. The positive button
        // (发送) sends the stored message again.
        row(chat, "还在吗").findViewById(R.id.img_state).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("dialog: [重新发送?, 删除, 发送]", AppDriver.dialog(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        AppDriver.waitUntil("the resent message", () -> amy.heardMid("还在吗") != null);
        AppDriver.waitUntil("the marker to go", () -> row(chat, "还在吗").findViewById(R.id.img_state).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void chatSettingsPinBlockAndUnblock() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        Peer bob = new Peer(newAccount("Bob"));
        amy.say(me, "我是Amy");
        // The pause gives Bob's message the later time, so Bob's conversation comes first and
        // Amy's is at position 2.
        Thread.sleep(1100);
        bob.say(me, "我是Bob");
        MainActivity main = launchAs(me);
        ListView list = messageTab(main);
        AppDriver.waitUntil("both conversations", () -> rowTexts(list, 2).startsWith("[Amy"));
        ChatActivity chat = openChat(list, 2);

        // pin: the conversation sorts first, on the server too
        SettingActivity settings = openSettings(chat);
        // press, not performClick alone, so the switch treats the change as the user's.
        press(settings.findViewById(R.id.switch_stick));
        AppDriver.waitUntil("Amy first", () -> rowTexts(list, 1).startsWith("[Amy"));
        AppDriver.waitUntil("the server's pin", () -> {
            // The first setting the server returns must be Amy's, with a stuck_at time set.
            JSONObject pinned = api("GET", "/v1/users/" + me.uid + "/conversations_settings", me.token, null)
                    .getJSONArray("results").optJSONObject(0);
            return pinned != null && pinned.getString("recipient_id").equals(amy.account.uid) && pinned.getLong("stuck_at") > 0;
        });

        // block left with Back: the switch goes back and nothing is sent
        SwitchCompat block = settings.findViewById(R.id.switch_block);
        press(block);
        // Backing out of the confirmation dialog must undo the switch and send no block.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppDriver.idle();
        assertFalse(block.isChecked());
        assertEquals(0, blockedBy(me).length());

        // block, confirmed in a dialog; reopened settings show it
        press(settings.findViewById(R.id.switch_block));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the block. Its success shows only as a toast, so the test
        // waits on that.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        AppDriver.waitUntil("the block", () -> "已拉黑".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(amy.account.uid, blockedBy(me).optJSONObject(0).getString("uid"));
        settings.finish();
        // A new SettingActivity reads the block state again, so its checked switch shows the state
        // was stored.
        settings = openSettings(chat);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switch_block)).isChecked());

        // unblock
        press(settings.findViewById(R.id.switch_block));
        // Unblocking asks for no confirmation: the press alone sends it.
        AppDriver.waitUntil("the unblock", () -> "已解除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, blockedBy(me).length());
        settings.finish();
        settings = openSettings(chat);
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_block)).isChecked());
    }

    @Test
    public void chatSettingsClearHistoryAndReport() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        amy.say(me, "我是Amy");
        MainActivity main = launchAs(me);
        ListView list = messageTab(main);
        AppDriver.waitUntil("the conversation", () -> list.getCount() == 2);
        ChatActivity chat = openChat(list, 1);

        SettingActivity settings = openSettings(chat);
        settings.findViewById(R.id.layout_clear_bar).performClick();
        AppDriver.waitUntil("the clearing", () -> "记录已清除".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the history closes the chat and removes the conversation from the list. The
        // server then returns no messages for it.
        assertTrue(chat.isFinishing());
        AppDriver.waitUntil("the conversation to go", () -> list.getCount() == 1);
        assertEquals(0, api("GET", "/v2/conversation/private/momo@" + amy.account.uid + "/messages", imToken(me), null)
                .getJSONArray("results").length());

        settings.findViewById(R.id.layout_report_bar).performClick();
        // The report dialog lists reasons, and the tap picks one by its text. The report is then
        // read from the server's records by target_id.
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "广告");
        AppDriver.waitUntil("the report", () -> "举报成功，感谢有你".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(amy.account.uid, serverRecords("report", me).get(0).getString("target_id"));
    }

    @Test
    public void deletedConversationLeavesTheListAndTheServer() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        amy.say(me, "我是Amy");
        MainActivity main = launchAs(me);
        ListView list = messageTab(main);
        AppDriver.waitUntil("the conversation", () -> list.getCount() == 2);

        // A long click on the conversation at position 1 opens a menu with two items. Item 0
        // deletes the chat.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[删除聊天, 取消]", java.util.Arrays.toString(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(0);
        AppDriver.idle();
        // The row leaves the list at once. The server's deletion may come later, so it is polled.
        assertEquals(1, list.getCount());
        AppDriver.waitUntil("the server's deletion", () -> api("GET", "/v2/conversations_last_messages", imToken(me), null)
                .getJSONArray("results").length() == 0);
    }

    // ---- driving the screens ------------------------------------------------------------------

    /**
     * switches to the Message tab and waits until the IM session is up: the start-up's requests
     * (the configs among them, which may start the session anew) have ended, and the session's
     * client is connected, subscribed to my channel on the server and synced
     */
    public static ListView messageTab(MainActivity main) {
        // Shows the Message tab before waiting, so its title and list are the ones observed.
        main.findViewById(R.id.tabItemMessage).performClick();
        AppDriver.idle();
        TextView title = main.findViewById(R.id.tvNavTitle);
        settle();
        // All three must hold together: a connected client alone may not yet be subscribed on the
        // server, and a message published in that gap would be lost.
        AppDriver.waitUntil("the IM connection", () -> FayeIM.isConnected() && subscribedOnServer()
                && "聊天".equals(title.getText().toString()));
        return main.findViewById(R.id.list_conversations);
    }

    /** the server holds the subscription of the app's current Faye client to its channel: what is published now reaches the app */
    private static boolean subscribedOnServer() throws Exception {
        IMCore im = IMCore.getInstance();
        // Reads the app's current Faye client from IMCore's private field. Each missing link along
        // the way (no client, no clientId, no server-side entry) makes the answer false instead of
        // throwing.
        Object client = getField(im, "fayeClient");
        Object clientId = client == null ? null : getField(client, "clientId");
        Object onServer = clientId == null ? null : ((Map<?, ?>) getField(getField(server(), "faye"), "clients")).get(clientId);
        // The channel is built from IMCore's imUid, so it is whatever id the app subscribed under.
        return onServer != null && ((Set<?>) getField(onServer, "channels")).contains("/v1/users/" + getField(im, "imUid") + "/messages");
    }

    public static ChatActivity openChat(ListView conversations, int position) {
        // The position doubles as the row id. The next started ChatActivity is then taken as the
        // opened chat.
        conversations.performItemClick(conversations.getChildAt(position), position, position);
        return AppDriver.next(ChatActivity.class);
    }

    /** the peer says hi; I open the chat from the Message tab */
    static ChatActivity chatWith(Account me, Peer peer) throws Exception {
        peer.say(me, "hi");
        ListView conversations = messageTab(launchAs(me));
        // A count of 2 means the peer's conversation is at position 1 (position 0 is not a
        // conversation).
        AppDriver.waitUntil("the conversation", () -> conversations.getCount() == 2);
        return openChat(conversations, 1);
    }

    /** types the text and taps 发送 */
    private static void send(ChatActivity chat, String text) {
        AppDriver.type(chat, R.id.etInput, text);
        TextView send = chat.findViewById(R.id.tvSend);
        // The send button shows 发送 only once the input holds text, so this also confirms the
        // typing reached the input.
        assertEquals("发送", send.getText().toString());
        send.performClick();
        // Waits for the row of the text, not for delivery. Callers that need delivery wait on the
        // Peer.
        AppDriver.waitUntil("the row of the message", () -> row(chat, text) != null);
    }

    private static SettingActivity openSettings(ChatActivity chat) {
        chat.findViewById(R.id.ivNavRight).performClick();
        return AppDriver.next(SettingActivity.class);
    }

    /** a tap of the user's finger, which the switches tell from changes made in code */
    static void press(View view) {
        // Pressed state is set only around the click. The switch's handler sees a pressed view
        // during the change, and the view is released right after.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        AppDriver.idle();
    }

    /** what the server recorded of the kind from the user (it has no API to read them back) */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> serverRecords(String kind, Account from) throws Exception {
        Object u = getField(server(), "users");
        List<JSONObject> found = new ArrayList<>();
        // The records list is read under the server object's lock, so the walk does not overlap
        // changes the server makes under the same lock.
        synchronized (server()) {
            for (JSONObject r : (List<JSONObject>) getField(u, "records")) {
                // A record counts only when both its kind and its user_id match. Records of other
                // users are skipped.
                if (kind.equals(r.optString("kind")) && from.uid.equals(r.optString("user_id"))) found.add(r);
            }
        }
        return found;
    }

    private static JSONArray blockedBy(Account a) throws Exception {
        return api("GET", "/v1/users/" + a.uid + "/blocked_users", a.token, null).getJSONArray("results");
    }

    /** the shown chat row holding the text, or null */
    static View row(ChatActivity chat, String text) {
        ListView list = chat.findViewById(R.id.content_view);
        // Only shown children are searched, so a row scrolled off screen is not found and the
        // answer is null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows that are laid out but hidden are skipped, so a hidden copy of a text does not
            // count.
            if (AppDriver.texts(row).contains(text) && row.getVisibility() == View.VISIBLE) return row;
        }
        return null;
    }

    /** a pull-down on the chat list, as SwipeRefreshLayout reports it */
    private static void pullDown(ChatActivity chat) {
        SwipeRefreshLayout refresh = chat.findViewById(R.id.refresh_view);
        // setRefreshing alone does not call the listener, so the private mListener is called by
        // hand as a user's pull would.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
    }

    public static String rowTexts(ListView list, int position) {
        // getChildAt counts shown children, so the list position is shifted by the first visible
        // one. A row off screen yields "[]".
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Strips times such as ", 21:05" so rows compare without them.
        return row == null ? "[]" : AppDriver.texts(row).toString().replaceAll(", \\d\\d:\\d\\d", "");
    }

    public static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    public static String imToken(Account a) {
        // The IM token joins the prefixed uid and the account's token. The same form serves the
        // app's IM API calls and the Peer's Faye handshake.
        return "momo@" + a.uid + "__*" + a.token;
    }

    /** the other side of a chat: a Faye session of its own, as the other user's phone holds */
    public static class Peer {
        /**
         * The Peer's state: the account it acts as, its own Faye client, and every "message"
         * object pushed to its channel. The list is synchronized because the client's thread adds
         * to it while tests read it.
         */
        final Account account;
        final FayeClient client;
        final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
        volatile boolean connected;

        public Peer(Account account) throws Exception {
            this.account = account;
            // The Faye address comes from the server's configs, as the app gets it.
            String fayeUrl = api("GET", "/v1/configs", null, null).getJSONObject("fayeim").getString("im_base_url");
            MetaMessage meta = new MetaMessage();
            meta.setAllExt(new JSONObject().put("version", "v1")
                    .put("access_token", imToken(account)).toString());
            client = new FayeClient(fayeUrl, meta);
            client.setListener(new FayeClientListener() {
                @Override public void onConnectStart() { }
                @Override public void onConnectedServer(FayeClient c) { connected = true; }
                @Override public void onDisconnectedServer(FayeClient c) { connected = false; }
                @Override public void onReceivedMessage(FayeClient c, String message) {
                    try {
                        // Keeps only the inner "message" object. A push that is not of that shape
                        // throws on the client's thread.
                        received.add(new JSONObject(message).getJSONObject("message"));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            // Subscribes before connecting, so the subscription goes out with the connection.
            client.subscribeChannel("/v1/users/momo@" + account.uid + "/messages");
            client.connectServer();
            // The constructor returns only when connected, so say and publish right after it have
            // a live session.
            AppDriver.waitUntil("the peer's Faye session", () -> connected);
        }

        /** a message of the kind (1 message, 3 state) reached this side, about the mid, in the state */
        boolean heard(int messageType, String mid, int state) {
            synchronized (received) {
                for (JSONObject m : received) {
                    JSONObject c = m.optJSONObject("content");
                    // Matches on three things: message type, the mid the message refers to
                    // (last_mid), and the state.
                    if (m.optInt("message_type") == messageType && c != null && mid.equals(c.optString("last_mid"))
                            && c.optInt("state") == state) return true;
                }
            }
            return false;
        }

        /** the content of the last message of the media type (text, image, audio, gift) that reached this side, or null */
        JSONObject heardContent(String mediaType) {
            JSONObject found = null;
            synchronized (received) {
                for (JSONObject m : received) {
                    JSONObject c = m.optJSONObject("content");
                    // Later matches overwrite earlier ones, so the last message of that media type
                    // wins.
                    if (m.optInt("message_type") == 1 && c != null && mediaType.equals(c.optString("media_type"))) found = c;
                }
            }
            return found;
        }

        /** the mid of the text message that reached this side, or null */
        String heardMid(String text) {
            synchronized (received) {
                for (JSONObject m : received) {
                    // The first match wins, so when a text was received twice the earliest mid is
                    // returned.
                    if (m.optInt("message_type") == 1 && text.equals(m.optJSONObject("content").optString("text_content"))) {
                        return m.optString("mid");
                    }
                }
            }
            return null;
        }

        /** the server's state of a message this side sent to the user (2 sent, 3 received, 4 read) */
        int stateOf(Account to, String mid) throws Exception {
            // Reads the conversation from the Peer's side with its own token. It answers -1 when
            // the mid is not in that page of results.
            JSONArray results = api("GET", "/v2/conversation/private/momo@" + to.uid + "/messages", imToken(account), null)
                    .getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                if (results.getJSONObject(i).getString("mid").equals(mid)) return results.getJSONObject(i).getInt("state");
            }
            return -1;
        }

        /** publishes a text message to the user as the app does; answers its mid */
        public String say(Account to, String text) throws Exception {
            return publish(to, new JSONObject().put("text_content", text).put("media_type", "text"));
        }

        String publish(Account to, JSONObject content) throws Exception {
            // The envelope the server expects on /chat/messages: a type-1 private message to the
            // user's prefixed id, with the given content.
            JSONObject data = new JSONObject().put("api_version", "v1").put("type", 1).put("message", new JSONObject()
                    .put("message_type", 1).put("recv_id", "momo@" + to.uid).put("content", content).put("type", 1));
            // The slot starts null. The success callback fills it with the server's mid, and
            // failure or an unreadable reply fills it with an empty value, which the assert below
            // rejects.
            final String[] mid = new String[1];
            client.publish("/chat/messages", data.toString(), new JSONObject().put("version", "v1").toString(),
                    new FayeClient.RequestCallback() {
                        @Override public void onSuccess(String ext) {
                            try {
                                mid[0] = new JSONObject(ext).getJSONObject("message").getString("mid");
                            } catch (Exception e) {
                                mid[0] = "";
                            }
                        }
                        @Override public void onFailure() { mid[0] = ""; }
                    });
            AppDriver.waitUntil("the publish", () -> mid[0] != null);
            assertTrue("publish refused", !mid[0].isEmpty());
            return mid[0];
        }
    }
}
