/*
 * Exercises the Discover and Mine tabs end to end. Each test sets up accounts and their posts,
 * likes, profile views, genders and locations through the API, calls hereAt(50, 10) before
 * launching MainActivity as one account, and then checks the screens against what the server
 * records. The helpers read state straight from views and adapters: grid positions, the top card
 * of the card stack, and the pages inside FragmentDiscover.
 */
package com.miveto.momo.ui.discover;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.miveto.momo.R;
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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs of the Discover tab: the moments wall, swipe cards, who likes me and matches, and visitors. */
public class DiscoverJobsTest extends AppTestCase {

    /**
     * The reader opens m2 from the moments grid, the profile shows m2, and m2's visitors on the
     * server come to include the reader.
     */
    @Test
    public void momentUserOpensTheirProfileAndTheVisitIsRecorded() throws Exception {
        Account me = newAccount("me");
        Account[] posters = {newAccount("m1"), newAccount("m2"), newAccount("m3"), newAccount("m4")};
        for (Account a : posters) postFeed(a, "hi from " + a.nickname);
        hereAt(50, 10);
        MainActivity main = launchAs(me);
        View discover = AppDriver.openTab(main, R.id.tabItemDiscover, FragmentDiscover.class);
        GridView grid = discover.findViewById(R.id.contentView);
        AppDriver.waitUntil("the moment users", () -> cellOf(grid, posters[1]) >= 0);
        int position = cellOf(grid, posters[1]); // the grid's first row is its header
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position to reach the cell view.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("m2's profile", () -> "m2".equals(AppDriver.text(profile, R.id.tv_nickname)));
        // Passes once the reader's uid appears anywhere in the visitors response.
        AppDriver.waitUntil("my visit recorded at m2's", () -> api("GET", "/v1/users/" + posters[1].uid + "/visitors",
                posters[1].token, null).toString().contains("\"uid\":\"" + me.uid + "\""));
    }

    @Test
    public void swipeCardsLikeUnlikeLoadMoreAndFilterByGender() throws Exception {
        Account me = newAccount("me");
        Account[] near = new Account[21]; // with photos, north of me; odd ones women
        for (int i = 1; i <= 21; i++) {
            // For i = 1 the user is c01, gender 2, at latitude 50.01; for i = 21 it is c21, gender
            // 2, at 50.21, all at longitude 10.
            near[i - 1] = withPhoto(String.format("c%02d", i), i % 2 == 1 ? 2 : 1, 50 + i * 0.01, 10);
        }
        hereAt(50, 10);
        MainActivity main = launchAs(me);
        View discover = AppDriver.openTab(main, R.id.tabItemDiscover, FragmentDiscover.class);
        discover.findViewById(R.id.layout_tinder).performClick();
        TinderActivity tinder = AppDriver.next(TinderActivity.class);
        // c01 must be the first card on top, and the passes below expect the cards in the c01 to
        // c21 order.
        AppDriver.waitUntil("c01 on top", () -> "c01".equals(topCard(tinder)));

        tinder.findViewById(R.id.btn_like).performClick(); // c01 liked
        AppDriver.waitUntil("c02 on top", () -> "c02".equals(topCard(tinder)));
        // The like made by the button must reach the server as well as advance the stack.
        AppDriver.waitUntil("the like on the server", () -> likedUsers(me).contains(near[0].uid));
        for (int i = 2; i <= 17; i++) { // passes on c02..c17: three cards remain, the next page comes
            tinder.findViewById(R.id.btn_dislike).performClick();
            String next = String.format("c%02d", i + 1);
            AppDriver.waitUntil(next + " on top", () -> next.equals(topCard(tinder)));
        }
        // c18 is liked through the API, so swiping it left must remove a like the screen did not
        // make.
        like(me, near[17]); // c18 liked from elsewhere
        tinder.findViewById(R.id.btn_dislike).performClick(); // swiped left: no longer liked
        AppDriver.waitUntil("the unlike on the server", () -> !likedUsers(me).contains(near[17].uid));
        for (String next : new String[]{"c19", "c20", "c21"}) {
            tinder.findViewById(R.id.btn_dislike).performClick();
            AppDriver.waitUntil(next + " on top", () -> next.equals(topCard(tinder)));
        }

        settle(); // the next page asked for when the cards ran low: a filter chosen while it loads is dropped
        tinder.findViewById(R.id.tvNavRight).performClick(); // 筛选
        AppDriver.idle();
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "只看女生");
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
        AppDriver.waitUntil("the new counts", () -> "+2".equals(AppDriver.text(main, R.id.tv_like_tips))
                && "+1".equals(AppDriver.text(main, R.id.tv_match_tips)) && "+1".equals(AppDriver.text(main, R.id.tv_view_tips)));
        main.findViewById(R.id.layout_like_bar).performClick();
        LikeMeActivity likers = AppDriver.next(LikeMeActivity.class);
        AppDriver.waitUntil("the empty list", () -> AppDriver.shows(likers, "喜欢你的人会出现在这里"));
        assertNoNames(likers.getWindow().getDecorView(), fan, mate);
        // Opening the likers list clears the like count on the Mine tab.
        assertEquals("", AppDriver.text(main, R.id.tv_like_tips));
        likers.finish();

