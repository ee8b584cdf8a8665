/*
 * Drives the app end to end through the Nearby tab. Each test creates accounts through the server
 * API and places them with `woman(...)`, sets the device position with `hereAt`, and launches
 * `MainActivity` as a user. `AppDriver` then opens tabs, waits for text on screen and picks up
 * each activity that is started next. The tests cover nearest-first listing with paging, a filter
 * that is kept after a restart, shake matching, and the radar that hands over to the lucky-user
 * list.
 */
package com.miveto.momo.ui.people;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.FragmentPeople;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.more.LuckyUserActivity;
import com.miveto.momo.ui.more.RadarActivity;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.more.shake.ShakeActivity;
import com.miveto.momo.ui.people.adapter.PeopleCardAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the Nearby tab: nearby people and their filter, shake, radar. */
public class PeopleJobsTest extends AppTestCase {

    @Test
    public void nearbyPeopleNearestFirstWithPaging() throws Exception {
        Account me = newAccount("me");
        // 21 women (a man's first filter shows women) north of me, made in an order other than by distance
        for (int i : new int[]{3, 1, 21, 2, 20, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}) {
            // Two-digit names keep one name from being a substring of another (n1 would match
            // n10), so each text search hits one card. Latitude 40 + i × 0.01 puts n01 at 40.01
            // and n21 at 40.21, so distance grows with the number.
            woman(String.format("n%02d", i), 40 + i * 0.01, 110);
        }
        // Standing at 40, 110, due south of all 21 women on the same longitude, makes
        // nearest-first order n01, n02 … n21.
        hereAt(40, 110);
        MainActivity main = launchAs(me);
        ListView list = AppDriver.openTab(main, R.id.tabItemNearby, FragmentPeople.class).findViewById(R.id.content_view);
        AppDriver.waitUntil("nearby people", () -> AppDriver.shows(main, "n01"));
        String screen = AppDriver.screen(main);
        // Positions in the screen dump show the cards are sorted by distance and not by creation
        // order, in which n03 came first.
        assertTrue(screen, screen.indexOf("n01") < screen.indexOf("n02") && screen.indexOf("n02") < screen.indexOf("n03"));
        // n21 is absent, so the first page stops at 20 people.
        assertFalse(screen, screen.contains("n21"));
        assertEquals(40.0, api("GET", "/v1/user", me.token, null).getDouble("latitude"), 0); // the app uploaded where I am

        AppDriver.scrollToEnd(list); // the loading row at the end shows: the next page is asked for
        // 2 header rows, 20 cards and the loading row make 23 rows, so a count above that means
        // the second page was appended.
        AppDriver.waitUntil("the next page", () -> list.getCount() > 2 + 20 + 1);
        assertEquals("n21", ((PeopleCardAdapter.PeopleCard) list.getItemAtPosition(2 + 20)).user.nickname); // after the 2 header rows and n01..n20
    }

    @Test
    public void nearbyFilterReloadsAndIsRestoredOnTheNextStart() throws Exception {
        Account me = newAccount("me");
        // At about 111 km per degree of latitude, "near" is about 1.11 km away and "far" about 33
        // km, so only "near" is inside the 10 km limit set below.
        woman("near", 30.01, 120);
        woman("far", 30.3, 120);
        hereAt(30, 120);
        MainActivity main = launchAs(me);
        View people = AppDriver.openTab(main, R.id.tabItemNearby, FragmentPeople.class);
        AppDriver.waitUntil("both women", () -> AppDriver.shows(main, "near") && AppDriver.shows(main, "far"));

        ((View) people.findViewById(R.id.tv_filter).getParent()).performClick();
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_active_two).performClick(); // active within 1 hour
        AppDriver.tapSeekBar(dialog.findViewById(R.id.rangeSeekBarDistance), 10); // within 10 km
        // The label next to the seek bar already shows the chosen distance before Done applies it.
        assertEquals("10km", ((TextView) dialog.findViewById(R.id.tv_distance_range)).getText().toString());
        dialog.findViewById(R.id.tv_done).performClick();
        AppDriver.waitUntil("the filtered list", () -> AppDriver.shows(main, "near") && !AppDriver.shows(main, "far"));

