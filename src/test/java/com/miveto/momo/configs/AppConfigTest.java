/*
 * Checks that AppConfig starts empty on a first launch, and that values passed to update survive
 * dropping the singleton, as a process restart would.
 */
package com.miveto.momo.configs;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Before
    public void setUp() throws Exception {
        restart();
    }

    /** What a new process sees: no AppConfig object yet, only what preferences kept. */
    private static void restart() {
        // Clearing the static instance forces the next getInstance to build a new object.
        // Preferences stay in place within the test, so only what update stored carries over.
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
    }

    @Test
    public void configsFromTheServerAreKeptAcrossARestart() throws Exception {
        AppConfig config = AppConfig.getInstance();
        // First launch: no API base yet (SplashActivity waits for the configs), nested parts usable.
        assertEquals("", config.apiBaseURL);
        assertEquals("", config.fayeIM.imBaseURL);
        assertEquals("", config.aliyunOSS.endpoint);

        // The arguments, in order, are: the API, data and homepage bases; the IM socket and IM
        // REST bases; the OSS endpoint, bucket and callback; and then the control JSON.
        config.update("http://127.0.0.1:1/api", "http://127.0.0.1:1/data", "http://127.0.0.1:1/www",
                "ws://127.0.0.1:1/faye", "http://127.0.0.1:1/im", "http://127.0.0.1:1/oss", "bucket",
                "http://127.0.0.1:1/cb", new JSONObject("{\"show_novip\":1,\"reg_order\":[\"mobile\",\"email\"]}"));
        restart();

        config = AppConfig.getInstance();
        assertEquals("http://127.0.0.1:1/api", config.apiBaseURL);
        assertEquals("http://127.0.0.1:1/data", config.dataBaseURL);
        assertEquals("http://127.0.0.1:1/www", config.homepageBaseURL);
        assertEquals("ws://127.0.0.1:1/faye", config.fayeIM.imBaseURL);
        assertEquals("http://127.0.0.1:1/im", config.fayeIM.apiBaseURL);
        assertEquals("http://127.0.0.1:1/oss", config.aliyunOSS.endpoint);
        assertEquals("bucket", config.aliyunOSS.bucket);
        assertEquals("http://127.0.0.1:1/cb", config.aliyunOSS.callbackURL);
        // show_novip was stored as 1 and comes back as that number rather than its default.
        assertEquals(1, config.getControl("show_novip", 0));
        // Keys missing from the control JSON give back the default that was passed in.
        assertEquals(10, config.getControl("ad_splash_time_lag_limit", 10));
        assertEquals("", config.getControl("sensitive_citys", ""));
        // AppUtil.regOrder parses this text as a JSON array.
        assertEquals("[\"mobile\",\"email\"]", config.getControl("reg_order", ""));
    }
}