        // After setControl("show_novip", 1), the match, visitor and Discover pages are each
        // expected to show a count teaser with the VIP products.
        setControl("show_novip", 1);
        main.findViewById(R.id.layout_match_bar).performClick();
        MatchActivity matched = AppDriver.next(MatchActivity.class);
        teaser(matched.getWindow().getDecorView(), "你有1个配对", mate);
        main.findViewById(R.id.layout_view_bar).performClick();
        VisitorActivity visitors = AppDriver.next(VisitorActivity.class);
        teaser(visitors.getWindow().getDecorView(), "有1个人看过你", guest);
        View discover = AppDriver.openTab(main, R.id.tabItemDiscover, FragmentDiscover.class);
        AppDriver.tap(discover, "喜欢我");
        teaser(page(main, DiscoverFragmentLikeMe.class), "有2个人喜欢了你", fan, mate);
        AppDriver.tap(discover, "配对");
        teaser(page(main, DiscoverFragmentMatch.class), "你有1个配对", mate);
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** the grid position of the cell that shows the user, -1 for none */
    private static int cellOf(GridView grid, Account a) {
        // Scans every adapter position; null items such as the header are skipped, and any other
        // item is cast to DiscoveredUser.
        for (int p = 0; p < grid.getCount(); p++) {
            Object item = grid.getItemAtPosition(p);
            if (item != null && a.uid.equals(((DiscoveredUser) item).userID)) return p;
        }
        return -1;
    }

    /** a page of the Discover tab */
    private static View page(MainActivity main, Class<?> type) {
        // Looks for FragmentDiscover among the top-level fragments, then returns the view of its
        // first child fragment of the given type, and fails with AssertionError if none is found.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDiscover) {
                for (android.support.v4.app.Fragment p : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(p)) return p.getView();
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** the non-VIP teaser: the count and the VIP products, none of the names */
    private static void teaser(View root, String count, Account... hidden) {
        // Both the count line and the 1个月VIP product must show before the names are checked.
        AppDriver.waitUntil("the teaser " + count, () -> AppDriver.shows(root, count) && AppDriver.shows(root, "1个月VIP"));
        assertNoNames(root, hidden);
    }

    private static void assertNoNames(View root, Account... hidden) {
        // Fails on the first hidden account whose nickname is shown anywhere under the root.
        for (Account a : hidden) assertFalse(a.nickname + " shown", AppDriver.shows(root, a.nickname));
    }

    /** the name on the top card */
    private static String topCard(TinderActivity tinder) {
        ViewGroup stack = tinder.findViewById(R.id.tsl);
        // Returns null while the stack is empty.
        if (stack.getChildCount() == 0) return null;
        // The last child of the stack is taken as the top card, and its name is read from tv_name.
        return ((TextView) stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.tv_name)).getText().toString();
    }

    /** another user with an avatar photo, of a gender (1 man, 2 woman) at a place */
    private Account withPhoto(String nickname, int gender, double lat, double lng) throws Exception {
        Account a = newAccount(nickname);
        // Sets the gender and location with one PATCH, then uploads a JPEG as the avatar.
        api("PATCH", "/v1/user", a.token, new JSONObject().put("gender", gender).put("latitude", lat).put("longitude", lng));
        uploadJpeg(a, "/v1/user/set_avatar", null);
        return a;
    }
}
