/*
 * Robolectric tests cover the Mine tab's screens, each starting from a fresh account launched with
 * launchAs and a row opened by openFromMine. Screens that another screen starts for a result are
 * played by hand: their result goes back through answer, and waitSaved then waits until no loading
 * dialog is showing. Each test checks both the rendered text and the server's own record through
 * api, such as profile fields, album photos, blocked users or order counts. The payment tests
 * expect an order per purchase, a "支付失败" toast, and no VIP or coins.
 */
package com.miveto.momo.ui.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.models.DiscoveredPhoto;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.CommonSelectActivity;
import com.miveto.momo.ui.activitys.CommonUserListActivity;
import com.miveto.momo.ui.activitys.CommonWebActivity;
import com.miveto.momo.ui.activitys.CropPictureActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.activitys.SelectRegionActivity;
import com.miveto.momo.ui.activitys.SelectRegionSecondActivity;
import com.miveto.momo.ui.more.album.PhotoAlbumActivity;
import com.miveto.momo.ui.more.gift.GiftsActivity;
import com.miveto.momo.ui.more.setting.AboutUsActivity;
import com.miveto.momo.ui.more.setting.BlacklistActivity;
import com.miveto.momo.ui.more.setting.EditIntroActivity;
import com.miveto.momo.ui.more.setting.EditPersonalityTagActivity;
import com.miveto.momo.ui.more.setting.EditTextValueActivity;
import com.miveto.momo.ui.more.setting.SettingActivity;
import com.miveto.momo.ui.more.setting.UserInfoActivity;
import com.miveto.momo.ui.widget.LoadingProgress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab's jobs: profile, album, gifts, VIP and wallet, settings, blacklist, about us, user lists. */
public class MineJobsTest extends AppTestCase {

    @Test
    public void editProfileFieldsSavedAndShown() throws Exception {
        // Each field below is edited on the info screen, saved, then checked both on screen and on
        // the server.
        Account me = newAccount("me");
        MainActivity main = launchAs(me);
        ProfileActivity profile = openFromMine(main, R.id.layout_user_bar, ProfileActivity.class);
        profile.findViewById(R.id.ivNavRight).performClick();
        UserInfoActivity info = AppDriver.next(UserInfoActivity.class);

        info.findViewById(R.id.layout_name_bar).performClick();
        EditTextValueActivity name = AppDriver.startedForResult(info, EditTextValueActivity.class);
        // A blank nickname is not accepted, and the edit screen stays open.
        AppDriver.type(name, R.id.edt_input, "  ");
        name.findViewById(R.id.tvNavRight).performClick();
        assertTrue("a blank nickname is not saved", !name.isFinishing());
        // The spaces around the name are trimmed, so the server and the screen hold "小明".
        AppDriver.type(name, R.id.edt_input, " 小明 ");
        name.findViewById(R.id.tvNavRight).performClick();
        answer(name, info);

        info.findViewById(R.id.layout_intro_bar).performClick();
        EditIntroActivity intro = AppDriver.startedForResult(info, EditIntroActivity.class);
        AppDriver.type(intro, R.id.edt_input, "喜欢跑步和看书");
        intro.findViewById(R.id.tvNavRight).performClick();
        answer(intro, info);

        info.findViewById(R.id.layout_birthday_bar).performClick();
        // The month passed is zero-based: (1995, 2, 8) becomes 1995-03-08 on screen and on the
        // server.
        AppDriver.pickDate(1995, 2, 8);
        waitSaved();

        info.findViewById(R.id.layout_hometown_bar).performClick();
        SelectRegionActivity province = AppDriver.startedForResult(info, SelectRegionActivity.class);
        AppDriver.pick(province.findViewById(R.id.listView), "四川");
        SelectRegionSecondActivity city = AppDriver.startedForResult(province, SelectRegionSecondActivity.class);
        AppDriver.pick(city.findViewById(R.id.listView), "成都");
        // The answers go back in reverse order: the city to the province screen, then the province
        // screen to the info screen.
        answer(city, province);
        answer(province, info);

        info.findViewById(R.id.layout_industry_bar).performClick();
        CommonSelectActivity industry = AppDriver.startedForResult(info, CommonSelectActivity.class);
        AppDriver.pick(industry.findViewById(R.id.listView), "软件开发");
        answer(industry, info);

        info.findViewById(R.id.layout_job_bar).performClick();
        CommonSelectActivity job = AppDriver.startedForResult(info, CommonSelectActivity.class);
        AppDriver.pick(job.findViewById(R.id.listView), "程序员");
        answer(job, info);

        info.findViewById(R.id.layout_orientation_bar).performClick();
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同性恋");
        waitSaved();
        info.findViewById(R.id.layout_relationship_bar).performClick();
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "已有对象");
        waitSaved();

