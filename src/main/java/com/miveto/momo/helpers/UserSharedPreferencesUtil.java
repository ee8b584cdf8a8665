/*
 * Persists the signed-in user's profile and session in a private SharedPreferences file behind one
 * lazily created instance. Setters write through a shared Editor and commit before returning. The
 * setters for token, nickname, introduction, avatar, pusher ID, mobile, email, location, coin
 * count and VIP expiry then call each registered PrefValueChangedListener in registration order,
 * so listeners that read the store see the new value. isLogined and isVIP derive state from stored
 * timestamps in seconds, compared against the current clock.
 */
package com.miveto.momo.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.miveto.momo.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class UserSharedPreferencesUtil {

    private static UserSharedPreferencesUtil instance;

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private static final String fileName = "SharedPreferences";

    private static final String KEY_USER_ID = "userID";
    private static final String KEY_ACCESS_TOKEN = "v1AccessToken"; // important
    private static final String KEY_AVATAR_URL = "avatarURLString";
    private static final String KEY_PUSHER_ID = "pusherID";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_INTRODUCTION = "introduction";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_IS_ADMIN = "isAdmin";
    private static final String KEY_IS_MUTE = "isMute";
    private static final String KEY_CHAT_MUST_GIFT = "chatMustGift";
    private static final String KEY_VIP = "vipLevel";
    private static final String KEY_VIP_EXPIRED_AT = "vipExpiredAt";
    private static final String KEY_NEED_EXAMINE = "needExamine";
    private static final String KEY_LATITUDE = "latitudeShift";
    private static final String KEY_LONGITUDE = "longitudeShift";
    private static final String KEY_LOCATION_NAME = "userLocationName";
    private static final String KEY_PASWD_VERSION = "pw_version";
    private static final String KEY_DCOIN_COUNT = "dcoinCount";
    private static final String KEY_ETHNIC = "ethnic";
    private String keyTokenExpireAt = "tokenExpireAt";
    private String keyExamineCount = "examine_count";
    private String keyReLoginShowed = "reLoginShowed";
    private String keyNewMigrate = "newMigrate";

    /**
     * Callbacks fired after the matching setter commits. Each receives the setter's argument,
     * except onVipChanged, which gets the recomputed isVIP().
     */
    public interface PrefValueChangedListener{
        void onSetAccessToken(String accessToken);
        void onSetNickname(String nickname);
        void onSetIntroduction(String intro);
        void onSetMobile(String mobile);
        void onSetEmail(String email);
        void onSetLatitude(double latitude);
        void onSetLongitude(double longitude);
        void onSetLocationName(String locationName);
        void onSetAvatarUrl(String avatarURLString);
        void onSetPusherID(String pusherID);
        void onSetDCoin(int dcoinCount);
        void onVipChanged(boolean vip);
    }

    /**
     * A plain list, so adding the same listener twice makes it fire twice per change;
     * removeListener drops one copy, and removing one never added does nothing.
     */
    private List<PrefValueChangedListener> mListeners = new ArrayList<PrefValueChangedListener>();

    private UserSharedPreferencesUtil(Context context){
        settings = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    /**
     * Built on the first call from the application context; all callers then share one settings
     * object, editor and listener list.
     */
    public static UserSharedPreferencesUtil getInstance(){
        if (instance == null){
            instance = new UserSharedPreferencesUtil(MyApplication.getContext());
        }
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return settings;
    }

    /**
     * This Editor is shared, so anything staged through it is committed by the next setter call as
     * well.
     */
    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    /**
     * Listeners run synchronously inside the setter, on whatever thread called it.
     */
    public void addListener(PrefValueChangedListener listener){
        mListeners.add(listener);
    }

    public void removeListener(PrefValueChangedListener listener){
        if(mListeners.contains(listener)){
            mListeners.remove(listener);
        }
    }

    /**
     * Wipes every stored field at once without notifying listeners; afterwards getAccessToken
     * returns null, so isLogined reports false.
     */
    public void clearAllData(){
        editor.clear();
        editor.commit();
    }

    /**
     * Needs both token and user ID present, and an expiry of zero or less means no expiry.
     * Otherwise at least an hour must remain. For example, expiry 10,000 at now 6,000 gives 9,600
     * ≤ 10,000, so the user is logged in; at now 7,000 the sum 10,600 exceeds it, so the user
     * counts as logged out.
     */
    public boolean isLogined() {
        if (getAccessToken() == null || getUserID() == null) return false;
        long tokenExpireAt = getTokenExpireAt();
        long now = System.currentTimeMillis() / 1000;
        // 负数或不设置, 或者距离过期超过 1 小时均认为有效
        return tokenExpireAt <= 0 || now + 3600 <= tokenExpireAt;
    }

    /**
     * Gives null rather than an empty string, and isLogined treats null as not signed in.
     */
    public String getUserID(){
        return settings.getString(KEY_USER_ID, null);
    }

    public void setUserID(String userID){
        editor.putString(KEY_USER_ID, userID);
        editor.commit();
    }

    public String getAccessToken(){
        return settings.getString(KEY_ACCESS_TOKEN, null);
    }

    public void setAccessToken(String accessToken){
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.commit();
        // size() is re-read on each pass, so a listener added during a callback is also called in
        // the same pass.
        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onSetAccessToken(accessToken);
        }
    }

    /**
     * Seconds since the epoch; 0 when unset, which isLogined treats as non-expiring.
     */
    public long getTokenExpireAt() {
        return settings.getLong(keyTokenExpireAt, 0);
    }

    public void setTokenExpireAt(long time) {
        editor.putLong(keyTokenExpireAt, time);
        editor.commit();
    }

    public String getNickname(){
        return settings.getString(KEY_NICKNAME, null);
    }

    public void setNickname(String nickname){
        editor.putString(KEY_NICKNAME, nickname);
        editor.commit();
        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onSetNickname(nickname);
        }
    }

    public String getIntroduction(){
        return settings.getString(KEY_INTRODUCTION, null);
    }

    public void setIntroduction(String introduction){
        editor.putString(KEY_INTRODUCTION, introduction);
        editor.commit();
        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onSetIntroduction(introduction);
        }
    }

    public String getAvatarUrl(){
        return settings.getString(KEY_AVATAR_URL, null);
    }

    public void setAvatarUrl(String avatarURLString){
        editor.putString(KEY_AVATAR_URL, avatarURLString);
        editor.commit();
        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onSetAvatarUrl(avatarURLString);
        }
    }

    public String getPusherID(){
        return settings.getString(KEY_PUSHER_ID, null);
    }

    public void setPusherID(String pusherID){
        editor.putString(KEY_PUSHER_ID, pusherID);
        editor.commit();
        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onSetPusherID(pusherID);
        }
    }

    public boolean getIsAdmin(){
        return settings.getBoolean(KEY_IS_ADMIN, false);
    }

    /**
     * Notifies no listener. Only the setters with a listener loop reach PrefValueChangedListener.
     */
    public void setIsAdmin(boolean isAdmin){
        editor.putBoolean(KEY_IS_ADMIN, isAdmin);
        editor.commit();
    }

    public boolean isMute() {
        return settings.getBoolean(KEY_IS_MUTE, false);
    }

    public void setMute(boolean flag) {
        editor.putBoolean(KEY_IS_MUTE, flag);
        editor.commit();
    }

    public String getMobile(){
        return settings.getString(KEY_MOBILE, null);
    }

    public void setMobile(String mobile){
        editor.putString(KEY_MOBILE, mobile);
        editor.commit();
        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onSetMobile(mobile);
        }
    }

    public String getEmail(){
        return settings.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email){
        editor.putString(KEY_EMAIL, email);
        editor.commit();
        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onSetEmail(email);
        }
    }

    public int getPwVersion(){
        return settings.getInt(KEY_PASWD_VERSION, 0);
    }

    public void setPwVersion(int version){
        editor.putInt(KEY_PASWD_VERSION, version);
        editor.commit();
    }

    public int getVip() {
        return settings.getInt(KEY_VIP, 0);
    }

    /**
     * Notifies nobody even though isVIP depends on it. Call this before setVipExpiredAt so the
     * onVipChanged fired there sees the new level.
     */
    public void setVip(int vip) {
        editor.putInt(KEY_VIP, vip);
        editor.commit();
    }

    public long getVipExpiredAt() {
        return settings.getLong(KEY_VIP_EXPIRED_AT, 0);
    }

    /**
     * Listeners get the combined result of level and expiry, not the raw timestamp passed in.
     */
    public void setVipExpiredAt(long expiredAt) {
        editor.putLong(KEY_VIP_EXPIRED_AT, expiredAt);
        editor.commit();

        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onVipChanged(isVIP());
        }
    }

    /**
     * Needs a positive level and an expiry still in the future. For example, level 2 with expiry
     * 5,000 gives true at now 4,000 and false at now 5,000.
     */
    public boolean isVIP() {
        return  getVip() > 0 && getVipExpiredAt() > System.currentTimeMillis() / 1000;
    }

    public int getDcoinCount(){
        return settings.getInt(KEY_DCOIN_COUNT, 0);
    }

    public void setDcoinCount(int dcoinCount){
        editor.putInt(KEY_DCOIN_COUNT, dcoinCount);
        editor.commit();
        for(int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onSetDCoin(dcoinCount);
        }
    }

    public boolean getChatMustGiftKey(){
        return settings.getBoolean(KEY_CHAT_MUST_GIFT,false);
    }

    public void setChatMustGiftKey(boolean chatMustGift){
        editor.putBoolean(KEY_CHAT_MUST_GIFT, chatMustGift);
        editor.commit();
    }

    // latitudeShift
    public double getLatitude(){
        // Stored as a float, so only about seven significant digits survive and the double
        // returned can differ slightly from what was set; 0 is returned when unset.
        return settings.getFloat(KEY_LATITUDE, 0);
    }

    public void setLatitude(double latitude){
        editor.putFloat(KEY_LATITUDE, (float) latitude);
        editor.commit();
        for (int i = 0; i < mListeners.size(); i++) {
            // Listeners receive the original double, not the narrowed float that a later
            // getLatitude returns.
            mListeners.get(i).onSetLatitude(latitude);
        }
    }

    // longitudeShift
    public double getLongitude(){
        return settings.getFloat(KEY_LONGITUDE, 0);
    }

    public void setLongitude(double longitude){
        editor.putFloat(KEY_LONGITUDE, (float) longitude);
        editor.commit();
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onSetLongitude(longitude);
        }
    }

    public String getLocationName(){
        return settings.getString(KEY_LOCATION_NAME, null);
    }

    public void setLocationName(String locationName){
        editor.putString(KEY_LOCATION_NAME, locationName);
        editor.commit();
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onSetLocationName(locationName);
        }
    }

    public String getEthnic(){
        // Gives an empty string when unset, unlike most string getters here, which return null.
        return settings.getString(KEY_ETHNIC, "");
    }

    public void setEthnic(String ethnic){
        editor.putString(KEY_ETHNIC, ethnic);
        editor.commit();
    }

    public boolean getNeedExamine() {
        return settings.getBoolean(KEY_NEED_EXAMINE, false);
    }

    public void setNeedExamine(boolean needExamine){
        editor.putBoolean(KEY_NEED_EXAMINE, needExamine);
        editor.commit();
    }

    public int getExamineCount(){
        return settings.getInt(keyExamineCount, 0);
    }

    public void setExamineCount(int value){
        editor.putInt(keyExamineCount, value);
        editor.commit();
    }

    public boolean getReLoginShowed() {
        return settings.getBoolean(keyReLoginShowed, false);
    }

    public void setReLoginShowed(boolean flag) {
        editor.putBoolean(keyReLoginShowed, flag);
        editor.commit();
    }

    public boolean getNewMigrate() {
        return settings.getBoolean(keyNewMigrate, false);
    }

    public void setNewMigrate(boolean flag) {
        editor.putBoolean(keyNewMigrate, flag);
        editor.commit();
    }

    public boolean contains(String key) {
        return settings.contains(key);
    }

    /**
     * The generic setters accept any key, including the named ones above, and skip the listener
     * loops of the dedicated setters.
     */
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
     * Gives 0 for an absent key; a key holding another type, such as the long vipExpiredAt, makes
     * getInt throw ClassCastException.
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
