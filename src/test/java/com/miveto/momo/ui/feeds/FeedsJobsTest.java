/*
 * Robolectric tests drive the feed screens end to end. Each test seeds accounts, feeds, comments
 * and friendships through the server API helpers, places the device with hereAt, launches the app,
 * then taps views and checks the rendered screen text against what the server stores. Screens that
 * load asynchronously are awaited with AppDriver.waitUntil rather than fixed delays. A
 * synchronized block on server() holds answers back while a pending or cached state is checked.
 * Posting with photos goes through compose, which plays the create screen and photo picker by
 * hand, over a gallery faked by galleryPhotos and its MediaStoreImages provider.
 */
package com.miveto.momo.ui.feeds;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.EntryActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.activitys.SplashActivity;
import com.miveto.momo.ui.activitys.multiphoto.PhotoWallActivity;
import com.miveto.momo.ui.circles.FeedConversationActivity;
import com.miveto.momo.ui.circles.FeedDetailActivity;
import com.miveto.momo.ui.circles.FeedListActivity;
import com.miveto.momo.ui.circles.newfeed.CreateFeedActivity;
import com.miveto.momo.ui.widget.ActionSheet;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed jobs, from the app's start against the stub server. The screen
 * is a phone's, used by a finger (touch mode); each test keeps to its own place on the map, so the
 * nearby lists of the tests do not mix.
 */
@Config(qualifiers = "w400dp-h860dp")
public class FeedsJobsTest extends AppTestCase {

    /**
     * Runs before each test. The instrumentation is put into touch mode, so views lay out and take
     * focus as they would on a touched phone rather than one driven by keys.
     */
    @Before
    public void fingerOnTheScreen() {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
    }

    /** Nearby feeds with the friends row; the filter reloads the list and is kept for the next start. */
    @Test
    public void nearbyFeedsFilterKeptForNextStart() throws Exception {
        // The viewer has no position of its own. The near author is 0.01 degree of latitude from
        // here and the far one 0.5 degree (about 55 km), so a kilometre filter can split them.
        Account me = newAccount("我");
        Account near = woman("小近", 11.01, 100.0);
        Account far = woman("小远", 11.5, 100.0);
        postFeed(near, "近处的动态");
        postFeed(far, "远处的动态");
        // The friendship is made from both sides, so the friends row has the near author to show.
        friends(me, near);
        // The device's location, from which the distance filter measures. Both authors share its
        // longitude.
        hereAt(11.0, 100.0);
        final MainActivity main = launchAs(me);
        final View friendsRow = main.findViewById(R.id.lv_friends);
        // Both feeds must be on screen first. The later absence of the far feed then shows the
        // filter's effect, not a list that has not loaded yet.
        AppDriver.waitUntil("nearby feeds and the friend row", () -> {
            String s = AppDriver.screen(main);
            return s.contains("近处的动态") && s.contains("远处的动态") && friendsRow.isShown() && AppDriver.shows(friendsRow, "小近");
        });

        AppDriver.tap(main.findViewById(R.id.tv_filter));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The seek bar is moved by AppDriver.tapSeekBar. Its label must read as whole kilometres,
        // and that same text is later expected on the filter button after the gender part.
        AppDriver.tapSeekBar(dialog.findViewById(R.id.rangeSeekBarDistance), 15);
        final String km = ((TextView) dialog.findViewById(R.id.tv_distance_range)).getText().toString();
        assertTrue(km, km.matches("\\d+km"));
        dialog.findViewById(R.id.tv_done).performClick();
        // Done reloads the list. The far feed leaving proves the new range went to the server.
        AppDriver.waitUntil("the filtered list", () -> !AppDriver.screen(main).contains("远处的动态"));
        assertTrue(AppDriver.screen(main).contains("近处的动态"));
        assertEquals("女 " + km, AppDriver.text(main, R.id.tv_filter));

        // The screen is finished and the app launched again, so the filter text and the reloaded
        // list can only come from what was kept.
        main.finish();
        launch();
        final MainActivity again = AppDriver.next(MainActivity.class);
        assertEquals("女 " + km, AppDriver.text(again, R.id.tv_filter));
        // The kept filter must also reach the first request: the near feed comes back and the far
        // one stays out.
        AppDriver.waitUntil("the list reloaded", () -> AppDriver.screen(again).contains("近处的动态"));
        assertFalse(AppDriver.screen(again).contains("远处的动态"));
    }

