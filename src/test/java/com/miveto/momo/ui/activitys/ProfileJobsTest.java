/*
 * Exercises profile screens against the server: another user's profile with like, report and
 * say-hi, the hourly limit on starting new chats, the user's own profile, and contacts with the
 * user search. Accounts, photos, feeds, likes and control values are set up through the API first.
 * hereAt places the device beside the other users before the app is launched as "me", and the
 * tests then assert through AppDriver what each screen shows and which activity opens next.
 */
package com.miveto.momo.ui.activitys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.FragmentMessage;
import com.miveto.momo.ui.FragmentMore;
import com.miveto.momo.ui.FragmentPeople;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.more.setting.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles (another user's and my own) and contacts with the user search. */
public class ProfileJobsTest extends AppTestCase {

    @Test
    public void anotherUsersProfileLikeReportAndSayHi() throws Exception {
        Account me = newAccount("me");
        // withMobile gives "me" a mobile number before the profile actions are tried.
        withMobile(me);
        // She is placed at 35.01, 105 and the device at 35, 105, so she appears on the nearby tab.
        Account she = woman("she", 35.01, 105);
        api("PATCH", "/v1/user", she.token, new JSONObject().put("intro", "喜欢爬山"));
        // The photo is uploaded as an attachment first, then published as a public photo that
        // points to it; the profile should show exactly one photo.
        String attachment = uploadJpeg(she, "/v1/attachments", "photo").getString("id");
        api("POST", "/v1/photos", she.token, new JSONObject().put("attachment_id", attachment).put("is_private", "0"));
        postFeed(she, "今天去爬山了");
        hereAt(35, 105);
        MainActivity main = launchAs(me);
        View people = AppDriver.openTab(main, R.id.tabItemNearby, FragmentPeople.class);
        AppDriver.waitUntil("she nearby", () -> AppDriver.shows(people, "she"));
        AppDriver.tap(people, "she");

        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("her profile", () -> AppDriver.shows(profile, "she") && AppDriver.shows(profile, "喜欢爬山")
                && AppDriver.shows(profile, "今天去爬山了") && ((LinearLayout) profile.findViewById(R.id.layout_photos_container)).getChildCount() == 1);

        // The button toggles: its label switches between "已有好感" and "有好感", and likedUsers checks
        // the server's list after each click.
        TextView like = profile.findViewById(R.id.tv_cared_btn);
        like.performClick();
        AppDriver.waitUntil("liked", () -> "已有好感".equals(like.getText().toString()));
        assertTrue(likedUsers(me).contains(she.uid));
        like.performClick();
        AppDriver.waitUntil("unliked", () -> "有好感".equals(like.getText().toString()));
        assertFalse(likedUsers(me).contains(she.uid));

        profile.findViewById(R.id.ivNavRight).performClick();
        // Lets the title bar's menu dialog appear before "举报" is tapped.
        AppDriver.idle();
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报");
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "广告"); // the reason
        AppDriver.waitUntil("the report sent", () -> "举报成功，感谢有你".equals(ShadowToast.getTextOfLatestToast()));

        profile.findViewById(R.id.tv_chat_btn).performClick(); // say hi
        ChatActivity chat = AppDriver.next(ChatActivity.class);
        AppDriver.waitUntil("the chat with her", () -> AppDriver.shows(chat, "she"));
    }

    @Test
    public void sayHiKeepsTheHourlyLimitOfNewChats() throws Exception {
        Account me = newAccount("me");
        withMobile(me);
        Account amy = newAccount("amy"), bea = newAccount("bea");
        hereAt(35, 105);
        launchAs(me);
        // The limit is set after launch to one new chat per hour, so the first say-hi uses it up.
        setControl("chat_limit_hour", 1);
        ProfileActivity first = AppDriver.openProfile(amy);
        first.findViewById(R.id.tv_chat_btn).performClick();
        // The first chat is closed so that the next started activity can be checked on its own.
        AppDriver.next(ChatActivity.class).finish();

        ProfileActivity second = AppDriver.openProfile(bea);
        second.findViewById(R.id.tv_chat_btn).performClick();
        AppDriver.idle();
        // A second new chat within the hour shows the "try again in 1 hour" dialog, and no
        // activity is started.
        assertTrue(AppDriver.dialog(ShadowDialog.getLatestDialog()).contains("操作太频繁, 请1小时后再试"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        first.findViewById(R.id.tv_chat_btn).performClick(); // someone already chatted with
        AppDriver.next(ChatActivity.class);
    }

    @Test
    public void myOwnProfileFromTheMineTab() throws Exception {
        Account me = newAccount("me");
        api("PATCH", "/v1/user", me.token, new JSONObject().put("intro", "这是我"));
        postFeed(me, "我的第一条动态");
        hereAt(35, 105);
        MainActivity main = launchAs(me);
        AppDriver.openTab(main, R.id.tabItemMore, FragmentMore.class).findViewById(R.id.layout_user_bar).performClick();
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("my profile", () -> AppDriver.shows(profile, "me") && AppDriver.shows(profile, "这是我")
                && AppDriver.shows(profile, "我的第一条动态"));
        assertEquals(View.GONE, profile.findViewById(R.id.layout_bottom_actions).getVisibility()); // no like or say hi
        profile.findViewById(R.id.layout_bottom_edit).performClick();
        AppDriver.next(UserInfoActivity.class);
    }

    @Test
    public void contactsShowFriendsAndTheSearchFindsUsers() throws Exception {
        Account me = newAccount("me");
        Account pal = newAccount("pal");
        // Likes in both directions make pal a friend, who is listed in contacts.
        like(me, pal);
        like(pal, me);
        // A random suffix keeps the searched name unique to this run, and the new user is no
        // friend, so contacts must not list them.
        String name = "zed" + new Random().nextInt(100000);
        Account zed = newAccount(name);
        hereAt(35, 105);
        MainActivity main = launchAs(me);
        AppDriver.openTab(main, R.id.tabItemMessage, FragmentMessage.class).findViewById(R.id.ivNavRight).performClick();
        ContactsActivity contacts = AppDriver.next(ContactsActivity.class);
        AppDriver.waitUntil("my friend", () -> AppDriver.shows(contacts, "pal"));
        assertFalse(AppDriver.shows(contacts, name));
        AppDriver.tap(contacts.getWindow().getDecorView(), "pal");
        // Tapping a contact opens ProfileActivity with the user's uid in the key_user_id extra.
        assertEquals(pal.uid, AppDriver.next(ProfileActivity.class).getIntent().getStringExtra("key_user_id"));

        contacts.findViewById(R.id.tvNavRight).performClick(); // 添加好友
        AddFriendActivity search = AppDriver.next(AddFriendActivity.class);
        // Searching by a prefix of the name must still find the user.
        AppDriver.type(search, R.id.edt_input, name.substring(0, 6));
        AppDriver.waitUntil("the user found", () -> AppDriver.shows(search, name));
        AppDriver.tap(search.getWindow().getDecorView(), name);
        assertEquals(zed.uid, AppDriver.next(ProfileActivity.class).getIntent().getStringExtra("key_user_id"));
    }
}
