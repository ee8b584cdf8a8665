/*
 * Drives the circle screens end to end under Robolectric. Each test first builds its data on the
 * server through api calls: accounts, circles, bookings, links and posts. It then launches
 * MainActivity as one account and walks the screens by tapping visible text through AppDriver,
 * picking up each newly started activity with AppDriver.next. Checks read the screens by polling
 * with waitFor and waitForText, then read the same API back to confirm what the server stored.
 * Every circle name carries the random tag, so names stay distinct on a server that other tests
 * also write to.
 */
package com.miveto.momo.ui.circles;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.miveto.momo.R;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.CommonUserListActivity;
import com.miveto.momo.ui.activitys.CropPictureActivity;
import com.miveto.momo.ui.circles.newcircle.CreateCircleActivity;
import com.miveto.momo.ui.circles.newcircle.CreateInfoActivity;
import com.miveto.momo.ui.circles.newfeed.CreateFeedActivity;
import com.miveto.momo.ui.circles.setting.AddCircleLinksActivity;
import com.miveto.momo.ui.circles.setting.CircleEditLinksActivity;
import com.miveto.momo.ui.circles.setting.CircleManageActivity;
import com.miveto.momo.ui.more.setting.EditIntroActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Followed circles, discover, a circle's pages, creating a circle, managing it and editing its
 * links, each from the app's start.
 */
public class CirclesJobsTest extends AppTestCase {

    /** circle names are unique on the server, which lives as long as the test JVM */
    private final String tag = UUID.randomUUID().toString().substring(0, 4);