        main.finish(); // the user leaves the app and starts it again
        launch();
        MainActivity again = AppDriver.next(MainActivity.class);
        View peopleAgain = AppDriver.openTab(again, R.id.tabItemNearby, FragmentPeople.class);
        // After the restart, the label is built from the gender, activity and distance choices
        // that were saved. `trim` drops spacing around the text.
        assertEquals("女 最近活跃 10km", ((TextView) peopleAgain.findViewById(R.id.tv_filter)).getText().toString().trim());
        SwipeRefreshLayout refresh = peopleAgain.findViewById(R.id.refresh_view);
        // Waiting for the refresh to end makes the checks below see the reloaded, filtered list
        // and not an earlier state.
        AppDriver.waitUntil("the list reloaded", () -> !refresh.isRefreshing());
        assertTrue(AppDriver.shows(again, "near"));
        assertFalse(AppDriver.shows(again, "far"));
    }

    @Test
    public void shakeFindsAUserWhoOpensTheirProfile() throws Exception {
        Account me = newAccount("me");
        Account other = woman("shaker", 20.01, 110);
        // The shake is sent with her token, so the server records it as hers.
        api("GET", "/v1/shakes?type=user&curr_times=0", other.token, null); // she shakes a moment before me
        hereAt(20, 110);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow sensor manager so that `getDefaultSensor` below
        // returns it and the shake screen has a sensor to listen on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)); // the phone's accelerometer
        MainActivity main = launchAs(me);
        AppDriver.openTab(main, R.id.tabItemNearby, FragmentPeople.class).findViewById(R.id.tvNavLeft).performClick(); // 摇一摇
        ShakeActivity shake = AppDriver.next(ShakeActivity.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 20 m/s² on one axis: a shake
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20f, 9.8f, 0f}).build());
        AppDriver.waitUntil("the user found", () -> shake.findViewById(R.id.layout_result).getVisibility() == View.VISIBLE);
        // She stands 0.01° north, about 1.11 km away, and the result shows this distance after her
        // nickname.
        assertTrue(AppDriver.screen(shake), AppDriver.screen(shake).contains("shaker, 1.11km"));

        shake.findViewById(R.id.layout_result).performClick();
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        // The profile opens for her uid, passed in the `key_user_id` extra.
        assertEquals(other.uid, profile.getIntent().getStringExtra("key_user_id"));
        AppDriver.waitUntil("her profile", () -> AppDriver.screen(profile).contains("shaker"));
    }

    @Test
    public void radarLeadsToLuckyUsers() throws Exception {
        Account me = newAccount("me");
        // A second account gives the lucky list someone to show besides me.
        newAccount("lucky");
        hereAt(21, 110);
        MainActivity main = launchAs(me);
        AppDriver.openTab(main, R.id.tabItemNearby, FragmentPeople.class).findViewById(R.id.tvNavRight).performClick(); // 雷达
        RadarActivity radar = AppDriver.next(RadarActivity.class);
        LuckyUserActivity lucky = AppDriver.next(LuckyUserActivity.class); // after 6 s
        // The radar screen has finished by the time the lucky list opens.
        assertTrue(radar.isFinishing());
        ListView list = lucky.findViewById(R.id.contentView);
        AppDriver.waitUntil("lucky users", () -> list.getAdapter().getCount() > 1);

        View row = list.getChildAt(0);
        // The name is read before the click so the profile that opens can be matched to this row.
        String name = ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
        list.performItemClick(row, 0, 0);
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("that user's profile", () -> AppDriver.text(profile, R.id.tv_nickname).equals(name));
    }
}
