/*
 * Covers app start: the privacy dialog, the permission requests, loading configs from the server,
 * the splash and the first screen. It also covers browsing as a tourist, the single need-login
 * prompt when the server rejects the stored token, and Faye stopping in the background and
 * reconnecting on return. freshLaunch and launch start the splash, and dialogs are found with
 * ShadowDialog. recordRequests swaps the app's OkHttp client for one that logs each URL and counts
 * unanswered requests in inFlight. deny answers the system permission activity with every
 * permission refused.
 */
package com.miveto.momo.ui.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.OkHttpClientInstance;
import com.miveto.momo.fayeim.FayeIM;
import com.miveto.momo.helpers.UsageStateUtil;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.account.LoginActivity;
import com.miveto.momo.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: starting the app (privacy, permissions, configs, splash ad, first screen), browsing as a
 * tourist, the need-login prompt on a 401, and going to the background and back.
 */
public class StartJobsTest extends AppTestCase {

    /** A fresh install: the launcher intent, no stored state. */
    private SplashActivity freshLaunch() {
        // The launcher intent for the package is the one a user's tap would send.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.miveto.momo");
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /**
     * The privacy reminder is a framework AlertDialog, while the permission dialogs are
     * support-library AlertDialogs, so each needs its own cast.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static android.support.v7.app.AlertDialog latestCompatAlert() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchGoesToEntryAndAReturningUserToMain() throws Exception {
        freshLaunch();
        // btn_yes accepts the privacy dialog, and the permission explanation follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();

        android.support.v7.app.AlertDialog permissions = latestCompatAlert();
        assertTrue(AppDriver.dialog(permissions), AppDriver.dialog(permissions).contains("权限申请"));
        // Granting all permissions before "open" lets the request finish granted, so startup
        // continues.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppDriver.PERMISSIONS);
        permissions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the configs come from the server before the first screen
        AppDriver.next(EntryActivity.class);
        // Reaching the entry screen means the configs were loaded: the API base URL comes from the
        // test server and the first-launch flag is cleared.
        assertEquals(server().baseUrl(), AppConfig.getInstance().apiBaseURL);
        assertFalse(UsageStateUtil.getInstance().getBoolean("keyFirstLaunch", true));

        // logged in, the splash loads its ad (the stand-in has none) and goes on to the main screen
        logIn(newAccount("小明"));
        launch();
        MainActivity main = AppDriver.next(MainActivity.class);
        // The main screen shows all five tab labels.
        for (String tab : new String[]{"首页", "附近", "发现", "消息", "我"}) assertTrue(tab, AppDriver.shows(main, tab));
    }

    @Test
    public void privacyDeclinedTwiceClosesTheAppAndADeniedPermissionStillStarts() {
        SplashActivity splash = freshLaunch();
        // Declining opens a reminder; its negative button quits, and privacy_agree stays false.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 退出应用
        AppDriver.idle();
        assertTrue(splash.isFinishing());
        assertFalse(UsageStateUtil.getInstance().getBoolean("privacy_agree", false));

        // next launch asks again; agreeing from the reminder goes on to the permission request
        splash = freshLaunch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 【同意并继续使用】
        AppDriver.idle();
        latestCompatAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 一键开启
        AppDriver.idle();

        // denied, with the rationale: "权限不足" offers one retry; denied again, startup goes on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        deny(splash);
        android.support.v7.app.AlertDialog retry = latestCompatAlert();
        assertTrue(AppDriver.dialog(retry), AppDriver.dialog(retry).contains("权限不足"));
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重新申请
        AppDriver.idle();
        // The second refusal is accepted and startup reaches the entry screen.
        deny(splash);
        AppDriver.next(EntryActivity.class);
    }

    @Test
    public void aTouristChoosesGenderAndBirthdayAndBrowsesLoggedOut() throws Exception {
        // Recording starts before launch so that the main screen's requests are captured.
        final List<HttpUrl> requests = recordRequests();
        launch();
        // Choosing female gives t_gender 2 in the later requests.
        MainActivity main = AppDriver.enterAsTourist(AppDriver.next(EntryActivity.class), R.id.tv_female);

        main.findViewById(R.id.tabItemMessage).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.screen(main), AppDriver.screen(main).contains("登录后才能和大家聊天哦"));
        main.findViewById(R.id.tabItemMore).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.screen(main), AppDriver.screen(main).contains("登录后查看你的资料、钱包和更多功能"));

        // the main screen's requests carry the tourist's choices and the device
        HttpUrl last = requests.get(requests.size() - 1);
        assertEquals("2", last.queryParameter("t_gender"));
        // t_birthday is in seconds since the epoch and is multiplied by 1000 for Date.
        Date born = new Date(Long.parseLong(last.queryParameter("t_birthday")) * 1000);
        assertEquals("1995-03-08", new SimpleDateFormat("yyyy-MM-dd").format(born));
        // t_uuid is the device id that CommonUtil reports.
        assertEquals(CommonUtil.getUUID(main), last.queryParameter("t_uuid"));

        // later launches go straight to the main screen
        launch();
        AppDriver.next(MainActivity.class);
    }

    @Test
    public void aTokenTheServerRejectsAsksOnceToLogInAgain() throws Exception {
        // the app has run before (its configs are stored); its stored token is one the server
        // does not know
        launch();
        AppDriver.next(EntryActivity.class);
        Account a = newAccount("小红");
        // The token is replaced before logIn stores it, so the app starts with a token the server
        // rejects.
        a.login.getJSONObject("token").put("access_token", "expired-token");
        final List<HttpUrl> requests = recordRequests();
        logIn(a);
        launch();

        // the splash's config refresh gets a 401 and so do the main screen's requests: one prompt
        final Map<String, Intent> started = new HashMap<>();
        // Drains started intents into a map keyed by class name; only two distinct classes, the
        // main screen and the prompt, make the size 2, because repeats of the same class overwrite
        // each other.
        AppDriver.waitUntil("the main screen and the prompt", () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null) started.put(i.getComponent().getClassName(), i);
            return started.size() == 2;
        });
        // Both activities are built from the captured intents, since Robolectric does not start
        // them by itself.
        Robolectric.buildActivity(MainActivity.class, started.get(MainActivity.class.getName())).setup();
        NeedLoginDialogActivity prompt = Robolectric.buildActivity(NeedLoginDialogActivity.class,
                started.get(NeedLoginDialogActivity.class.getName())).setup().get();
        // No request still in flight and a /v1/user request seen means all of the main screen's
        // 401s have been answered, so any extra prompt would already have been started.
        AppDriver.waitUntil("the main screen's requests to be answered",
                () -> inFlight.get() == 0 && requests.toString().contains("/v1/user?"));
        AlertDialog dialog = latestAlert();
        assertTrue(AppDriver.dialog(dialog), AppDriver.dialog(dialog).contains("登录失效，请重新登录"));
        // Confirming opens the login screen, finishes the prompt and logs the user out.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        AppDriver.next(LoginActivity.class);
        assertTrue(prompt.isFinishing());
        assertFalse(UserSharedPreferencesUtil.getInstance().isLogined());
        // Only one prompt may have been started, however many requests failed.
        assertNoMoreStarted(NeedLoginDialogActivity.class);
    }

    @Test
    public void theBackgroundStopsFayeAndComingBackReconnectsAndSyncs() throws Exception {
        Account me = newAccount("小明"), fan = newAccount("小芳");
        logIn(me);
        // Both controllers are kept so that the lifecycle can be driven by hand; the splash is
        // destroyed once the main screen exists.
        ActivityController<SplashActivity> splash = launchController();
        final ActivityController<MainActivity> main = AppDriver.nextController(MainActivity.class);
        splash.pause().stop().destroy();
        AppDriver.waitUntil("Faye to connect", FayeIM::isConnected);

        // Pausing and stopping the main screen disconnects Faye.
        main.pause().stop();
        AppDriver.idle();
        assertFalse(FayeIM.isConnected());

        // while the app is away someone likes me; coming back shows it on the Mine tab
        like(fan, me);
        // Coming back reconnects Faye and syncs, and the Mine tab switches to the unread icon for
        // the like received meanwhile.
        main.start().resume();
        final ImageView mine = main.get().findViewById(R.id.tabImgMore);
        AppDriver.waitUntil("Faye to reconnect and the Mine tab to show news", () -> FayeIM.isConnected()
                && shadowOf(mine.getDrawable()).getCreatedFromResId() == R.drawable.tab_me_unread);
    }

    /**
     * Idles first, then drains every started intent and fails if any of them names the given
     * class.
     */
    private static void assertNoMoreStarted(Class<?> type) {
        AppDriver.idle();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i), i.getComponent() != null
                    && type.getName().equals(i.getComponent().getClassName()));
        }
    }

    /**
     * Shared between the interceptor's request threads and the test's polling, hence atomic.
     */
    private final AtomicInteger inFlight = new AtomicInteger();

    /**
     * Every URL the app's HTTP client asks for from now on, and a count of the requests not yet
     * answered (the client is replaced until the test ends).
     */
    private List<HttpUrl> recordRequests() {
        final List<HttpUrl> urls = new CopyOnWriteArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws java.io.IOException {
                // The count rises before the request goes out and falls in finally, so failed
                // requests count down too.
                inFlight.incrementAndGet();
                urls.add(chain.request().url());
                try {
                    return chain.proceed(chain.request());
                } finally {
                    inFlight.decrementAndGet();
                }
            }
        }).build();
        // The app's static client instance is replaced for the rest of the test, so that every
        // call goes through the interceptor.
        ReflectionHelpers.setStaticField(OkHttpClientInstance.class, "instance", client);
        return urls;
    }

    /** The system's permission prompt (an activity) answers "denied" to every permission. */
    private static void deny(SplashActivity splash) {
        // The next started activity must be the system's permission request; the answer marks
        // every permission in AppDriver.PERMISSIONS as denied.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        int[] denied = new int[AppDriver.PERMISSIONS.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, AppDriver.PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied);
        // The result is dispatched through Activity's hidden method with request code 0, as the
        // system would return it.
        ReflectionHelpers.callInstanceMethod(Activity.class, splash, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, answer));
    }
}
