/*
 * Lazily created singleton over a private SharedPreferences file, holding a tourist's gender and
 * birthday. All setters and clearAllData go through the one shared Editor and call commit, so each
 * write is saved synchronously before it returns.
 */
package com.miveto.momo.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.miveto.momo.MyApplication;

public class TouristInfoKeeper {

    private static final String fileName = "TouristInfoKeeper";

    // 保存需要的键
    public static final String KEY_GENDER = "gender";
    public static final String KEY_BIRTHDAY = "birthday";

    /**
     * Built on first getInstance call from the application context, so it does not hold onto any
     * Activity.
     */
    private static TouristInfoKeeper instance;

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    private TouristInfoKeeper(Context context) {
        settings = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // The same Editor is reused for every write; changes made through getEditor and not
        // committed are saved by the next commit from any setter.
        editor = settings.edit();
    }

    public static TouristInfoKeeper getInstance() {
        if (instance == null) {
            instance = new TouristInfoKeeper(MyApplication.getContext());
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
     * Removes every key in this preferences file, not only gender and birthday.
     */
    public void clearAllData() {
        editor.clear();
        editor.commit();
    }

    public int getGender() {
        return settings.getInt(KEY_GENDER, 0);
    }
    public void setGender(int gender) {
        editor.putInt(KEY_GENDER, gender);
        editor.commit();
    }

    public long getBirthday() {
        // Returns -1 when no birthday has been stored; values are whatever unix time the caller
        // saved.
        return settings.getLong(KEY_BIRTHDAY, -1);
    }
    public void setBirthday(long unixTime) {
        editor.putLong(KEY_BIRTHDAY, unixTime);
        editor.commit();
    }
}
