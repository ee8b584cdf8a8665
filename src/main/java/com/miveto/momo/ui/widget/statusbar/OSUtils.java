package com.miveto.momo.ui.widget.statusbar;

import android.os.Build;
import android.text.TextUtils;

/**
 * Tells the vendor systems whose status bars take dark icons their own way (see StatusBarUtil).
 * MIUI is known by its version system property, read through the hidden
 * android.os.SystemProperties; Flyme by its name in Build.DISPLAY. Elsewhere both are false.
 */
public class OSUtils {

    public static boolean isMiui() {
        return !TextUtils.isEmpty(systemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isFlyme() {
        return Build.DISPLAY.toLowerCase().contains("flyme");
    }

    private static String systemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
