/*
 * Keeps app-wide usage state in a private SharedPreferences file through one lazily created
 * instance bound to the application context. Every setter writes through a single shared Editor
 * and commits synchronously before returning, and getters fall back to fixed defaults when a key
 * is absent. isSensitiveCity combines the stored IP city with a comma-separated list from
 * AppConfig.
 */
package com.miveto.momo.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.AppConfig;

public class UsageStateUtil {

    private static UsageStateUtil instance;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private static final String fileName = "UsageStateUtil";

    public static String keyLogAccount = "logAccount";
    public static String keyClientIP = "clientIP";
    public static String keyClientIPCity = "clientIPCity";

    private UsageStateUtil(Context context) {
        settings = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // One Editor serves every write, so edits staged through getEditor() are also committed by
        // the next setter call.
        editor = settings.edit();
    }

    public static UsageStateUtil getInstance() {
        if (instance == null) {
            // Built on the first call; every later caller shares this object's preferences and
            // editor.
            instance = new UsageStateUtil(MyApplication.getContext());
        }
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return settings;
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    /**
     * Removes every key in this file, including the latest_updates and keyShowUpdateAt entries
     * that UpdateManager reads.
     */
    public void clearAllData(){
        editor.clear();
        editor.commit();
    }


    public void setRateUsState(boolean rated){
        editor.putBoolean("rate_us", rated);
        editor.commit();
    }

    public boolean getRateUsState(){
        return settings.getBoolean("rate_us", false);
    }

    public void setDeterminateRecordAudio(boolean flag){
        editor.putBoolean("determinate_record_audio", flag);
        editor.commit();
    }

    public boolean getDeterminateRecordAudio(){
        return settings.getBoolean("determinate_record_audio", false);
    }

    public String getIP() {
        return settings.getString(keyClientIP, "");
    }

    public void setIP(String ip) {
        editor.putString(keyClientIP, ip);
        editor.commit();
    }

    public String getIPCity() {
        return settings.getString(keyClientIPCity, "");
    }

    public void setIPCity(String ipCity) {
        editor.putString(keyClientIPCity, ipCity);
        editor.commit();
    }

    /**
     * Returns true whenever it cannot decide: an empty list, an unknown city, or a list made only
     * of commas, which split turns into an empty array. Otherwise each entry is matched,
     * untrimmed, as a substring of the city. For example, list "Alpha,Beta" with city "Beta
     * District" gives true, but the entry " Beta" with a leading space would not match.
     */
    public boolean isSensitiveCity() {
        String sensitive_citys = AppConfig.getInstance().getControl("sensitive_citys", "");
        String city = getIPCity();
        if (sensitive_citys.isEmpty() || city.isEmpty()) return true;
        String[] array = sensitive_citys.split(",");
        if (array.length < 1) return true;

        for (int i = 0; i < array.length; i++) {
            if (city.contains(array[i])) {
                return true;
            }
        }

        return false;
    }

    public boolean contains(String key) {
        return settings.contains(key);
    }

    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return settings.getString(key, defValue);
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Gives 0 for an absent key; a key stored with another type makes getInt throw
     * ClassCastException.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return settings.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return settings.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }
}
