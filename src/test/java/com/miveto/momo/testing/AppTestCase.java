package com.miveto.momo.testing;

import android.content.Intent;

import com.miveto.momo.MyApplication;
import com.miveto.momo.fayeim.core.IMCore;
import com.miveto.momo.helpers.AppHelper;
import com.miveto.momo.helpers.UsageStateUtil;
import com.miveto.momo.models.LoginUser;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import stubserver.StubServer;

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
        IMCore.destroy();
        String[][] singletons = {
                {"com.miveto.momo.configs.AppConfig", "instance"},
                {"com.miveto.momo.core.CoreConfig", "instance"},
                {"com.miveto.momo.helpers.UsageStateUtil", "instance"},
                {"com.miveto.momo.helpers.UserSharedPreferencesUtil", "instance"},
                {"com.miveto.momo.helpers.TouristInfoKeeper", "instance"},
                {"com.miveto.momo.core.Audio.RecordMeter", "mInstance"},
                {"com.miveto.momo.core.Audio.player.PlayerMeter", "mInstance"},
                {"com.miveto.momo.helpers.serviceapis.UsersAPI$UniqueUserSimpleInfo", "instance"}};
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A user registered on the server by email; the answer is the server's login JSON. */
    public static class Account {
        public String uid, token, email, password = "secret123", nickname;
        public JSONObject login;
    }

    protected Account newAccount(String nickname) throws Exception {
        Account a = new Account();
        a.nickname = nickname;
        a.email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        a.login = api("POST", "/v1/account/register", null, new JSONObject()
                .put("email", a.email).put("password", a.password).put("nickname", nickname)
                .put("gender", 1).put("birthday", 631152000L));
        a.uid = a.login.getJSONObject("user").getString("uid");
        a.token = a.login.getJSONObject("token").getString("access_token");
        return a;
    }

    /** Calls the stub server as another client would; answers the JSON body. */
    protected static JSONObject api(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        String text = bytes.toString("UTF-8");
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** What LoginActivity does once the server accepts a login. */
    protected void logIn(Account a) {
        AppHelper.saveTokenAndUserInfoOfLoginUser(LoginUser.parse(a.login));
        MyApplication.getApplication().reset();
    }

    /** Starts the app from its launcher as a returning user (privacy accepted, permissions asked before). */
    protected SplashActivity launch() {
        UsageStateUtil.getInstance().setBoolean("privacy_agree", true);
        UsageStateUtil.getInstance().setBoolean("keyFirstLaunch", false);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.miveto.momo");
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Logs the account in and starts the app to its main screen. */
    protected MainActivity launchAs(Account a) {
        logIn(a);
        launch();
        return AppDriver.next(MainActivity.class);
    }
}
