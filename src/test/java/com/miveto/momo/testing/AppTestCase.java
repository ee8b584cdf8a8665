package com.miveto.momo.testing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.miveto.momo.MyApplication;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.OkHttpClientInstance;
import com.miveto.momo.fayeim.core.IMCore;
import com.miveto.momo.helpers.AppHelper;
import com.miveto.momo.helpers.OnlineConfigUtil;
import com.miveto.momo.helpers.UsageStateUtil;
import com.miveto.momo.models.LoginUser;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.NoticeListActivity;
import com.miveto.momo.ui.activitys.SplashActivity;
import com.miveto.momo.ui.base.BaseMainActivity;
import com.miveto.momo.ui.chat.ChatBase_Activity;
import com.miveto.momo.utils.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app runs against the stub server (one per test JVM, on a free port,
 * which the momo.api_base_url setting names). Other users are made through the server's own API.
 * After each test the app's process-wide singletons are cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static StubServer server;

    protected static StubServer server() {
        return server;
    }

    @Before
    public void startServer() {
        if (server == null) server = StubServer.start(0);
        System.setProperty("momo.api_base_url", server.baseUrl());
    }

    @After
    public void endProcess() throws Exception {
        // the screens' static "in the foreground" flags, as a new process has them
        BaseMainActivity.isActive = false;
        NoticeListActivity.isActive = false;
        ChatBase_Activity.chattingConversationID = "";
        // nothing of this test may answer into the next one: the app's requests under way (and
        // those their answers start) end, then the IM session stops
        settle();
        IMCore.destroy();
        settle();
        for (String key : controlsSet) server.setControl(key, null);
        String[][] singletons = {
                {"com.miveto.momo.configs.AppConfig", "instance"},
                {"com.miveto.momo.core.CoreConfig", "instance"},
                {"com.miveto.momo.core.network.OkHttpClientInstance", "instance"},
                {"com.miveto.momo.helpers.UsageStateUtil", "instance"},
                {"com.miveto.momo.helpers.UserSharedPreferencesUtil", "instance"},
                {"com.miveto.momo.helpers.TouristInfoKeeper", "instance"},
                {"com.miveto.momo.core.Audio.RecordMeter", "mInstance"},
                {"com.miveto.momo.core.Audio.player.PlayerMeter", "mInstance"},
                {"com.miveto.momo.helpers.serviceapis.UsersAPI$UniqueUserSimpleInfo", "instance"}};
        for (String[] s : singletons) ReflectionHelpers.setStaticField(Class.forName(s[0]), s[1], null);
    }

    /** Waits until the app's requests, and what their answers start, have ended. */
    protected static void settle() {
        Dispatcher http = OkHttpClientInstance.getInstance().dispatcher();
        int[] quiet = {0};
        AppDriver.waitUntil("the app's requests to end",
                () -> (http.runningCallsCount() + http.queuedCallsCount() == 0 ? ++quiet[0] : (quiet[0] = 0)) > 5);
    }

    /** A user registered on the server by email; the answer is the server's login JSON. */
    public static class Account {
        public String uid, token, email, password = "secret123", nickname;
        public JSONObject login;
    }

    protected Account newAccount(String nickname) throws Exception {
        String email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Account a = account(api("POST", "/v1/account/register", null, new JSONObject()
                .put("email", email).put("password", "secret123").put("nickname", nickname)
                .put("gender", 1).put("birthday", 631152000L)));
        a.nickname = nickname;
        a.email = email;
        return a;
    }

    /** The account of the server's login JSON. */
    protected static Account account(JSONObject login) throws Exception {
        Account a = new Account();
        a.login = login;
        a.uid = login.getJSONObject("user").getString("uid");
        a.token = login.getJSONObject("token").getString("access_token");
        return a;
    }

    /** The account of this device only (registered by its UUID, no password). */
    protected static Account deviceAccount(String nickname) throws Exception {
        return account(api("POST", "/v1/account/uuid_register", null, new JSONObject()
                .put("uuid", CommonUtil.getUUID(RuntimeEnvironment.getApplication())).put("nickname", nickname)));
    }

    /** Binds a mobile number on the server (the SMS code is checked by the SMS service); the app's start-up sync brings it in. */
    protected static Account withMobile(Account a) throws Exception {
        api("POST", "/v1/account/bind_mobile", a.token, new JSONObject().put("area_code", "86")
                .put("mobile", "139" + (10000000 + new Random().nextInt(89999999))).put("verify_code", "123456"));
        return a;
    }

    /** Another user: a woman at the given place. */
    protected Account woman(String nickname, double lat, double lng) throws Exception {
        Account a = newAccount(nickname);
        api("PATCH", "/v1/user", a.token, new JSONObject().put("gender", 2).put("latitude", lat).put("longitude", lng));
        return a;
    }

    /** One user likes another, as that user's client would. */
    protected static void like(Account who, Account whom) throws Exception {
        api("POST", "/v1/users/" + who.uid + "/liked_users", who.token, new JSONObject().put("with_uid", whom.uid));
    }

    /** The server's list of the users the account likes. */
    protected static String likedUsers(Account a) throws Exception {
        return api("GET", "/v1/users/" + a.uid + "/liked_users", a.token, null).toString();
    }

    /** A text feed of the user; answers the server's feed. */
    protected static JSONObject postFeed(Account a, String text) throws Exception {
        return api("POST", "/v1/feeds", a.token, new JSONObject().put("kind", "text").put("body", text));
    }

    /** Calls the stub server as another client would; answers the JSON body. */
    protected static JSONObject api(String method, String path, String token, JSONObject body) throws Exception {
        RequestBody content = body != null ? RequestBody.create(MediaType.parse("application/json"), body.toString())
                : HttpMethod.requiresRequestBody(method) ? RequestBody.create(null, new byte[0]) : null;
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path).method(method, content);
        if (token != null) request.header("Authorization", "Token " + token);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            String text = response.body().string();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** Uploads a JPEG picture to the path as the user's client (in a form with the module, when given); answers the JSON body. */
    protected static JSONObject uploadJpeg(Account a, String path, String module) throws Exception {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (module != null) form.addFormDataPart("module", module);
        form.addFormDataPart("file", "photo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg(64, 64, Color.BLUE)));
        Request request = new Request.Builder().url(server.baseUrl() + path).header("Authorization", "Token " + a.token)
                .post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
            String text = response.body().string();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** What the URL serves (the server must answer it). */
    protected static byte[] download(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(url, 200, response.code());
            return response.body().bytes();
        }
    }

    /** A JPEG picture of one colour. */
    protected static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A picture in the phone's gallery: a JPEG file in its pictures folder. */
    protected static File photoFile(int width, int height) throws Exception {
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_" + width + "x" + height + ".jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), jpeg(width, height, Color.rgb(200, 120, 40)));
        return photo;
    }

    /** Taps the picture, then the choice of its dialog that opens the gallery, which answers the photo. */
    protected static void pickFromGallery(Activity activity, View picture, String choice, File photo) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picture.performClick();
        AppDriver.idle();
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice);
        Intent pick = AppDriver.startedForResult(activity, Intent.ACTION_PICK);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppDriver.idle();
    }

    /** The platform's last known location, with the permission to read it. */
    protected static void hereAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /**
     * Sets a control on the server, as its operator would, and lets the app fetch the configs
     * again as it does after a login; the control is taken back after the test.
     */
    protected void setControl(String key, Object value) {
        server.setControl(key, value);
        controlsSet.add(key);
        final boolean[] done = new boolean[1];
        FurtherAction end = new FurtherAction() {
            @Override
            public void execute() {
                done[0] = true;
            }
        };
        OnlineConfigUtil.startGetConfigs(end, end);
        AppDriver.waitUntil("the configs", () -> done[0]);
    }

    private final List<String> controlsSet = new ArrayList<>();

    /** What LoginActivity does once the server accepts a login. */
    protected static void logIn(Account a) {
        AppHelper.saveTokenAndUserInfoOfLoginUser(LoginUser.parse(a.login));
        MyApplication.getApplication().reset();
    }

    /** Starts the app from its launcher as a returning user (privacy accepted, permissions asked before). */
    protected static SplashActivity launch() {
        return launchController().get();
    }

    /** As launch(), keeping the controller (to move the screen through its lifecycle). */
    protected static ActivityController<SplashActivity> launchController() {
        // what an earlier run of the app started and nobody opened is gone with its process
        AppDriver.forgetStartedActivities();
        UsageStateUtil.getInstance().setBoolean("privacy_agree", true);
        UsageStateUtil.getInstance().setBoolean("keyFirstLaunch", false);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.miveto.momo");
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    /** Logs the account in and starts the app to its main screen. */
    protected static MainActivity launchAs(Account a) {
        logIn(a);
        launch();
        return AppDriver.next(MainActivity.class);
    }
}
