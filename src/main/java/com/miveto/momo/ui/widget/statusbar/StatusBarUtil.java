/*
 * Both helpers act on the activity's current window. setStatusBarFontIconDark only ever sets dark
 * icons and has no way back to light ones; a type other than 0, 1 or 3 does nothing. Reflection
 * failures are logged at debug level and ignored.
 */
package com.miveto.momo.ui.widget.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.miveto.momo.core.LogUtil;

import java.lang.reflect.Field;

/**
 * Status bar icon colour and background colour of an activity's window (Lollipop and later).
 */
public class StatusBarUtil {

    private static final String TAG = "StatusBarUtil";

    /**
     * Dark status bar icons, type 0 the MIUI way, 1 the Flyme way, 3 Android's own (Marshmallow and
     * later). The vendor ways reach their window APIs by reflection and do nothing where these are
     * missing.
     */
    public static void setStatusBarFontIconDark(Activity activity, int type) {
        Window window = activity.getWindow();
        switch (type) {
            case 0:
                try {
                    // A static field, hence getInt(null); a missing class or field throws into the
                    // catch below.
                    int darkMode = Class.forName("android.view.MiuiWindowManager$LayoutParams")
                            .getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
                    // Looked up on the window's runtime class, so the call only succeeds where
                    // that class has a public setExtraFlags(int, int).
                    window.getClass().getMethod("setExtraFlags", int.class, int.class).invoke(window, darkMode, darkMode);
                } catch (Exception e) {
                    LogUtil.d(TAG, "no MIUI dark status bar: " + e);
                }
                break;
            case 1:
                try {
                    WindowManager.LayoutParams params = window.getAttributes();
                    Field darkIcon = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                    Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                    // getDeclaredField also finds non-public fields, which need setAccessible
                    // before they can be read or written.
                    darkIcon.setAccessible(true);
                    meizuFlags.setAccessible(true);
                    // ORs the flag into meizuFlags so its other bits stay set; setAttributes then
                    // applies the changed params to the window.
                    meizuFlags.setInt(params, meizuFlags.getInt(params) | darkIcon.getInt(null));
                    window.setAttributes(params);
                } catch (Exception e) {
                    LogUtil.d(TAG, "no Flyme dark status bar: " + e);
                }
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    View decor = window.getDecorView();
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                break;
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // A translucent status flag keeps the colour from showing, and setStatusBarColor only
        // takes effect while the window draws the system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
