package com.miveto.momo.ui.people;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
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

import org.json.JSONObject;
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
            woman(String.format("n%02d", i), 40 + i * 0.01, 110);
        }
        hereAt(40, 110);
        MainActivity main = launchAs(me);
        ListView list = nearbyTab(main).findViewById(R.id.content_view);
        AppDriver.waitUntil("nearby people", () -> shows(main, "n01"));
        String screen = AppDriver.screen(main);
        assertTrue(screen, screen.indexOf("n01") < screen.indexOf("n02") && screen.indexOf("n02") < screen.indexOf("n03"));
        assertFalse(screen, screen.contains("n21"));
        assertEquals(40.0, api("GET", "/v1/user", me.token, null).getDouble("latitude"), 0); // the app uploaded where I am

        scrollToEnd(list); // the loading row at the end shows: the next page is asked for
        AppDriver.waitUntil("the next page", () -> list.getCount() > 2 + 20 + 1);
        assertEquals("n21", ((PeopleCardAdapter.PeopleCard) list.getItemAtPosition(2 + 20)).user.nickname); // after the 2 header rows and n01..n20
    }

    @Test
    public void nearbyFilterReloadsAndIsRestoredOnTheNextStart() throws Exception {
        Account me = newAccount("me");
        woman("near", 30.01, 120);
        woman("far", 30.3, 120);
        hereAt(30, 120);
        MainActivity main = launchAs(me);
        View people = nearbyTab(main);
        AppDriver.waitUntil("both women", () -> shows(main, "near") && shows(main, "far"));

        ((View) people.findViewById(R.id.tv_filter).getParent()).performClick();
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_active_two).performClick(); // active within 1 hour
        tapAt(dialog.findViewById(R.id.rangeSeekBarDistance), 10); // within 10 km
        assertEquals("10km", ((TextView) dialog.findViewById(R.id.tv_distance_range)).getText().toString());
        dialog.findViewById(R.id.tv_done).performClick();
        AppDriver.waitUntil("the filtered list", () -> shows(main, "near") && !shows(main, "far"));

        main.finish(); // the user leaves the app and starts it again
        launch();
        MainActivity again = AppDriver.next(MainActivity.class);
        View peopleAgain = nearbyTab(again);
        assertEquals("女 最近活跃 10km", text(peopleAgain, R.id.tv_filter));
        SwipeRefreshLayout refresh = peopleAgain.findViewById(R.id.refresh_view);
        AppDriver.waitUntil("the list reloaded", () -> !refresh.isRefreshing());
        assertTrue(shows(again, "near"));
        assertFalse(shows(again, "far"));
    }

    @Test
    public void shakeFindsAUserWhoOpensTheirProfile() throws Exception {
        Account me = newAccount("me");
        Account other = woman("shaker", 20.01, 110);
        api("GET", "/v1/shakes?type=user&curr_times=0", other.token, null); // she shakes a moment before me
        hereAt(20, 110);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)); // the phone's accelerometer
        MainActivity main = launchAs(me);
        nearbyTab(main).findViewById(R.id.tvNavLeft).performClick(); // 摇一摇
        ShakeActivity shake = AppDriver.next(ShakeActivity.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 20 m/s² on one axis: a shake
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20f, 9.8f, 0f}).build());
        AppDriver.waitUntil("the user found", () -> shake.findViewById(R.id.layout_result).getVisibility() == View.VISIBLE);
        assertTrue(AppDriver.screen(shake), AppDriver.screen(shake).contains("shaker, 1.11km"));

        shake.findViewById(R.id.layout_result).performClick();
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        assertEquals(other.uid, profile.getIntent().getStringExtra("key_user_id"));
        AppDriver.waitUntil("her profile", () -> AppDriver.screen(profile).contains("shaker"));
    }

    @Test
    public void radarLeadsToLuckyUsers() throws Exception {
        Account me = newAccount("me");
        newAccount("lucky");
        hereAt(21, 110);
        MainActivity main = launchAs(me);
        nearbyTab(main).findViewById(R.id.tvNavRight).performClick(); // 雷达
        RadarActivity radar = AppDriver.next(RadarActivity.class);
        LuckyUserActivity lucky = AppDriver.next(LuckyUserActivity.class); // after 6 s
        assertTrue(radar.isFinishing());
        ListView list = lucky.findViewById(R.id.contentView);
        AppDriver.waitUntil("lucky users", () -> list.getAdapter().getCount() > 1);

        View row = list.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
        list.performItemClick(row, 0, 0);
        ProfileActivity profile = AppDriver.next(ProfileActivity.class);
        AppDriver.waitUntil("that user's profile", () -> ((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString().equals(name));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** the Nearby tab's view (the Home tab has views of the same ids) */
    private View nearbyTab(MainActivity main) {
        main.findViewById(R.id.tabItemNearby).performClick();
        AppDriver.idle();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentPeople) return f.getView();
        }
        throw new AssertionError("no Nearby tab");
    }

    private static boolean shows(MainActivity main, String text) {
        return AppDriver.screen(main).contains(", " + text + ",");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    /** another user: a woman at the given place */
    private Account woman(String nickname, double lat, double lng) throws Exception {
        Account a = newAccount(nickname);
        api("PATCH", "/v1/user", a.token, new JSONObject().put("gender", 2).put("latitude", lat).put("longitude", lng));
        return a;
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

    /** PATCH /v1/user as that user's client (api(...) runs on HttpURLConnection, which has no PATCH) */
    /** drags the list up by a finger until its last row shows */
    private static void scrollToEnd(ListView list) {
        for (int i = 0; i < 40 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(list, list.getWidth() / 2f, list.getHeight() * 0.9f, list.getHeight() * 0.1f);
        }
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
    }

    private static void drag(View v, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int s = 1; s <= 10; s++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 200, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * s / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2300, MotionEvent.ACTION_MOVE, x, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2600, MotionEvent.ACTION_UP, x, toY, 0));
        AppDriver.idle();
    }

    /** a tap on a RangeSeekBar (0..100) at the given value */
    private static void tapAt(View bar, float value) {
        float r = 12 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + r + 1, right = bar.getWidth() - bar.getPaddingRight() - r - 1;
        float x = left + (value + 0.5f) / 100 * (right - left);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }
}