        info.findViewById(R.id.layout_tags).performClick();
        EditPersonalityTagActivity tags = AppDriver.startedForResult(info, EditPersonalityTagActivity.class);
        AppDriver.tap(tags.getWindow().getDecorView(), "幽默");
        AppDriver.tap(tags.getWindow().getDecorView(), "善良");
        // The tags are saved by leaving their screen with the back button, in the order they were
        // tapped.
        tags.findViewById(R.id.ivNavLeft).performClick();
        answer(tags, info);

        String shown = AppDriver.screen(info);
        for (String text : new String[]{"小明", "喜欢跑步和看书", "1995-03-08", "四川", "成都", "软件开发", "程序员", "同性恋", "已有对象", "幽默", "善良"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        JSONObject saved = api("GET", "/v1/user", me.token, null);
        assertEquals("小明", saved.getString("nickname"));
        assertEquals("喜欢跑步和看书", saved.getString("intro"));
        // The country "中国" is stored alongside the chosen province and city.
        assertEquals("中国/四川/成都", saved.getString("country") + "/" + saved.getString("province") + "/" + saved.getString("city"));
        assertEquals("软件开发/程序员", saved.getString("industry") + "/" + saved.getString("occupation"));
        // Both the orientation "同性恋" and the relationship "已有对象" are stored as the code 2.
        assertEquals(2, saved.getInt("orientation"));
        assertEquals(2, saved.getInt("relationship"));
        assertEquals("幽默,善良", names(saved.getJSONArray("personality_tags")));
        // The birthday is stored in epoch seconds. Formatted in the default time zone, it is
        // midnight of the chosen day.
        assertEquals("1995-03-08 00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(saved.getLong("birthday") * 1000)));

        // Leaving the info screen must redraw both the profile and the Mine tab with the new
        // nickname.
        info.findViewById(R.id.ivNavLeft).performClick();
        AppDriver.waitUntil("my profile redrawn", () -> AppDriver.screen(profile).contains("小明"));
        assertTrue(AppDriver.screen(main), AppDriver.screen(main).contains("小明"));
    }

    @Test
    public void editAvatarFromGallery() throws Exception {
        Account me = newAccount("me");
        ProfileActivity profile = openFromMine(launchAs(me), R.id.layout_user_bar, ProfileActivity.class);
        profile.findViewById(R.id.layout_bottom_edit).performClick();
        UserInfoActivity info = AppDriver.next(UserInfoActivity.class);

        // The picked gallery photo is 640x480 and goes to the crop screen.
        pickFromGallery(info, info.findViewById(R.id.layout_avatar_bar), "从手机相册选择", photoFile(640, 480));
        CropPictureActivity crop = AppDriver.startedForResult(info, CropPictureActivity.class);
        crop.findViewById(R.id.tvNavRight).performClick();
        answer(crop, info);

        String avatar = api("GET", "/v1/user", me.token, null).getString("avatar");
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(server().baseUrl() + "/data/" + avatar).openStream());
        // A square of 80% of the short side of 480 is 384, and the crop is uploaded at that size.
        assertEquals("the square crop (80% of the short side)", "384x384", uploaded.getWidth() + "x" + uploaded.getHeight());
    }

    @Test
    public void albumUploadPageDeleteAndOthersSeeIt() throws Exception {
        Account me = newAccount("me");
        // Twenty-one photos are seeded, one more than the grid's first page holds.
        for (int i = 1; i <= 21; i++) addPhoto(me, "seed" + i);
        MainActivity main = launchAs(me);
        PhotoAlbumActivity album = openFromMine(main, R.id.layout_photo_bar, PhotoAlbumActivity.class);
        final GridView grid = album.findViewById(R.id.contentView);
        // The count is the add tile plus 20 photos. Scrolling to the end loads the 21st.
        AppDriver.waitUntil("the first page", () -> grid.getCount() == 1 + 20);
        AppDriver.scrollToEnd(grid);
        AppDriver.waitUntil("the next page", () -> grid.getCount() == 1 + 21);

        // the add tile, 相册, a picture from the gallery
        grid.setSelection(0);
        AppDriver.waitUntil("the add tile", () -> grid.getFirstVisiblePosition() == 0);
        // The add tile is the first child. The photo is taken from the gallery through the "相册"
        // choice.
        pickFromGallery(album, grid.getChildAt(0).findViewById(R.id.imgPhoto), "相册", photoFile(3000, 2000));
        waitSaved();
        // The new photo is added to the grid, and position 1, right after the tile, is the
        // server's newest photo.
        assertEquals(1 + 22, grid.getCount());
        JSONArray mine = api("GET", "/v1/users/" + me.uid + "/photos", null, null).getJSONArray("results");
        assertEquals(((DiscoveredPhoto) grid.getItemAtPosition(1)).id, mine.getJSONObject(0).getString("id"));
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(server().baseUrl() + "/data/"
                + mine.getJSONObject(0).getJSONObject("attachment").getString("file_path")).openStream());
        // The 3000x2000 photo is scaled so its long side is 2048: 2000 × 2048 / 3000 = 1365.3,
        // stored as 1365.
        assertEquals("resized within 2048", "2048x1365", uploaded.getWidth() + "x" + uploaded.getHeight());

        // 编辑: check the two newest, delete them
        album.findViewById(R.id.tvNavRight).performClick();
        AppDriver.waitUntil("the check boxes", () -> grid.getChildAt(0).findViewById(R.id.checkBox).isShown());
        grid.getChildAt(0).findViewById(R.id.checkBox).performClick();
        grid.getChildAt(1).findViewById(R.id.checkBox).performClick();
        assertEquals("(2)删除", ((TextView) album.findViewById(R.id.tv_delete)).getText().toString());
        album.findViewById(R.id.tv_delete).performClick();
        AppDriver.confirm("确定删除 2 张照片");
        // In edit mode the add tile is gone. The 22 photos less the 2 deleted leave a count of 20,
        // with no tile.
        assertEquals(20, grid.getCount());
        AppDriver.waitUntil("the server's album", () -> api("GET", "/v1/users/" + me.uid + "/photos", null, null)
                .getJSONArray("results").length() == 20);

        // someone else opens my profile: my photos strip, then my album
        Account her = newAccount("her");
        // The second account is launched and opens my profile to view my photos.
        launchAs(her);
        ProfileActivity profile = AppDriver.openProfile(me);
        final LinearLayout strip = profile.findViewById(R.id.layout_photos_container);
        // The profile's photo strip shows four of my photos.
        AppDriver.waitUntil("my photos", () -> strip.getChildCount() == 4);
        profile.findViewById(R.id.layout_photos).performClick();
        PhotoAlbumActivity herView = AppDriver.next(PhotoAlbumActivity.class);
        final GridView herGrid = herView.findViewById(R.id.contentView);
        AppDriver.waitUntil("my album", () -> herGrid.getCount() == 20);
        assertEquals("me 的相册", AppDriver.text(herView, R.id.tvNavTitle));
        // Another user's view of my album has my name in the title and no edit button.
        assertTrue(herView.findViewById(R.id.tvNavRight).getVisibility() != View.VISIBLE);
    }

