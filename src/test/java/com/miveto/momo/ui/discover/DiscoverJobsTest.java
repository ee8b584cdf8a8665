package com.miveto.momo.ui.discover;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.FragmentDiscover;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.more.LikeMeActivity;
import com.miveto.momo.ui.more.MatchActivity;
import com.miveto.momo.ui.more.VisitorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the Discover tab: the moments wall, swipe cards, who likes me and matches, and visitors. */
public class DiscoverJobsTest extends AppTestCase {

    @Test
    public void momentUserOpensTheirProfileAndTheVisitIsRecorded() throws Exception {
        Account me = newAccount("me");
        Account[] posters = {newAccount("m1"), newAccount("m2"), newAccount("m3"), newAccount("m4")};
        for (Account a : posters) api("POST", "/v1/feeds", a.token, new JSONObject().put("kind", "text").put("body", "hi from " + a.nickname));
        hereAt(50, 10);
        MainActivity main = launchAs(me);
        View discover = discoverTab(main);
        GridView grid = discover.findViewById(R.id.contentView);
        AppDriver.waitUntil("the moment users", () -> cellOf(grid, posters[1]) >= 0);
        int position = cellOf(grid, posters[1]); // the grid's first row is its header
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("m2's profile", () -> "m2".equals(text(profile, R.id.tv_nickname)));
        AppDriver.waitUntil("my visit recorded at m2's", () -> api("GET", "/v1/users/" + posters[1].uid + "/visitors",
                posters[1].token, null).toString().contains("\"uid\":\"" + me.uid + "\""));
    }

