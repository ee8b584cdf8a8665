/*
 * Checks the notices flow against the server: listing, marking read, copying and clearing notices,
 * tapping posted notifications, and the pushes the app's RemoteMessageHandler acts on. The tests
 * build accounts and likes through the API, then launch the app as one user and observe the
 * conversation list, notifications and screens. ChatJobsTest supplies the row, notification and
 * IM-token helpers, and Peer sends chat messages as another user. push wraps a JSON string as a
 * UMessage, and tap replays a notification's content intent into NotificationControllerActivity,
 * which decides where the tap leads.
 */
package com.miveto.momo.ui.activitys;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.receivers.RemoteMessageHandler;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.FragmentMore;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.chat.ChatJobsTest;
import com.miveto.momo.ui.chat.ChatJobsTest.Peer;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notices (the server's like, gift, comment and match notices), notification taps and the
 * pushes the Umeng stand-in would deliver.
 */
public class NoticeJobsTest extends AppTestCase {

    @Test
    public void noticesAreListedMarkedReadCopiedAndCleared() throws Exception {
        Account me = newAccount("me");
        Account amy = newAccount("Amy :("); // a name that is no regular expression
        // Liking one way gives a "喜欢了你" notice, and liking back afterwards adds a match notice, so
        // the list will hold two notices.
        like(amy, me);
        Thread.sleep(1100); // the server's times are whole seconds
        like(me, amy); // liked back elsewhere: a match
        MainActivity main = launchAs(me);
        ListView conversations = ChatJobsTest.messageTab(main);
        // Row 1 of the message tab is the notices conversation; its text ends with the newest
        // notice and an unread count of 2.
        AppDriver.waitUntil("the notices' conversation", () -> ChatJobsTest.rowTexts(conversations, 1).endsWith("Amy :( 和你互相喜欢，配对成功, 2]"));

        conversations.performItemClick(conversations.getChildAt(1), 1, 1);
        NoticeListActivity notices = AppDriver.next(NoticeListActivity.class);
        ListView list = notices.findViewById(R.id.listView);
        // Newest first: the match notice is at position 0 and the like notice at 1.
        assertEquals(2, list.getCount());
        assertTrue(AppDriver.texts(list.getChildAt(0)).toString().contains("Amy :( 和你互相喜欢，配对成功"));
        assertTrue(AppDriver.texts(list.getChildAt(1)).toString().contains("Amy :( 喜欢了你"));
        // Opening the list marks the notices read on the server; the unread query coming back
        // empty proves this.
        AppDriver.waitUntil("the server's read marks", () -> api("GET", "/v1/notices?type=unread", me.token, null)
                .getJSONArray("results").length() == 0);
        // After the read marks, the conversation row loses its ", 2]" unread count.
        AppDriver.waitUntil("the badge to go", () -> !ChatJobsTest.rowTexts(conversations, 1).endsWith(", 2]"));

        // copy
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The long press opens a list dialog whose first item copies the notice text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[复制, 取消]", Arrays.toString(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) notices.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Amy :( 和你互相喜欢，配对成功", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // clear
        notices.findViewById(R.id.ivNavRight).performClick();
        // The title bar button asks for confirmation; tapping "清空" empties the list, which the
        // test polls for because clearing is asynchronous.
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清空");
        AppDriver.waitUntil("the empty list", () -> list.getCount() == 0);
    }

    @Test
    public void notificationTapsOpenTheChatOrTheNoticesAlsoAfterARestart() throws Exception {
        Account me = newAccount("me");
        Account amyAccount = newAccount("Amy");
        Peer amy = new Peer(amyAccount);
        MainActivity main = launchAs(me);
        ChatJobsTest.messageTab(main);
        // the user is on another screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);

        // Because the main screen is paused, the incoming chat message is shown as a system
        // notification.
        amy.say(me, "看消息");
        AppDriver.waitUntil("the chat notification", () -> notification("看消息") != null);
        like(amyAccount, me);
        // A custom push of type notice makes the app fetch the new like and post it as a
        // notification.
        new RemoteMessageHandler().dealWithCustomMessage(main, push("{\"type\":\"notice\"}"));
        AppDriver.waitUntil("the notice notification", () -> notification("喜欢了你") != null);

        // Both taps go through NotificationControllerActivity, which picks the notices list or the
        // chat from the notification.
        tap(notification("喜欢了你"));
        NoticeListActivity notices = AppDriver.next(NoticeListActivity.class);
        assertTrue(AppDriver.screen(notices).contains("Amy 喜欢了你"));

        // The same Notification is kept so that it can be tapped again after the application is
        // reset.
        Notification chatNotification = notification("看消息");
        tap(chatNotification);
        ChatActivity chat = AppDriver.next(ChatActivity.class);
        assertTrue(AppDriver.screen(chat), AppDriver.screen(chat).startsWith("ChatActivity: [Amy, ") && AppDriver.screen(chat).contains("看消息"));

        // the process was ended; the tap starts the app through its splash
        MyApplication.getApplication().reset();
        // After the reset, the same tap has to start the app again: splash, main screen, the
        // controller, then the chat, in that order.
        tap(chatNotification);
        AppDriver.next(SplashActivity.class);
        AppDriver.next(MainActivity.class);
        AppDriver.next(NotificationControllerActivity.class);
        chat = AppDriver.next(ChatActivity.class);
        assertTrue(AppDriver.screen(chat).contains("看消息"));
    }

    @Test
    public void pushesSyncMessagesNoticesAndTheProfile() throws Exception {
        Account me = newAccount("me");
        Account amyAccount = newAccount("Amy");
        Peer amy = new Peer(amyAccount);
        MainActivity main = launchAs(me);
        ListView conversations = ChatJobsTest.messageTab(main);
        RemoteMessageHandler handler = new RemoteMessageHandler();
        // in the background the IM session is stopped; pushes bring what happens meanwhile
        com.miveto.momo.fayeim.FayeIM.stop();

        // With Faye stopped, the message reaches the client only when a push makes it sync.
        amy.say(me, "推送的消息");
        handler.dealWithNotificationMessage(main, push("{\"type\":\"message\"}"));
        // The notification push triggers a sync, and the row shows the message with an unread
        // count of 1.
        AppDriver.waitUntil("the synced message", () -> ChatJobsTest.rowTexts(conversations, 1).equals("[Amy, 推送的消息, 1]"));

        // Waits more than a second so the next message gets a later whole-second time than the
        // first.
        Thread.sleep(1100);
        String mid = amy.say(me, "数据推送");
        JSONObject message = null;
        // Finds the just-sent message in the conversation's history by its mid, so it can be put
        // inside a data push.
        for (Object o : iterable(api("GET", "/v2/conversation/private/momo@" + amyAccount.uid + "/messages",
                ChatJobsTest.imToken(me), null).getJSONArray("results"))) {
            if (((JSONObject) o).getString("mid").equals(mid)) message = (JSONObject) o;
        }
        // A data push carries the message itself; the row updates to it with an unread count of 2
        // and no fetch from the server.
        handler.dealWithCustomMessage(main, push(new JSONObject().put("type", "data")
                .put("data", new JSONObject().put("type", "message").put("data", message)).toString()));
        AppDriver.waitUntil("the pushed message", () -> ChatJobsTest.rowTexts(conversations, 1).equals("[Amy, 数据推送, 2]"));

        like(amyAccount, me);
        handler.dealWithCustomMessage(main, push("{\"type\":\"notice\"}"));
        // The notice push adds the notices conversation as a third row.
        AppDriver.waitUntil("the notices' conversation", () -> conversations.getCount() == 3);

        TextView name = AppDriver.openTab(main, R.id.tabItemMore, FragmentMore.class).findViewById(R.id.tv_name);
        assertEquals("me", name.getText().toString());
        api("PATCH", "/v1/user", me.token, new JSONObject().put("nickname", "改过的名字")); // changed on another phone
        // A sync_user push makes the app reload the profile, so the Mine tab shows the nickname
        // changed on the server.
        handler.dealWithCustomMessage(main, push("{\"type\":\"sync_user\"}"));
        AppDriver.waitUntil("the synced nickname", () -> name.getText().toString().equals("改过的名字"));

        // a push through a phone maker's channel: its click opens OSNotifyClickActivity, which goes on to the splash
        Intent vendorClick = new Intent(main, OSNotifyClickActivity.class).putExtra("body", new JSONObject()
                .put("body", new JSONObject().put("custom", new JSONObject().put("type", "notice"))).toString());
        // The vendor intent nests the push as body.body.custom with type notice; building the
        // activity must lead on to the splash screen.
        Robolectric.buildActivity(OSNotifyClickActivity.class, vendorClick).setup();
        AppDriver.next(SplashActivity.class);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** a push as the Umeng SDK hands it to the app's handler */
    private static UMessage push(String custom) {
        // custom holds the push payload as a JSON string; extra is left empty so that the handler
        // has a map to read.
        UMessage m = new UMessage();
        m.custom = custom;
        m.extra = new HashMap<>();
        return m;
    }

    /** the posted notification whose text ends with the text, or null */
    private static Notification notification(String text) {
        // Returns the first posted notification whose text ends with the given text, as listed by
        // ChatJobsTest.notifications.
        for (Notification n : ChatJobsTest.notifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (t != null && t.toString().endsWith(text)) return n;
        }
        return null;
    }

    private static void tap(Notification n) {
        // what the app started before (e.g. the system's permission prompts) is behind us
        AppDriver.forgetStartedActivities();
        // The PendingIntent's saved intent must name NotificationControllerActivity, and it is
        // started directly with that intent, as a tap would deliver it.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationControllerActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(NotificationControllerActivity.class, intent).setup();
    }

    /**
     * Copies the array's elements in order into a list, so that callers can loop over it with
     * for-each.
     */
    private static List<Object> iterable(org.json.JSONArray a) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.get(i));
        return list;
    }
}