    /** Hot feeds for a tourist; the first page shows again at the next start before the server answers. */
    @Test
    public void hotFeedsForTouristCachedForNextStart() throws Exception {
        Account a = newAccount("作者");
        hereAt(12.0, 100.0);
        // Thirty comments put the feed on the hot list, as talkedAbout's comment says.
        talkedAbout(postFeed(a, "热门的动态"), a, 30);
        launch();
        // The user enters as a tourist by choosing the male option, with no account logged in.
        final MainActivity main = AppDriver.enterAsTourist(AppDriver.next(EntryActivity.class), R.id.tv_male);
        AppDriver.waitUntil("the hot feeds", () -> AppDriver.screen(main).contains("热门的动态"));
        main.finish();

        // A second feed gets more comments than the first (40 against 30). It is posted only after
        // the first page was seen, so no kept copy can hold it.
        talkedAbout(postFeed(a, "后来的动态"), a, 40);
        final MainActivity again;
        // With the server held, the relaunched screen can only show what was kept. The old feed
        // present and the new one absent show that the cache filled it.
        synchronized (server()) { // the server answers nothing until this block ends
            launch();
            again = AppDriver.next(MainActivity.class);
            String screen = AppDriver.screen(again);
            assertTrue(screen, screen.contains("热门的动态") && !screen.contains("后来的动态"));
        }
        // Once the block ends the server answers, and the fresh first page replaces the cached
        // one.
        AppDriver.waitUntil("the fresh first page", () -> AppDriver.screen(again).contains("后来的动态"));
    }

    /** "+" -> text and two gallery photos -> the posting row -> the new feed on top, stored with its pictures. */
    @Test
    public void postFeedWithPhotos() throws Exception {
        // Another author's feed gives the list a row before posting. Its arrival marks the page as
        // ready.
        Account other = woman("邻居", 13.0, 100.0);
        postFeed(other, "别人的动态");
        Account me = withMobile(newAccount("我"));
        hereAt(13.0, 100.0);
        // Two images are placed in the faked gallery for the picker to offer.
        galleryPhotos(2);
        final MainActivity main = launchAs(me);
        AppDriver.waitUntil("the nearby feeds", () -> AppDriver.screen(main).contains("别人的动态"));

        // Holding the server keeps the post pending, so its sending row ("发送中") can be seen before
        // the upload is answered.
        synchronized (server()) { // the uploads wait for the server until this block ends
            compose(main, "我的新动态", 2);
            assertTrue(AppDriver.screen(main), AppDriver.screen(main).contains("我的新动态, 发送中"));
        }
        // The sending label disappears once the server has answered the post.
        AppDriver.waitUntil("the posted feed", () -> !AppDriver.screen(main).contains("发送中"));
        String screen = AppDriver.screen(main);
        assertTrue(screen, screen.contains("筛选, 我, 举报, 我的新动态")); // the first row under the filter

        // The first result of the user's feeds must be the new post, with both pictures attached.
        JSONObject feed = api("GET", "/v1/feeds?type=user&user_id=" + me.uid, me.token, null).getJSONArray("results").getJSONObject(0);
        assertEquals("我的新动态", feed.getString("content"));
        assertEquals(2, feed.getJSONArray("attachments").length());
        String path = feed.getJSONArray("attachments").getJSONObject(0).getString("file_path");
        // Attachments are served under /data/ by file_path, and the stored picture must come back
        // as a JPEG.
        HttpURLConnection picture = (HttpURLConnection) new URL(server().baseUrl() + "/data/" + path).openConnection();
        assertEquals("image/jpeg", picture.getContentType());
    }