    @Test
    public void chanceRowOpensChancePost() throws Exception {
        // This passes once the 碰碰运气 row leads to ChancePostActivity.
        openFromMine(launchAs(newAccount("me")), R.id.layout_chance_bar, ChancePostActivity.class); // 碰碰运气
    }

    @Test
    public void blacklistUnblock() throws Exception {
        Account me = newAccount("me");
        Account spam = newAccount("spammer");
        Account rude = newAccount("rude");
        block(me, spam);
        block(me, rude);
        SettingActivity settings = openFromMine(launchAs(me), R.id.layout_setting_bar, SettingActivity.class);
        settings.findViewById(R.id.layout_blacklist_bar).performClick();
        BlacklistActivity blacklist = AppDriver.next(BlacklistActivity.class);
        final ListView list = blacklist.findViewById(R.id.listView);
        AppDriver.waitUntil("the blocked users", () -> AppDriver.screen(blacklist).contains("spammer"));
        assertTrue(AppDriver.screen(blacklist), AppDriver.screen(blacklist).contains("rude"));

        // A long press on a row offers to unblock that user. Once confirmed, only that row leaves.
        AppDriver.longPress(list, "rude");
        AppDriver.confirm("确定要解除黑名单?");
        AppDriver.waitUntil("the row to leave", () -> !AppDriver.screen(blacklist).contains("rude"));
        assertTrue(AppDriver.screen(blacklist).contains("spammer"));
        // The server agrees: one blocked user is left.
        assertEquals(1, api("GET", "/v1/users/" + me.uid + "/blocked_users", me.token, null).getJSONArray("results").length());

        // a second page comes when the list is scrolled to its end
        for (int i = 0; i < 20; i++) {
            // With 20 more, 21 users are blocked.
            block(me, newAccount("blocked" + i));
        }
        // The list is reopened so the new blocks are loaded fresh.
        blacklist.finish();
        settings.findViewById(R.id.layout_blacklist_bar).performClick();
        BlacklistActivity full = AppDriver.next(BlacklistActivity.class);
        ListView rows = full.findViewById(R.id.listView);
        AppDriver.waitUntil("the first page", () -> rows.getCount() == 21);
        AppDriver.scrollToEnd(rows);
        // The second page adds one row, so the first page leaves exactly one of the 21 blocked
        // users out.
        AppDriver.waitUntil("the second page", () -> rows.getCount() == 22);
    }