    /** as on a phone in a user's hand (a list's header then stays on top when its rows are replaced) */
    @Before
    public void touchMode() {
        // Runs before each test, so every activity launched afterwards starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Home › 圈子 lists my booked circles with their new-post counts; opening one clears its count. */
    @Test
    public void followedCirclesShowNewPostCounts() throws Exception {
        // The string passed to newAccount is the nickname that later shows on screen, as in the
        // member list checked further down.
        Account owner = newAccount("圈主");
        Account me = newAccount("读者");
        // Only this circle is booked; the second circle exists so the assertion below can show
        // that an unbooked circle stays off the 圈子 list.
        String books = createCircle(owner, "读书会" + tag);
        createCircle(owner, "跑步团" + tag);
        book(me, books);
        Thread.sleep(1100); // posts count as new when made after the booking second
        // Two posts made after the booking give the badge its expected count of 2.
        post(owner, books, "第一篇");
        post(owner, books, "第二篇");

        MainActivity main = launchAs(me);
        AppDriver.tap(main.findViewById(R.id.tabs), "圈子");
        waitFor(main, "读书会" + tag);
        assertFalse(AppDriver.screen(main).contains("跑步团" + tag));
        View row = AppDriver.row(main.getWindow().getDecorView(), "读书会" + tag);
        TextView badge = (TextView) row.findViewById(R.id.tv_new_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The expected badge text has a trailing space, so "2 " is compared rather than "2".
        assertEquals("2 ", badge.getText().toString());

        // The badge view captured from the list row before navigating is checked again afterwards,
        // so the count must clear in that same row, and it becomes INVISIBLE rather than GONE.
        AppDriver.tap(row, "读书会" + tag);
        CircleActivity circle = AppDriver.next(CircleActivity.class);
        waitFor(circle, "第二篇");
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    /** Home › 发现 shows the collections; a collection's 更多 pages all of its circles, and a circle opens. */
    @Test
    public void discoverCirclesAndACollection() throws Exception {
        Account owner = newAccount("圈主");
        // Five circles are created in order, so 读书会 is the oldest and 旅行者 the newest of them.
        for (String name : new String[]{"读书会", "跑步团", "摄影社", "美食家", "旅行者"}) createCircle(owner, name + tag);

        MainActivity main = launchAs(newAccount("读者"));
        AppDriver.tap(main.findViewById(R.id.tabs), "发现");
        waitFor(main, "热门圈子");
        // The list is found through the 热门圈子 row and scrolled until the 最新圈子 row appears, because
        // that row's 更多 must be on screen to be tapped.
        scrollTo(main.getWindow().getDecorView(), "热门圈子", "最新圈子");
        AppDriver.tap(AppDriver.row(main.getWindow().getDecorView(), "最新圈子"), "更多");

        CircleCollectionActivity collection = AppDriver.next(CircleCollectionActivity.class);
        waitFor(collection, "旅行者" + tag);
        assertTrue(AppDriver.screen(collection).contains("最新圈子"));
        // The collection's list is located through the 旅行者 row, which has already been awaited,
        // and then scrolled down until the oldest circle, 读书会, shows.
        scrollTo(collection.getWindow().getDecorView(), "旅行者" + tag, "读书会" + tag);
        AppDriver.tap(collection.getWindow().getDecorView(), "读书会" + tag);
        CircleActivity circle = AppDriver.next(CircleActivity.class);
        // The intro text is the one createCircle builds from the name, so seeing it proves that
        // the tapped circle is the one that opened.
        waitFor(circle, "读书会" + tag + "的简介，欢迎大家来玩");
    }

    /** A circle's feeds and info pages, follow and unfollow, active members, linked circles, report. */
    @Test
    public void aCirclesPages() throws Exception {
        Account owner = newAccount("圈主");
        final String books = createCircle(owner, "读书会" + tag);
        String runners = createCircle(owner, "跑步团" + tag);
        // Linking 跑步团 into 读书会 is what makes 跑步团 appear under 友情频道 on the 信息 page.
        link(owner, books, runners);
        post(owner, books, "欢迎新人");
        final Account me = newAccount("读者");

        MainActivity main = launchAs(me);
        AppDriver.tap(main.findViewById(R.id.tabs), "发现");
        waitFor(main, "热门圈子");
        scrollTo(main.getWindow().getDecorView(), "热门圈子", "读书会" + tag);
        AppDriver.tap(main.getWindow().getDecorView(), "读书会" + tag);
        CircleActivity circle = AppDriver.next(CircleActivity.class);
        waitFor(circle, "欢迎新人");

        // The 信息 tab of the circle page carries the ID line, the owner, the linked circles, the
        // member count and the report button used below.
        AppDriver.tap(circle.findViewById(R.id.layout_item_detail), "信息");
        waitFor(circle, "ID: " + books);
        waitFor(circle, "跑步团" + tag);
        String info = AppDriver.screen(circle);
        assertTrue(info, info.contains("圈主") && info.contains("友情频道"));
        // The count is 1 because the reader has not followed yet; manageMyCircle likewise counts
        // the creator as a member.
        waitForText((TextView) circle.findViewById(R.id.tv_member_count), "1");

        AppDriver.tap(circle.getWindow().getDecorView(), "最近活跃成员");
        CommonUserListActivity members = AppDriver.next(CommonUserListActivity.class);
        waitFor(members, "圈主");

        AppDriver.tap(circle.findViewById(R.id.tv_report)); // the circle's own 举报
        // The report dialog is tapped by the text of the Advertising reason's description, so a
        // change to that description does not break the test.
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), OthersAPI.ReportReason.Advertising.description());
        AppDriver.waitUntil("the report toast", () -> "举报成功，感谢有你".equals(ShadowToast.getTextOfLatestToast()));

        // Back on the 动态 tab, where the +关注 button is shown.
        AppDriver.tap(circle.findViewById(R.id.layout_item_home), "动态");
        AppDriver.tap(circle.getWindow().getDecorView(), "+关注");
        waitFor(circle, "已关注");
        // The follow is confirmed on the server by polling bookedIds, not only through the
        // button's label.
        AppDriver.waitUntil("the follow on the server", () -> bookedIds(me).contains(books));
        settle(); // the followed list has reloaded, as it has before a user taps again
        AppDriver.tap(circle.getWindow().getDecorView(), "已关注");
        waitFor(circle, "+关注");
        // The unfollow is confirmed the same way: the circle's id must leave the booked list.
        AppDriver.waitUntil("the unfollow on the server", () -> !bookedIds(me).contains(books));
    }

    /** The circle's "+" opens CreateFeedActivity for it, and the posted feed tops the circle's feeds. */
    @Test
    public void postAFeedIntoACircle() throws Exception {
        Account owner = newAccount("圈主");
        String books = createCircle(owner, "读书会" + tag);
        post(owner, books, "欢迎新人");
        // The reader gets a mobile through withMobile, and waitForMobile below polls until the
        // app's prefs hold it before the circle is opened.
        Account me = withMobile(newAccount("读者"));
        book(me, books);

        MainActivity main = launchAs(me);
        waitForMobile();
        CircleActivity circle = openCircle(main, "读书会" + tag);
        waitFor(circle, "欢迎新人");

        // The create button is clicked directly rather than tapped by text.
        circle.findViewById(R.id.img_create_btn).performClick();
        CreateFeedActivity create = AppDriver.next(CreateFeedActivity.class);
        AppDriver.type(create, R.id.edt_input, "今天读完了一本书");
        AppDriver.tap(create.getWindow().getDecorView(), "发布");
        // Hands CreateFeedActivity's result back to the circle page, which then shows the new
        // feed.
        AppDriver.returnResult(create, circle);
        waitFor(circle, "今天读完了一本书");
        // The feed is only counted as posted once its 发送中 marker is gone, so the server read below
        // cannot run ahead of the upload.
        AppDriver.waitUntil("the posted feed", () -> !AppDriver.screen(circle).contains("发送中"));

        // Index 0 of results must be the feed just posted, which is how the test checks that it
        // tops the circle's feeds.
        JSONObject first = api("GET", "/v1/circles/" + books + "/feeds", me.token, null).getJSONArray("results").getJSONObject(0);
        assertEquals("今天读完了一本书", first.getString("content"));
        assertEquals(me.uid, first.getJSONObject("user").getString("uid"));
    }

    /** 发现 › 申请创建圈子 (checks pass) › cover from the gallery, cropped and uploaded, name, intro, category › the new circle opens. */
    @Test
    public void createACircle() throws Exception {
        // Set up the same way as in aNewAccountMayNotCreateACircle, so the two tests differ in the
        // account's age: here it is backdated.
        createCircle(newAccount("别人"), "跑步团" + tag);
        Account me = withMobile(newAccount("圈主"));
        // 4 * 24 * 3600 is four days counted in seconds (345600), past the three-day rule that the
        // other test shows as 注册已经3*24小时.
        server().backdateUser(me.uid, 4 * 24 * 3600);

        MainActivity main = launchAs(me);
        waitForMobile();
        final CreateCircleActivity check = openCreateCircle(main);
        // The create button turns enabled only after the checks have run, so the test polls
        // instead of clicking at once.
        AppDriver.waitUntil("the create button", () -> check.findViewById(R.id.btn_create).isEnabled());
        check.findViewById(R.id.btn_create).performClick();
        CreateInfoActivity info = AppDriver.next(CreateInfoActivity.class);
        waitFor(info, "兴趣爱好");

        pickAndCrop(info, info.findViewById(R.id.img_icon));
        AppDriver.type(info, R.id.edt_name, "读书会" + tag);
        AppDriver.type(info, R.id.edt_intro, "一起读书，一起分享读后感");
        // The category chosen here is checked at the end as cates ["1"].
        AppDriver.tap(info.getWindow().getDecorView(), "兴趣爱好");
        AppDriver.tap(info.getWindow().getDecorView(), "完成");

        // The success dialog is an AlertDialog; its negative button closes both creation screens
        // and opens the new circle.
        AppDriver.waitUntil("the success dialog",
                () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the click's effects run before the finishing state is read.
        AppDriver.idle();
        assertTrue(check.isFinishing() && info.isFinishing());
        CircleActivity circle = AppDriver.next(CircleActivity.class);
        waitFor(circle, "一起读书，一起分享读后感");

        // Index 0 is the circle created here, since this account owns no other circle.
        JSONObject created = api("GET", "/v1/users/" + me.uid + "/circles", me.token, null).getJSONArray("results").getJSONObject(0);
        assertEquals("读书会" + tag, created.getString("name"));
        assertEquals("[\"1\"]", created.getJSONArray("cates").toString());
        // A non-empty icon on the server shows that the cropped cover was uploaded.
        assertFalse(created.getString("icon").isEmpty());
    }

    /** An account younger than three days may not create a circle: the checks show and 创建 stays off. */
    @Test
    public void aNewAccountMayNotCreateACircle() throws Exception {
        createCircle(newAccount("别人"), "跑步团" + tag);
        // Unlike createACircle, this account is not backdated, so it is younger than three days.
        MainActivity main = launchAs(withMobile(newAccount("新人")));
        waitForMobile();
        CreateCircleActivity check = openCreateCircle(main);
        waitFor(check, "注册已经3*24小时");
        assertFalse(check.findViewById(R.id.btn_create).isEnabled());
    }

    /** The creator's 圈子管理: member counts and list, a new icon (crop and upload), a new intro. */
    @Test
    public void manageMyCircle() throws Exception {
        Account owner = newAccount("圈主");
        String books = createCircle(owner, "读书会" + tag);
        // One reader books the circle, so the counts below are 2 once the creator is included.
        book(newAccount("读者"), books);

        CircleActivity circle = openCircle(launchAs(owner), "读书会" + tag);
        CircleManageActivity manage = openManage(circle);
        waitForText((TextView) manage.findViewById(R.id.tv_new_members), "2");
        waitForText((TextView) manage.findViewById(R.id.tv_all_members), "2");
        AppDriver.tap(manage.getWindow().getDecorView(), "所有关注");
        CommonUserListActivity members = AppDriver.next(CommonUserListActivity.class);
        waitFor(members, "读者");
        assertTrue(AppDriver.screen(members).contains("圈主"));

        // Tapping the icon bar starts the gallery pick and crop; the upload is then confirmed on
        // the server.
        pickAndCrop(manage, manage.findViewById(R.id.layout_icon_bar));
        final String circlePath = "/v1/circles/" + books;
        // The path and token are copied into final locals so the polling lambdas can use them.
        final String token = owner.token;
        AppDriver.waitUntil("the icon on the server", () -> !api("GET", circlePath, token, null).getString("icon").isEmpty());

        AppDriver.tap(manage.getWindow().getDecorView(), "圈子简介");
        EditIntroActivity edit = AppDriver.next(EditIntroActivity.class);
        AppDriver.type(edit, R.id.edt_input, "每周读一本书，周末线下分享");
        AppDriver.tap(edit.getWindow().getDecorView(), "保存");
        AppDriver.returnResult(edit, manage);
        waitFor(manage, "每周读一本书，周末线下分享");
        // The new intro must also reach the circle page still open underneath 圈子管理.
        waitFor(circle, "每周读一本书，周末线下分享");
        assertEquals("每周读一本书，周末线下分享", api("GET", circlePath, token, null).getString("intro"));
    }

    /** 友情频道: add one of my booked circles and one found by search, pin one, delete one, save. */
    @Test
    public void editMyCirclesLinks() throws Exception {
        // The owner holds three circles and another account holds two, so the add screen can offer
        // the owner's own circles while 摄影社 can only be reached by search.
        Account owner = newAccount("圈主");
        String books = createCircle(owner, "读书会" + tag);
        createCircle(owner, "跑步团" + tag);
        String food = createCircle(owner, "美食家" + tag);
        Account other = newAccount("别人");
        String photos = createCircle(other, "摄影社" + tag);
        createCircle(other, "登山队" + tag);
        link(owner, books, food);

        CircleManageActivity manage = openManage(openCircle(launchAs(owner), "读书会" + tag));
        // Starts at 1 because of the link made through the API above.
        waitForText((TextView) manage.findViewById(R.id.tv_links_count), "1");
        CircleEditLinksActivity links = openLinks(manage);
        waitFor(links, "美食家" + tag);

        AppDriver.tap(links.getWindow().getDecorView(), "+ 添加友情频道");
        AddCircleLinksActivity add = AppDriver.next(AddCircleLinksActivity.class);
        waitFor(add, "跑步团" + tag);
        String offered = AppDriver.screen(add);
        // The add screen must offer neither the circle being edited nor 美食家, which it already
        // links to.
        assertFalse(offered, offered.contains("读书会" + tag) || offered.contains("美食家" + tag));
        AppDriver.tap(add.getWindow().getDecorView(), "跑步团" + tag);
        AppDriver.returnResult(add, links);

        AppDriver.tap(links.getWindow().getDecorView(), "+ 添加友情频道");
        add = AppDriver.next(AddCircleLinksActivity.class);
        // The circle added in the previous round is no longer offered.
        assertFalse(AppDriver.screen(add).contains("跑步团" + tag));
        add.findViewById(R.id.edt_input).performClick(); // the 搜索 box
        // typed on while the first keyword's search is still on its way
        AppDriver.type(add, R.id.edt_search, "登山队" + tag);
        AppDriver.type(add, R.id.edt_search, "摄影社" + tag);
        View results = add.findViewById(R.id.content_view);
        AppDriver.waitUntil("摄影社 found", () -> AppDriver.shows(results, "摄影社" + tag));
        // The results of the earlier keyword must not show once the later keyword's results have
        // arrived.
        assertFalse(AppDriver.shows(results, "登山队" + tag));
        AppDriver.tap(results, "摄影社" + tag);
        AppDriver.returnResult(add, links);
        waitFor(links, "摄影社" + tag);

        // 美食家 is pinned and 跑步团 deleted, which leaves 美食家 and then 摄影社 as the saved order checked
        // below.
        AppDriver.longPress(links.getWindow().getDecorView(), "美食家" + tag);
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "置顶");
        AppDriver.longPress(links.getWindow().getDecorView(), "跑步团" + tag);
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        saveLinks(links, manage);
        waitForText((TextView) manage.findViewById(R.id.tv_links_count), "2");

        JSONArray saved = api("GET", "/v1/circles/" + books + "/links", owner.token, null).getJSONArray("results");
        assertEquals(2, saved.length());
        // The pinned circle comes first on the server, ahead of the circle added by search.
        assertEquals(food, saved.getJSONObject(0).getString("id"));
        assertEquals(photos, saved.getJSONObject(1).getString("id"));
    }

    /** Deleting every link saves none, and 圈子管理 then counts 0 and hands an empty list to the next edit. */
    @Test
    public void deletingEveryLinkLeavesNone() throws Exception {
        Account owner = newAccount("圈主");
        String books = createCircle(owner, "读书会" + tag);
        String food = createCircle(owner, "美食家" + tag);
        // A single link, so deleting it leaves the list empty.
        link(owner, books, food);

        CircleManageActivity manage = openManage(openCircle(launchAs(owner), "读书会" + tag));
        waitForText((TextView) manage.findViewById(R.id.tv_links_count), "1");
        CircleEditLinksActivity links = openLinks(manage);
        AppDriver.longPress(links.getWindow().getDecorView(), "美食家" + tag);
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        saveLinks(links, manage);
        waitForText((TextView) manage.findViewById(R.id.tv_links_count), "0");
        // The server holds no links at all, which confirms that saving an empty list cleared them.
        assertEquals(0, api("GET", "/v1/circles/" + books + "/links", owner.token, null).getJSONArray("results").length());

        // Reopening after the save must start from the empty list, not from the link deleted
        // before.
        links = openLinks(manage);
        assertFalse(AppDriver.screen(links).contains("美食家" + tag));
    }

    // ---- server set-up through the API, as other clients would do it

    private String createCircle(Account owner, String name) throws Exception {
        // Creates a circle in category "1" with an intro derived from its name, and returns the id
        // that the server assigns.
        return api("POST", "/v1/circles", owner.token, new JSONObject().put("name", name)
                .put("intro", name + "的简介，欢迎大家来玩").put("cates", "1")).getString("id");
    }

    private void book(Account a, String circleId) throws Exception {
        // Books the circle for the account by posting its id into that user's booked_circles.
        api("POST", "/v1/users/" + a.uid + "/booked_circles", a.token, new JSONObject().put("id", circleId));
    }

    private void link(Account owner, String circleId, String linkedId) throws Exception {
        // The links field carries a JSON array encoded as a string, with one object naming the
        // linked circle_id.
        api("POST", "/v1/circles/" + circleId + "/links", owner.token, new JSONObject()
                .put("links", "[{\"circle_id\":\"" + linkedId + "\"}]"));
    }

    private static List<String> bookedIds(Account a) throws Exception {
        // Each booked entry nests the circle under a "circle" key, so ids are read from there; an
        // empty result gives an empty list.
        JSONArray booked = api("GET", "/v1/users/" + a.uid + "/booked_circles", a.token, null).getJSONArray("results");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < booked.length(); i++) ids.add(booked.getJSONObject(i).getJSONObject("circle").getString("id"));
        return ids;
    }

