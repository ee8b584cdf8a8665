/*
 * Keeps the server-supplied addresses and a JSON object of named controls in one shared instance,
 * backed by a private preferences file named "AppConfig". The constructor loads every field from
 * that file, using "" for any missing key. update overwrites the fields in memory and then writes
 * them all back. The getControl methods read single values from the controls object, falling back
 * to the caller's default.
 */
package com.miveto.momo.configs;

import android.content.Context;
import android.content.SharedPreferences;

import com.miveto.momo.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The addresses and controls that GET /v1/configs hands out (OnlineConfigUtil fills them through
 * update). They are kept in preferences, so after a restart getInstance has the last values at
 * once; before the first fetch every address is "".
 */
public class AppConfig {

    /**
     * Built on the first getInstance call from the application context; every later caller gets
     * the same object and sees the fields update writes.
     */
    private static AppConfig instance;
    private SharedPreferences settings;
    private static final String fileName = "AppConfig";

    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_DATA_BASE_URL = "data_base_url";
    private static final String KEY_HOMEPAGE_BASE_URL = "homepage_base_url";
    private static final String KEY_FAYEIM_IM_BASE_URL = "fayeim_im_base_url";
    private static final String KEY_FAYEIM_API_BASE_URL = "fayeim_api_base_url";
    private static final String KEY_OSS_ENDPOINT = "aliyunoss_endpoint";
    private static final String KEY_OSS_BUCKET = "aliyunoss_bucket";
    private static final String KEY_OSS_CALLBACK_URL = "aliyunoss_callback_url";
    /**
     * The controls object is stored as its JSON text, for example "{}" when there are none.
     */
    private static final String KEY_CONTROLS = "controls";

    public String apiBaseURL;
    public String dataBaseURL;
    public String homepageBaseURL;
    /**
     * Both groups exist from the start, so the constructor and update can assign their fields
     * directly; their own "" defaults are overwritten at once.
     */
    public FayeIMConfig fayeIM = new FayeIMConfig();
    public AliyunOSSConfig aliyunOSS = new AliyunOSSConfig();
    private JSONObject controls;

    public static class FayeIMConfig {
        public String imBaseURL = "";
        public String apiBaseURL = "";
    }

    public static class AliyunOSSConfig {
        public String endpoint = "";
        public String bucket = "";
        public String callbackURL = "";
    }

    private AppConfig(Context context) {
        settings = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        apiBaseURL = settings.getString(KEY_API_BASE_URL, "");
        dataBaseURL = settings.getString(KEY_DATA_BASE_URL, "");
        homepageBaseURL = settings.getString(KEY_HOMEPAGE_BASE_URL, "");
        fayeIM.imBaseURL = settings.getString(KEY_FAYEIM_IM_BASE_URL, "");
        fayeIM.apiBaseURL = settings.getString(KEY_FAYEIM_API_BASE_URL, "");
        aliyunOSS.endpoint = settings.getString(KEY_OSS_ENDPOINT, "");
        aliyunOSS.bucket = settings.getString(KEY_OSS_BUCKET, "");
        aliyunOSS.callbackURL = settings.getString(KEY_OSS_CALLBACK_URL, "");
        // Stored text that does not parse as a JSON object falls back to an empty object, so
        // controls is never null.
        try {
            controls = new JSONObject(settings.getString(KEY_CONTROLS, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            controls = new JSONObject();
        }
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig(MyApplication.getContext());
        }
        return instance;
    }

    /**
     * Takes the values as given ("" for a field the server left out) and stores them. A null
     * controls object counts as no controls.
     */
    public void update(String apiBaseURL, String dataBaseURL, String homepageBaseURL, String imBaseURL,
                       String fayeApiBaseURL, String ossEndpoint, String ossBucket, String ossCallbackURL,
                       JSONObject controls) {
        this.apiBaseURL = apiBaseURL;
        this.dataBaseURL = dataBaseURL;
        this.homepageBaseURL = homepageBaseURL;
        fayeIM.imBaseURL = imBaseURL;
        fayeIM.apiBaseURL = fayeApiBaseURL;
        aliyunOSS.endpoint = ossEndpoint;
        aliyunOSS.bucket = ossBucket;
        aliyunOSS.callbackURL = ossCallbackURL;
        this.controls = controls != null ? controls : new JSONObject();

        // Each address is stored under its own key; a null address clears the key, so it reads
        // back as "" after a restart. commit writes the file before returning, on the calling
        // thread.
        settings.edit()
                .putString(KEY_API_BASE_URL, apiBaseURL)
                .putString(KEY_DATA_BASE_URL, dataBaseURL)
                .putString(KEY_HOMEPAGE_BASE_URL, homepageBaseURL)
                .putString(KEY_FAYEIM_IM_BASE_URL, imBaseURL)
                .putString(KEY_FAYEIM_API_BASE_URL, fayeApiBaseURL)
                .putString(KEY_OSS_ENDPOINT, ossEndpoint)
                .putString(KEY_OSS_BUCKET, ossBucket)
                .putString(KEY_OSS_CALLBACK_URL, ossCallbackURL)
                .putString(KEY_CONTROLS, this.controls.toString())
                .commit();
    }

    /**
     * A value that is not a string comes back as its text, so the array under "reg_order" reads
     * as its JSON text.
     */
    public String getControl(String key, String def) {
        // A missing key gives def.
        return controls.optString(key, def);
    }

    public int getControl(String key, int def) {
        // A number is truncated and numeric text is parsed, so 3.7 or "3.7" gives 3; a missing key
        // or text that is not a number gives def.
        return controls.optInt(key, def);
    }
}
