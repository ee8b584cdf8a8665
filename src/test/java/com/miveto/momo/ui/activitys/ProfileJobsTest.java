package com.miveto.momo.ui.activitys;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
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
        bindMobile(me);
        Account she = newAccount("she");
        api("PATCH", "/v1/user", she.token, new JSONObject().put("gender", 2).put("intro", "喜欢爬山").put("latitude", 35.01).put("longitude", 105));
        String attachment = upload(she);
        api("POST", "/v1/photos", she.token, new JSONObject().put("attachment_id", attachment).put("is_private", "0"));
        api("POST", "/v1/feeds", she.token, new JSONObject().put("kind", "text").put("body", "今天去爬山了"));
        hereAt(35, 105);
        MainActivity main = launchAs(me);
        View people = tab(main, R.id.tabItemNearby, FragmentPeople.class);
        AppDriver.waitUntil("she nearby", () -> find(people, "she") != null);
        tapRow(people, "she");

        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("her profile", () -> shows(profile, "she") && shows(profile, "喜欢爬山")
                && shows(profile, "今天去爬山了") && ((LinearLayout) profile.findViewById(R.id.layout_photos_container)).getChildCount() == 1);

        TextView like = profile.findViewById(R.id.tv_cared_btn);
        like.performClick();
        AppDriver.waitUntil("liked", () -> "已有好感".equals(like.getText().toString()));
        assertTrue(liked(me).contains(she.uid));
        like.performClick();
        AppDriver.waitUntil("unliked", () -> "有好感".equals(like.getText().toString()));
        assertFalse(liked(me).contains(she.uid));

        profile.findViewById(R.id.ivNavRight).performClick();
        AppDriver.idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "广告"); // the reason
        AppDriver.waitUntil("the report sent", () -> "举报成功，感谢有你".equals(ShadowToast.getTextOfLatestToast()));

        profile.findViewById(R.id.tv_chat_btn).performClick(); // say hi
        ChatActivity chat = AppDriver.next(ChatActivity.class);
        AppDriver.waitUntil("the chat with her", () -> shows(chat, "she"));
    }

    @Test
    public void sayHiKeepsTheHourlyLimitOfNewChats() throws Exception {
        Account me = newAccount("me");
        bindMobile(me);
        Account amy = newAccount("amy"), bea = newAccount("bea");
        hereAt(35, 105);
        launchAs(me);
        setControl("chat_limit_hour", 1);
        ProfileActivity first = profileFromAList(amy);
        first.findViewById(R.id.tv_chat_btn).performClick();
        AppDriver.next(ChatActivity.class).finish();

        ProfileActivity second = profileFromAList(bea);
        second.findViewById(R.id.tv_chat_btn).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.dialog(ShadowDialog.getLatestDialog()).contains("操作太频繁, 请1小时后再试"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        first.findViewById(R.id.tv_chat_btn).performClick(); // someone already chatted with
        AppDriver.next(ChatActivity.class);
    }

    @Test
    public void myOwnProfileFromTheMineTab() throws Exception {
        Account me = newAccount("me");
        api("PATCH", "/v1/user", me.token, new JSONObject().put("intro", "这是我"));
        api("POST", "/v1/feeds", me.token, new JSONObject().put("kind", "text").put("body", "我的第一条动态"));
        hereAt(35, 105);
        MainActivity main = launchAs(me);
        tab(main, R.id.tabItemMore, FragmentMore.class).findViewById(R.id.layout_user_bar).performClick();
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("my profile", () -> shows(profile, "me") && shows(profile, "这是我") && shows(profile, "我的第一条动态"));
        assertEquals(View.GONE, profile.findViewById(R.id.layout_bottom_actions).getVisibility()); // no like or say hi
        profile.findViewById(R.id.layout_bottom_edit).performClick();
        AppDriver.next(UserInfoActivity.class);
    }

    @Test
    public void contactsShowFriendsAndTheSearchFindsUsers() throws Exception {
        Account me = newAccount("me");
        Account pal = newAccount("pal");
        api("POST", "/v1/users/" + me.uid + "/liked_users", me.token, new JSONObject().put("with_uid", pal.uid));
        api("POST", "/v1/users/" + pal.uid + "/liked_users", pal.token, new JSONObject().put("with_uid", me.uid));
        String name = "zed" + new Random().nextInt(100000);
        Account zed = newAccount(name);
        hereAt(35, 105);
        MainActivity main = launchAs(me);
        tab(main, R.id.tabItemMessage, FragmentMessage.class).findViewById(R.id.ivNavRight).performClick();
        ContactsActivity contacts = AppDriver.next(ContactsActivity.class);
        AppDriver.waitUntil("my friend", () -> shows(contacts, "pal"));
        assertFalse(shows(contacts, name));
        tapRow(contacts.getWindow().getDecorView(), "pal");
        assertEquals(pal.uid, AppDriver.next(ProfileActivity.class).getIntent().getStringExtra("key_user_id"));

        contacts.findViewById(R.id.tvNavRight).performClick(); // 添加好友
        AddFriendActivity search = AppDriver.next(AddFriendActivity.class);
        ((EditText) search.findViewById(R.id.edt_input)).setText(name.substring(0, 6));
        AppDriver.waitUntil("the user found", () -> shows(search, name));
        tapRow(search.getWindow().getDecorView(), name);
        assertEquals(zed.uid, AppDriver.next(ProfileActivity.class).getIntent().getStringExtra("key_user_id"));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** a tab's view (tabs have views of the same ids) */
    private static View tab(MainActivity main, int tab, Class<?> type) {
        main.findViewById(tab).performClick();
        AppDriver.idle();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** a user's profile as every list opens it */
    private static ProfileActivity profileFromAList(Account a) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), a.uid)).setup().get();
        AppDriver.waitUntil("the profile", () -> shows(profile, a.nickname));
        return profile;
    }

    private static boolean shows(android.app.Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    private static String liked(Account a) throws Exception {
        return api("GET", "/v1/users/" + a.uid + "/liked_users", a.token, null).toString();
    }

    /** binds a mobile number on the server (the SMS code is checked by the SMS service); the app's start-up sync brings it in */
    private static void bindMobile(Account a) throws Exception {
        api("POST", "/v1/account/bind_mobile", a.token, new JSONObject().put("area_code", "86")
                .put("mobile", "139" + (10000000 + new Random().nextInt(89999999))).put("verify_code", "123456"));
    }

    /** uploads a JPEG as that user's client; answers the attachment id */
    private static String upload(Account a) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("module", "photo")
                .addFormDataPart("file", "photo.jpg", okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                .build();
        return new JSONObject(call(new okhttp3.Request.Builder().url(server().baseUrl() + "/v1/attachments").post(body), a)).getString("id");
    }

    /** PATCH /v1/user as that user's client (api(...) runs on HttpURLConnection, which has no PATCH) */
    private static String call(okhttp3.Request.Builder request, Account a) throws Exception {
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(request.header("Authorization", "Token " + a.token).build()).execute()) {
            assertEquals(200, r.code());
            return r.body().string();
        }
    }

    /** the platform's last known location, with the permission to read it */
    private static void hereAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** taps the view that shows the text, or the nearest clickable view around it */
    private static void clickText(View root, String text) {
        View v = find(root, text);
        assertTrue("nothing shows " + text, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppDriver.idle();
    }

    /** taps the list row that shows the text */
    private static void tapRow(View root, String text) {
        View row = find(root, text);
        assertTrue("nothing shows " + text, row != null);
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.idle();
    }

    /** the visible TextView that shows exactly the text */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