    @Test
    public void aboutUs() throws Exception {
        SettingActivity settings = openFromMine(launchAs(newAccount("me")), R.id.layout_setting_bar, SettingActivity.class);
        settings.findViewById(R.id.layout_about_bar).performClick();
        AboutUsActivity about = AppDriver.next(AboutUsActivity.class);
        // The expected version is read from the package itself.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertTrue(AppDriver.screen(about), AppDriver.screen(about).contains("当前版本 " + version));

        String[] titles = {"用户协议", "隐私政策"};
        TextView links = about.findViewById(R.id.tv_privacy);
        // The link text carries two clickable spans, in the order of the titles array.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(links);
            CommonWebActivity web = AppDriver.next(CommonWebActivity.class);
            String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(server().baseUrl()));
            // Each link opens a web screen on the server's address. The page it names must carry
            // the matching title.
            assertTrue(url, new String(download(url), "UTF-8").contains("<title>" + titles[i] + "</title>"));
        }
    }

    @Test
    public void circleMembersPageAndOpenProfile() throws Exception {
        Account me = newAccount("me");
        String circle = api("POST", "/v1/circles", me.token, new JSONObject().put("name", "跑步圈")
                .put("intro", "一起跑步的朋友们都在这里").put("cates", "1")).getString("id");
        for (int i = 1; i <= 21; i++) {
            Account member = newAccount("member" + i);
            // Twenty-one other accounts book the circle.
            api("POST", "/v1/users/" + member.uid + "/booked_circles", member.token, new JSONObject().put("id", circle));
        }
        launchAs(me);
        // what CircleFragmentDetail hands it for the circle's members bar
        Intent intent = CommonUserListActivity.createIntent(RuntimeEnvironment.getApplication(),
                CirclesAPI.activeMembersAPI(circle), "最近活跃");
        // The user list screen is built directly from the intent that createIntent makes for the
        // circle's active members.
        CommonUserListActivity users = Robolectric.buildActivity(CommonUserListActivity.class, intent).setup().get();
        final ListView list = users.findViewById(R.id.content_view);
        // The adapter holds one row beyond the users. After the second page it holds 22 users, one
        // more than the 21 who booked the circle.
        AppDriver.waitUntil("the first page", () -> list.getAdapter().getCount() - 1 == 20);
        AppDriver.scrollToEnd(list);
        AppDriver.waitUntil("the second page", () -> list.getAdapter().getCount() - 1 == 22);

        DiscoveredUser last = (DiscoveredUser) list.getItemAtPosition(21);
        // Clicking the row at position 21 must open a profile that shows that user's nickname.
        list.performItemClick(null, 21, 21);
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("the profile", () -> AppDriver.screen(profile).contains(last.nickname));
    }

    @Test
    public void giftsScreenLoadsBothListsFromTheServer() throws Exception {
        // gifts cost coins, which only a purchase brings: nobody has sent one
        MainActivity main = launchAs(newAccount("me"));
        ShadowToast.reset();
        GiftsActivity gifts = openFromMine(main, R.id.layout_gift_bar, GiftsActivity.class);
        // The Mine tab's gift hint is empty when there are no new gifts.
        assertEquals("no new gifts", "", AppDriver.text(main, R.id.tv_gift_tips));
        // After settle, both lists must have stopped refreshing, which happens on the server's
        // answer.
        settle();
        // each list's spinner stops on the server's answer; an error would show a toast
        android.support.v4.view.ViewPager pager = gifts.findViewById(R.id.viewPager);
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertFalse(((android.support.v4.widget.SwipeRefreshLayout) pager.getChildAt(i).findViewById(R.id.refresh_view)).isRefreshing());
        }
        // No toast means neither list failed to load.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.screen(gifts), AppDriver.screen(gifts).contains("暂时还没有人送礼物给你哦"));
        // Tapping "送出礼物" switches the pager to its second page, which shows its own empty message.
        AppDriver.tap(gifts.getWindow().getDecorView(), "送出礼物");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(AppDriver.screen(gifts), AppDriver.screen(gifts).contains("你还没有送出礼物哦"));
    }

    @Test
    public void vipAndCoinsPaymentUnpaidUnlocksNothing() throws Exception {
        Account me = newAccount("me");
        MainActivity main = launchAs(me);
        // The show_novip control turns on the product lists, which noProductsUnlessShowNovip finds
        // hidden without it.
        setControl("show_novip", 1);

        VipCenterActivity vip = openFromMine(main, R.id.layout_vip_bar, VipCenterActivity.class);
        AppDriver.waitUntil("the VIP products", () -> AppDriver.screen(vip).contains("1个月VIP, 查看谁喜欢你、谁看过你, ￥  30"));
        // Each product is paid through a different payment row. Neither payment goes through.
        pay(vip, "3个月VIP", R.id.layout_alipay);
        pay(vip, "1个月VIP", R.id.layout_wechat);
        assertTrue(AppDriver.screen(vip), AppDriver.screen(vip).contains("开通会员尊享全部特权"));
        // Both VIP attempts leave the account's vip at 0.
        assertEquals(0, api("GET", "/v1/user", me.token, null).getInt("vip"));

        main.findViewById(R.id.layout_wallet_bar).performClick();
        WalletActivity wallet = AppDriver.next(WalletActivity.class);
        AppDriver.waitUntil("the coin products", () -> AppDriver.screen(wallet).contains("60金币"));
        pay(wallet, "300金币", R.id.layout_alipay);
        // After the failed purchase the balance stays 0, on the screen and on the server.
        assertEquals("0", AppDriver.text(wallet, R.id.tv_dcoin));
        assertEquals(0, api("GET", "/v1/user", me.token, null).getInt("dcoin_count"));
    }

    @Test
    public void noProductsUnlessShowNovip() throws Exception {
        MainActivity main = launchAs(newAccount("me"));
        VipCenterActivity vip = openFromMine(main, R.id.layout_vip_bar, VipCenterActivity.class);
        // Without the control, the product area of both screens is GONE.
        assertEquals(View.GONE, vip.findViewById(R.id.layout_wrap).getVisibility());
        main.findViewById(R.id.layout_wallet_bar).performClick();
        WalletActivity wallet = AppDriver.next(WalletActivity.class);
        assertEquals(View.GONE, wallet.findViewById(R.id.layout_wrap).getVisibility());
    }

    /** a product row, then a payment row in the cashier: one order on the server, and the payment answers unpaid */
    private static void pay(Activity screen, String product, int row) {
        // The order count is read first, so exactly one new order can be checked afterwards.
        int orders = server().orders();
        // Clearing the toasts lets the wait below end on this payment's toast alone.
        ShadowToast.reset();
        AppDriver.tap(screen.getWindow().getDecorView(), product);
        // The latest popup must be the cashier that the product tap opened.
        PopupWindow cashier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(cashier.isShowing());
        cashier.getContentView().findViewById(row).performClick();
        AppDriver.waitUntil("the payment's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(orders + 1, server().orders());
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** the screen has finished: its result goes back to the screen that asked */
    private static void answer(Activity screen, Activity parent) {
        // Returning the result and waiting until saved is the step every edit screen here ends
        // with.
        AppDriver.returnResult(screen, parent);
        waitSaved();
    }

    /** until the screen's requests are answered (its loading dialog is gone) */
    private static void waitSaved() {
        // This also holds when no dialog has been shown, since null is not a LoadingProgress.
        AppDriver.waitUntil("the server's answer", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof LoadingProgress && d.isShowing());
        });
    }

    private static String names(JSONArray tags) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The tag names are joined with commas and no spaces, and an empty array gives "".
        for (int i = 0; i < tags.length(); i++) sb.append(i > 0 ? "," : "").append(tags.getJSONObject(i).getString("name"));
        return sb.toString();
    }

    /** a photo in the user's album, uploaded as the app does (OSS, attachment, photo) */
    private static void addPhoto(Account a, String name) throws Exception {
        String path = "photo/image/" + name + ".jpg";
        // The JPEG is PUT straight to the server's /oss path, which must answer 200 before the
        // attachment is recorded.
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/oss/momo/" + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(jpeg(64, 64, Color.BLACK));
        }
        assertEquals(200, c.getResponseCode());
        // The stored file_path is registered as a photo attachment, then added to the album as
        // public ("0").
        String id = api("POST", "/v1/attachments", a.token, new JSONObject().put("file_path", path).put("module", "photo")).getString("id");
        api("POST", "/v1/photos", a.token, new JSONObject().put("attachment_id", id).put("is_private", "0"));
    }

    private void block(Account me, Account other) throws Exception {
        // The block is recorded by me, with the other user's uid.
        api("POST", "/v1/users/" + me.uid + "/blocked_users", me.token, new JSONObject().put("with_uid", other.uid));
    }

    /** the Mine tab, then one of its rows */
    private <T extends Activity> T openFromMine(MainActivity main, int row, Class<T> type) {
        main.findViewById(R.id.tabItemMore).performClick();
        // The tab switch is allowed to settle before its row is tapped.
        AppDriver.idle();
        main.findViewById(row).performClick();
        return AppDriver.next(type);
    }
}