    /**
     * An upload to an object store that cannot be reached fails; 删除 takes the post away for
     * good, 重试 once the store can be reached posts the feed.
     */
    @Test
    public void failedUploadOffersRetryAndDelete() throws Exception {
        Account me = withMobile(newAccount("我"));
        hereAt(14.0, 100.0);
        galleryPhotos(1);
        final MainActivity main = launchAs(me);
        AppDriver.waitUntil("the nearby page", () -> main.findViewById(R.id.img_create_btn).isShown());
        // Binding to port 0 on the loopback address gets a free port. Closing the socket leaves
        // that port unreachable, but its number is kept so relayTo can bind it later.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close(); // nothing listens there now
        // Uploads now go to the dead port, so the post's upload fails.
        AppConfig.getInstance().aliyunOSS.endpoint = "http://127.0.0.1:" + port + "/oss";

        compose(main, "删除的动态", 1);
        // 删除 on the failure sheet removes the pending post. It must vanish from the list at once,
        // without waiting.
        AppDriver.tap(failedPostSheet(main).getWindow().getDecorView(), "删除");
        assertFalse(AppDriver.screen(main), AppDriver.screen(main).contains("删除的动态"));

        compose(main, "重试的动态", 1);
        ActionSheet sheet = failedPostSheet(main);

        // The relay binds the same port and forwards each request to the server's base address
        // with its path, so "/oss/..." reaches the server's own /oss path.
        HttpServer store = relayTo(server().baseUrl(), port); // the store can be reached again
        try {
            AppDriver.tap(sheet.getWindow().getDecorView(), "重试");
            // "发送" matches both "发送中" and "发送失败", so the wait ends only when the row is neither
            // sending nor failed.
            AppDriver.waitUntil("the posted feed", () -> !AppDriver.screen(main).contains("发送"));
        } finally {
            // The relay is stopped in any case, so the port is freed even if the wait fails.
            store.stop(0);
        }
        JSONArray feeds = api("GET", "/v1/feeds?type=user&user_id=" + me.uid, me.token, null).getJSONArray("results");
        // Exactly one feed on the server shows that the deleted post was never sent, even after
        // the retry.
        assertEquals(1, feeds.length()); // the deleted post never reached the server
        assertEquals("重试的动态", feeds.getJSONObject(0).getString("content"));
        assertEquals(1, feeds.getJSONObject(0).getJSONArray("attachments").length());
    }