    private void post(Account a, String circleId, String text) throws Exception {
        api("POST", "/v1/feeds", a.token, new JSONObject().put("kind", "text").put("body", text).put("circle_id", circleId));
    }

    // ---- driving the screens

    private static void waitFor(final Activity activity, final String text) {
        // Polls until the activity's on-screen text contains the string; the wait's label names
        // the text and the activity class, so a failure points at the right screen.
        AppDriver.waitUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> AppDriver.screen(activity).contains(text));
    }

    /** From the main screen: Home › 圈子 › the circle. */
    private static CircleActivity openCircle(MainActivity main, String name) {
        // The name must turn up in the 圈子 list, since it is awaited before it is tapped.
        AppDriver.tap(main.findViewById(R.id.tabs), "圈子");
        waitFor(main, name);
        AppDriver.tap(main.getWindow().getDecorView(), name);
        return AppDriver.next(CircleActivity.class);
    }

    /** From the main screen: Home › 发现 › + 申请创建圈子. */
    private static CreateCircleActivity openCreateCircle(MainActivity main) {
        AppDriver.tap(main.findViewById(R.id.tabs), "发现");
        waitFor(main, "热门圈子");
        AppDriver.tap(main.getWindow().getDecorView(), "+ 申请创建圈子");
        return AppDriver.next(CreateCircleActivity.class);
    }

    /** The circle's 信息 page › 圈子管理, shown to its creator. */
    private static CircleManageActivity openManage(CircleActivity circle) {
        AppDriver.tap(circle.findViewById(R.id.layout_item_detail), "信息");
        // The 圈子管理 entry is awaited because the 信息 page loads before it shows.
        waitFor(circle, "圈子管理");
        AppDriver.tap(circle.getWindow().getDecorView(), "圈子管理");
        return AppDriver.next(CircleManageActivity.class);
    }

    /** 圈子管理 › 友情频道. */
    private static CircleEditLinksActivity openLinks(CircleManageActivity manage) {
        AppDriver.tap(manage.getWindow().getDecorView(), "友情频道");
        return AppDriver.next(CircleEditLinksActivity.class);
    }

    /** 完成 on 友情频道, which closes once the server has the links, and its result to 圈子管理. */
    private static void saveLinks(final CircleEditLinksActivity links, CircleManageActivity manage) {
        AppDriver.tap(links.getWindow().getDecorView(), "完成");
        // The screen finishes only after the save, so waiting for isFinishing ensures the server
        // has the links before the result is handed on.
        AppDriver.waitUntil("the links saved", links::isFinishing);
        // Hands 友情频道's result to 圈子管理, which then updates its links count.
        AppDriver.returnResult(links, manage);
    }

    private static void waitForText(final TextView view, final String text) {
        // Compares the whole text exactly; the wait's label uses the view's resource entry name,
        // for example "2" in tv_links_count.
        AppDriver.waitUntil("\"" + text + "\" in " + view.getResources().getResourceEntryName(view.getId()),
                () -> text.equals(view.getText().toString()));
    }

    private static void waitForMobile() {
        // Screens that read the bound mobile from the prefs are opened only after this returns.
        AppDriver.waitUntil("the bound mobile in the prefs", () -> !UserSharedPreferencesUtil.getInstance().getMobile().isEmpty());
    }

    /** Taps the picture, 从手机相册选择, picks a photo in the gallery and crops it (CropperHelper's path). */
    private static void pickAndCrop(Activity activity, View picture) throws Exception {
        // A 640 by 480 photo is picked, then the crop screen is finished with 完成 and its result
        // handed back to the calling activity.
        pickFromGallery(activity, picture, "从手机相册选择", photoFile(640, 480));
        CropPictureActivity crop = AppDriver.next(CropPictureActivity.class);
        AppDriver.tap(crop.getWindow().getDecorView(), "完成");
        AppDriver.returnResult(crop, activity);
    }

    /** Scrolls the list that shows the first text down until a row shows the second. */
    private static void scrollTo(View root, String shown, String text) {
        // The row showing the first text must be a direct child of the AbsListView, since the list
        // is taken as that row's parent.
        AbsListView list = (AbsListView) AppDriver.row(root, shown).getParent();
        // Moves the selection one position at a time, stopping as soon as the text is found; if it
        // never shows, the loop ends after the last position without failing.
        for (int i = 0; i < list.getCount() && AppDriver.find(list, text) == null; i++) {
            list.setSelection(i);
            // Lets the list lay out the newly selected rows before the next search.
            AppDriver.idle();
        }
    }
}