    @Test
    public void swipeCardsLikeUnlikeLoadMoreAndFilterByGender() throws Exception {
        Account me = newAccount("me");
        Account[] near = new Account[21]; // with photos, north of me; odd ones women
        for (int i = 1; i <= 21; i++) {
            near[i - 1] = withPhoto(String.format("c%02d", i), i % 2 == 1 ? 2 : 1, 50 + i * 0.01, 10);
        }
        hereAt(50, 10);
        MainActivity main = launchAs(me);
        View discover = discoverTab(main);
        discover.findViewById(R.id.layout_tinder).performClick();
        TinderActivity tinder = AppDriver.next(TinderActivity.class);
        AppDriver.waitUntil("c01 on top", () -> "c01".equals(topCard(tinder)));

        tinder.findViewById(R.id.btn_like).performClick(); // c01 liked
        AppDriver.waitUntil("c02 on top", () -> "c02".equals(topCard(tinder)));
        AppDriver.waitUntil("the like on the server", () -> liked(me).contains(near[0].uid));
        for (int i = 2; i <= 17; i++) { // passes on c02..c17: three cards remain, the next page comes
            tinder.findViewById(R.id.btn_dislike).performClick();
            String next = String.format("c%02d", i + 1);
            AppDriver.waitUntil(next + " on top", () -> next.equals(topCard(tinder)));
        }
        api("POST", "/v1/users/" + me.uid + "/liked_users", me.token, new JSONObject().put("with_uid", near[17].uid)); // c18 liked from elsewhere
        tinder.findViewById(R.id.btn_dislike).performClick(); // swiped left: no longer liked
        AppDriver.waitUntil("the unlike on the server", () -> !liked(me).contains(near[17].uid));
        for (String next : new String[]{"c19", "c20", "c21"}) {
            tinder.findViewById(R.id.btn_dislike).performClick();
            AppDriver.waitUntil(next + " on top", () -> next.equals(topCard(tinder)));
        }

        settle(); // the next page asked for when the cards ran low: a filter chosen while it loads is dropped
        tinder.findViewById(R.id.tvNavRight).performClick(); // 筛选
        AppDriver.idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "只看女生");
        AppDriver.waitUntil("women only", () -> "c03".equals(topCard(tinder))); // c01 is liked
    }

    @Test
    public void aNonVipSeesCountsAndTeasersButNoNames() throws Exception {
        Account me = newAccount("me");
        Account fan = newAccount("fan"), mate = newAccount("mate"), guest = newAccount("guest");
        like(fan, me);
        like(mate, me);
        like(me, mate);
        api("GET", "/v1/users/" + me.uid, guest.token, null); // the guest looks at my profile
        hereAt(50, 10);
        MainActivity main = launchAs(me);
        main.findViewById(R.id.tabItemMore).performClick();
        AppDriver.idle();
        // the server's counts reach the Mine tab; the names stay behind the VIP check
        AppDriver.waitUntil("the new counts", () -> "+2".equals(text(main, R.id.tv_like_tips))
                && "+1".equals(text(main, R.id.tv_match_tips)) && "+1".equals(text(main, R.id.tv_view_tips)));
        main.findViewById(R.id.layout_like_bar).performClick();
        LikeMeActivity likers = AppDriver.next(LikeMeActivity.class);
        AppDriver.waitUntil("the empty list", () -> shows(decor(likers), "喜欢你的人会出现在这里"));
        assertNoNames(decor(likers), fan, mate);
        assertEquals("", text(main, R.id.tv_like_tips));
        likers.finish();

        setControl("show_novip", 1);
        main.findViewById(R.id.layout_match_bar).performClick();
        MatchActivity matched = AppDriver.next(MatchActivity.class);
        teaser(decor(matched), "你有1个配对", mate);
        main.findViewById(R.id.layout_view_bar).performClick();
        VisitorActivity visitors = AppDriver.next(VisitorActivity.class);
        teaser(decor(visitors), "有1个人看过你", guest);
        View discover = discoverTab(main);
        clickText(discover, "喜欢我");
        teaser(page(main, DiscoverFragmentLikeMe.class), "有2个人喜欢了你", fan, mate);
        clickText(discover, "配对");
        teaser(page(main, DiscoverFragmentMatch.class), "你有1个配对", mate);
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** the Discover tab's view (its first page, 发现, shows at once) */
    private View discoverTab(MainActivity main) {
        main.findViewById(R.id.tabItemDiscover).performClick();
        AppDriver.idle();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDiscover) return f.getView();
        }
        throw new AssertionError("no Discover tab");
    }

    /** the grid position of the cell that shows the user, -1 for none */
    private static int cellOf(GridView grid, Account a) {
        for (int p = 0; p < grid.getCount(); p++) {
            Object item = grid.getItemAtPosition(p);
            if (item != null && a.uid.equals(((DiscoveredUser) item).userID)) return p;
        }
        return -1;
    }

    /** a page of the Discover tab */
    private static View page(MainActivity main, Class<?> type) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDiscover) {
                for (android.support.v4.app.Fragment p : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(p)) return p.getView();
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static View decor(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }

    private static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    /** the non-VIP teaser: the count and the VIP products, none of the names */
    private static void teaser(View root, String count, Account... hidden) {
        AppDriver.waitUntil("the teaser " + count, () -> shows(root, count) && shows(root, "1个月VIP"));
        assertNoNames(root, hidden);
    }

    private static void assertNoNames(View root, Account... hidden) {
        for (Account a : hidden) assertFalse(a.nickname + " shown", shows(root, a.nickname));
    }

    private static void like(Account who, Account whom) throws Exception {
        api("POST", "/v1/users/" + who.uid + "/liked_users", who.token, new JSONObject().put("with_uid", whom.uid));
    }

    /** the name on the top card */
    private static String topCard(TinderActivity tinder) {
        ViewGroup stack = tinder.findViewById(R.id.tsl);
        if (stack.getChildCount() == 0) return null;
        return ((TextView) stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.tv_name)).getText().toString();
    }

    private static String liked(Account a) throws Exception {
        return api("GET", "/v1/users/" + a.uid + "/liked_users", a.token, null).toString();
    }

    /** another user with an avatar photo, of a gender (1 man, 2 woman) at a place */
    private Account withPhoto(String nickname, int gender, double lat, double lng) throws Exception {
        Account a = newAccount(nickname);
        api("PATCH", "/v1/user", a.token, new JSONObject().put("gender", gender).put("latitude", lat).put("longitude", lng));
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "avatar.jpg", okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                .build();
        call(new okhttp3.Request.Builder().url(server().baseUrl() + "/v1/user/set_avatar").post(body), a);
        return a;
    }

    /** PATCH /v1/user as that user's client (api(...) runs on HttpURLConnection, which has no PATCH) */
    private static void call(okhttp3.Request.Builder request, Account a) throws Exception {
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(request.header("Authorization", "Token " + a.token).build()).execute()) {
            assertEquals(200, r.code());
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

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