    /** Once the post has failed, a tap on its row offers 重试 and 删除. */
    private static ActionSheet failedPostSheet(MainActivity main) {
        // The tap target tv_failure is looked up on the main screen only after the failure text
        // shows. The latest dialog must then be the action sheet, or the cast fails.
        AppDriver.waitUntil("the failure", () -> AppDriver.screen(main).contains("发送失败"));
        AppDriver.tap(main.findViewById(R.id.tv_failure));
        ActionSheet sheet = (ActionSheet) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.dialog(sheet), AppDriver.dialog(sheet).contains("重试, 删除"));
        return sheet;
    }

    /** Tap a feed: its comments; comment, reply to a comment by tapping it; its topic is marked read. */
    @Test
    public void feedDetailCommentAndReply() throws Exception {
        // Both women stand at the same spot, so the viewer's own feed is in the nearby list.
        Account me = withMobile(woman("我", 15.0, 100.0));
        Account amy = woman("Amy", 15.0, 100.0);
        final String feedId = postFeed(me, "我的动态").getString("id");
        // Amy's comment on my feed gives me an unread feed topic, which shows as the red point on
        // the message tab.
        comment(amy, feedId, "第一条评论");
        hereAt(15.0, 100.0);
        final MainActivity main = launchAs(me);
        main.findViewById(R.id.tabItemMessage).performClick();
        AppDriver.idle();
        // The label's ancestors are walked upward until one holds a red point view. That ancestor
        // is the row whose dot belongs to "圈子消息".
        View joined = AppDriver.find(main.getWindow().getDecorView(), "圈子消息");
        while (joined.findViewById(R.id.img_red_point) == null) joined = (View) joined.getParent();
        final View redPoint = joined.findViewById(R.id.img_red_point);
        AppDriver.waitUntil("the unread topic", () -> redPoint.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.tabItemHome).performClick();
        AppDriver.idle();
        AppDriver.tap(main.getWindow().getDecorView(), "我的动态");
        final FeedDetailActivity detail = AppDriver.next(FeedDetailActivity.class);
        AppDriver.waitUntil("the comments", () -> AppDriver.screen(detail).contains("第一条评论"));
        // Opening the detail marks the topic read in two places: the red point hides, and the
        // server's topic reports readed as true.
        AppDriver.waitUntil("the topic read", () -> redPoint.getVisibility() != View.VISIBLE && topic(me, feedId).getBoolean("readed"));

        send(detail, "谢谢大家");
        // Tapping a comment turns the input into a reply to its author, which the hint "回复：Amy"
        // shows.
        AppDriver.tap(detail.getWindow().getDecorView(), "第一条评论");
        assertEquals("回复：Amy", ((EditText) detail.findViewById(R.id.et_input)).getHint().toString());
        send(detail, "回复 Amy");
        JSONArray comments = api("GET", "/v1/feeds/" + feedId + "/comments", me.token, null).getJSONArray("results");
        // The comments come back oldest first: Amy's, my plain one without reply_id, then my
        // reply, whose reply_id is the id of Amy's comment.
        assertEquals(3, comments.length());
        assertFalse(comments.getJSONObject(1).has("reply_id"));
        assertEquals(comments.getJSONObject(0).getString("id"), comments.getJSONObject(2).getString("reply_id"));
    }

    /** Like a feed, report one, view its photos full screen, delete my own. */
    @Test
    public void likeReportPhotosAndDeleteMine() throws Exception {
        Account me = woman("我", 16.0, 100.0);
        Account amy = woman("Amy", 16.0, 100.0);
        final String amyFeed = postPhotos(amy, "Amy 的照片", 2).getString("id");
        final String mine = postFeed(me, "要删掉的动态").getString("id");
        hereAt(16.0, 100.0);
        final MainActivity main = launchAs(me);
        AppDriver.waitUntil("the feeds", () -> AppDriver.screen(main).contains("Amy 的照片"));

        // The row is taken once and reused for the like, the report menu and the photos that
        // follow.
        View amyRow = AppDriver.row(main.getWindow().getDecorView(), "Amy 的照片");
        amyRow.findViewById(R.id.img_like_btn).performClick();
        // This is checked right after the click, so the count must change on the click itself. The
        // server's liked flag is polled afterwards.
        assertTrue(AppDriver.screen(main).contains("1 个赞"));
        AppDriver.waitUntil("the like stored", () -> api("GET", "/v1/feeds/" + amyFeed, me.token, null).getBoolean("liked"));

        amyRow.findViewById(R.id.layout_more_ctrl).performClick();
        // Choosing the 广告 reason in the more menu sends a report, and a toast confirms it.
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "广告");
        AppDriver.waitUntil("the report sent", () -> "举报成功，感谢有你".equals(ShadowToast.getTextOfLatestToast()));

        // The second picture view must have loaded an image before it is tapped. Opening it starts
        // the full-screen viewer at "2/2".
        final ImageView picture = amyRow.findViewById(R.id.img_picture2);
        AppDriver.waitUntil("the photos", () -> picture.getDrawable() != null);
        picture.performClick();
        PopupWindow photos = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(photos.isShowing());
        assertEquals("2/2", ((TextView) photos.getContentView().findViewById(R.id.tv_index)).getText().toString());
        photos.dismiss();

        // The delete button on my own row asks first. The positive button confirms it.
        AppDriver.row(main.getWindow().getDecorView(), "要删掉的动态").findViewById(R.id.img_del_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the feed gone", () -> !AppDriver.screen(main).contains("要删掉的动态"));
        // Once deleted, the feed's id answers with error_code 404.
        assertEquals(404, api("GET", "/v1/feeds/" + mine, me.token, null).getInt("error_code"));
    }

    /** 参与的话题 lists the feeds I took part in, newest first, and is refreshed when the app comes back. */
    @Test
    public void participatedTopicsRefreshedOnResume() throws Exception {
        Account me = newAccount("我");
        Account amy = newAccount("Amy");
        String amyFeed = postFeed(amy, "Amy 的话题").getString("id");
        comment(me, amyFeed, "我也说两句");
        // The server keeps times in whole seconds. Sleeping past one second makes my own feed
        // newer than my comment on Amy's, which decides the order asserted below.
        Thread.sleep(1100); // the server keeps times in seconds
        postFeed(me, "我的话题");
        logIn(me);
        // The splash and main controllers are kept so each screen's lifecycle can be driven by
        // hand later.
        ActivityController<SplashActivity> splash = launchController(); // keeping the screens' controllers
        ActivityController<MainActivity> mainScreen = AppDriver.nextController(MainActivity.class);
        splash.pause().stop().destroy(); // the splash screen has finished
        final MainActivity main = mainScreen.get();
        main.findViewById(R.id.tabItemMessage).performClick();
        AppDriver.idle();
        AppDriver.waitUntil("the topics", () -> AppDriver.screen(main).contains("圈子消息, 我的话题"));
        AppDriver.tap(main.getWindow().getDecorView(), "圈子消息");
        ActivityController<FeedConversationActivity> topicsScreen = AppDriver.nextController(FeedConversationActivity.class);
        final FeedConversationActivity topics = topicsScreen.get();
        AppDriver.waitUntil("the list", () -> AppDriver.screen(topics).contains("Amy 的话题"));
        // The list is "参与的话题", then my topic with no messages, then Amy's with my comment, so the
        // newest activity comes first.
        assertEquals("FeedConversationActivity: [参与的话题, 我的话题, 暂无消息, Amy 的话题, 我：我也说两句]", AppDriver.screen(topics));

        // Stopping the topics screen and the main screen puts the app in the background.
        topicsScreen.pause().stop();
        mainScreen.stop(); // the app is in the background
        Thread.sleep(1100);
        // Amy's new comment is a second newer than anything before, so her topic should move to
        // the top.
        comment(amy, amyFeed, "Amy 回来了");
        // Restarting and resuming the topics screen must reload the list without any tap.
        topicsScreen.restart().resume(); // and comes back
        AppDriver.waitUntil("the refreshed list", () -> AppDriver.screen(topics).contains("Amy：Amy 回来了"));
        // Amy's topic now leads with her latest comment, and mine follows.
        assertEquals("FeedConversationActivity: [参与的话题, Amy 的话题, Amy：Amy 回来了, 我的话题, 暂无消息]", AppDriver.screen(topics));
    }

    /** A user's feeds from the profile (the first page handed over, the rest loaded), and mine from the Mine tab. */
    @Test
    public void userFeedsFromProfileAndMineTab() throws Exception {
        Account me = woman("我", 17.0, 100.0);
        Account amy = woman("Amy", 17.0, 100.0);
        postFeed(me, "我自己的动态");
        // Twenty-one feeds are more than a single page holds, so a second page has to load (see
        // the 21 + 1 count below).
        for (int i = 1; i <= 21; i++) postFeed(amy, "Amy 的第" + i + "条");
        hereAt(17.0, 100.0);
        final MainActivity main = launchAs(me);
        AppDriver.waitUntil("the feeds", () -> AppDriver.screen(main).contains("Amy 的第21条"));

        // Tapping the author's name on a row opens that author's profile.
        AppDriver.row(main.getWindow().getDecorView(), "Amy 的第21条").findViewById(R.id.tv_name).performClick();
        final ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        final ViewGroup profileFeeds = profile.findViewById(R.id.layout_feeds_container);
        // its feeds open once both the user and the feeds have come
        AppDriver.waitUntil("the profile and its feeds", () -> "Amy".equals(AppDriver.text(profile, R.id.tv_nickname))
                && profileFeeds.getChildCount() > 0);
        AppDriver.tap(profile.findViewById(R.id.layout_feeds));
        final FeedListActivity amyFeeds = AppDriver.next(FeedListActivity.class);
        final ListView list = amyFeeds.findViewById(R.id.content_view);
        // The list must reach 21 feeds plus one more row. The feeds beyond the handed-over first
        // page come from a load of their own.
        AppDriver.waitUntil("the next page", () -> list.getAdapter().getCount() == 21 + 1);
        // Feeds are listed newest first, so the last row, reached by selecting position 20, holds
        // "Amy 的第1条".
        list.setSelection(20);
        AppDriver.waitUntil("the last row", () -> AppDriver.screen(amyFeeds).contains("Amy 的第1条"));
        // The list's title is the owner's nickname followed by " 的动态".
        assertTrue(AppDriver.screen(amyFeeds).startsWith("FeedListActivity: [Amy 的动态"));

        main.findViewById(R.id.tabItemMore).performClick();
        AppDriver.idle();
        // The Mine tab's feed row opens the same list screen for my own feeds.
        AppDriver.tap(main.findViewById(R.id.layout_feed_bar));
        final FeedListActivity myFeeds = AppDriver.next(FeedListActivity.class);
        AppDriver.waitUntil("my feeds", () -> AppDriver.screen(myFeeds).contains("我自己的动态"));
        assertTrue(AppDriver.screen(myFeeds).startsWith("FeedListActivity: [我 的动态"));
    }

    // ---- helpers ----

    private void comment(Account a, String feedId, String text) throws Exception {
        // Each comment is a plain POST under the feed, as the given account.
        api("POST", "/v1/feeds/" + feedId + "/comments", a.token, new JSONObject().put("content", text));
    }

    /** a feed with that many comments, on top of the hot list */
    private void talkedAbout(JSONObject feed, Account a, int comments) throws Exception {
        // Every comment is by the feed's own author and reads "顶". Only the count matters for
        // ranking.
        for (int i = 0; i < comments; i++) comment(a, feed.getString("id"), "顶");
    }

    /** the account's topic (feed conversation) of that feed, as the server keeps it */
    private JSONObject topic(Account a, String feedId) throws Exception {
        // This assumes the account has a topic for the feed, since the first result is read
        // without a check.
        return api("GET", "/v1/feeds_conversations?feed_id=" + feedId, a.token, null).getJSONArray("results").getJSONObject(0);
    }

    /** a feed with that many pictures, uploaded as the other client would */
    private JSONObject postPhotos(Account a, String text, int count) throws Exception {
        // Each picture is uploaded first. Its attachment id is gathered as {"id": ...} and the
        // list is then sent as JSON text in the attachments field.
        JSONArray ids = new JSONArray();
        for (int i = 0; i < count; i++) {
            ids.put(new JSONObject().put("id", uploadJpeg(a, "/v1/attachments", "feed").getString("id")));
        }
        return api("POST", "/v1/feeds", a.token, new JSONObject().put("kind", "image").put("body", text).put("attachments", ids.toString()));
    }

    /** types the text and sends it; the comment shows in the list */
    private static void send(final FeedDetailActivity detail, final String text) {
        // The input is typed and sent. The wait ends once the text appears anywhere on the detail
        // screen.
        AppDriver.type(detail, R.id.et_input, text);
        detail.findViewById(R.id.tv_send).performClick();
        AppDriver.waitUntil("the comment " + text, () -> AppDriver.screen(detail).contains(text));
    }

    /** "+" on the nearby page, the text, that many photos from the gallery, 发布; the result goes back to the page */
    private void compose(MainActivity main, String text, int photos) {
        AppDriver.waitUntil("the + button", () -> main.findViewById(R.id.img_create_btn).isShown());
        main.findViewById(R.id.img_create_btn).performClick();
        // The "+" tap starts the create screen for a result, and the request code kept here is
        // used to answer the main screen at the end.
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        // The same start is also queued among the application's started activities. Popping it
        // here keeps the later read of that queue from getting it instead of the picker's intent.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric does not start activities by itself, so the create screen is built by hand
        // from the captured intent.
        ActivityController<CreateFeedActivity> create = Robolectric.buildActivity(CreateFeedActivity.class, forResult.intent).setup();
        AppDriver.type(create.get(), R.id.edt_input, text);

        ArrayList<View> add = new ArrayList<>();
        // The add button is found by its content description, 添加图片.
        create.get().getWindow().getDecorView().findViewsWithText(add, "添加图片", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        AppDriver.tap(add.get(0));
        PhotoWallActivity wall = AppDriver.next(PhotoWallActivity.class);
        GridView grid = wall.findViewById(R.id.grid_photos);
        // The first cells of the grid are checked. The grid follows the provider's order, newest
        // first.
        for (int i = 0; i < photos; i++) grid.getChildAt(i).findViewById(R.id.photo_wall_item_cb).performClick();
        wall.findViewById(R.id.tvNavRight).performClick();
        Intent picked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The picker sends its choice back as a new intent to the create screen, which is
        // delivered here by hand.
        assertEquals(CreateFeedActivity.class.getName(), picked.getComponent().getClassName());
        create.newIntent(picked);
        AppDriver.idle();

        create.get().findViewById(R.id.tvNavRight).performClick();
        // Publishing (tvNavRight) finishes the create screen once the picked photos are ready.
        AppDriver.waitUntil("the picked photos made ready", () -> create.get().isFinishing());
        // by its request code: the picker's intent back to the screen has put another code on the same intent filter
        shadowOf(main).callOnActivityResult(forResult.requestCode, Activity.RESULT_OK, null);
        AppDriver.idle();
    }

    /** JPEG files on the device, with their rows in the media store as the camera app adds them */
    private void galleryPhotos(int count) throws Exception {
        // The fake provider is registered under the media store's authority, so the app's image
        // queries reach it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreImages());
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM");
        for (int i = 0; i < count; i++) {
            File f = new File(dir, "IMG_" + i + ".jpg");
            // The files are 640x480 JPEGs, red for even indexes and blue for odd ones, written to
            // the app's external DCIM directory.
            Files.write(f.toPath(), jpeg(640, 480, i % 2 == 0 ? Color.RED : Color.BLUE));
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
            // DATE_ADDED is in seconds. Adding i makes each later file newer by one second.
            row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
    }

    /** the media store's image table: rows as inserted, newest first */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * The rows are kept in memory for the life of this provider, newest at index 0.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each new row goes to the front. The id returned is the row count after the insert,
            // so the third insert gets id 3.
            rows.add(0, values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order are not used: every row is returned. A column
            // missing from a row comes back null. The projection must be given, since its length
            // is read.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** an HTTP server on that port passing each request on to the base address */
    private static HttpServer relayTo(final String base, int port) throws Exception {
        // The relay binds the loopback address on the given port, normally one found free earlier.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        relay.createContext("/", ex -> {
            // The same path and method are sent on to the base address, with the request body
            // copied across.
            HttpURLConnection c = (HttpURLConnection) new URL(base + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream(); InputStream in = ex.getRequestBody()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            // Only the status code is passed back. A length of -1 sends the response with no body.
            ex.sendResponseHeaders(c.getResponseCode(), -1);
            ex.close();
        });
        relay.start();
        return relay;
    }

    private void friends(Account a, Account b) throws Exception {
        // The friendship is created by each side in turn.
        api("PUT", "/v1/user/friendships/" + b.uid, a.token, null);
        api("PUT", "/v1/user/friendships/" + a.uid, b.token, null);
    }
}
