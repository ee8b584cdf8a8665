/*
 * Base activity that styles the status bar before the window is created, on Lollipop and later,
 * when the immersive flag is set. With light set, it asks StatusBarUtil for dark status bar icons
 * through each applicable path, and it paints the bar a fixed colour only when none of them
 * applied.
 */
package com.miveto.momo.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.miveto.momo.ui.widget.statusbar.OSUtils;
import com.miveto.momo.ui.widget.statusbar.StatusBarUtil;

public abstract class ImmersiveActivity extends AppCompatActivity {

    protected boolean immersive = true;
    protected boolean light = true; // only-if immersive

    protected Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // This runs before super.onCreate, so subclasses must set immersive and light before that
        // call, for example in field initializers.
        immersive();
        super.onCreate(savedInstanceState);
        context = this;
    }

    private void immersive() {

        if (!immersive) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // Dark status bar icons where the system supports it, otherwise a grey status bar
        if (light) {
            // The checks are not exclusive: on API 23 and above the third call also runs after a
            // system-specific one.
            boolean isBgDark = false;
            if (OSUtils.isMiui()) {
                StatusBarUtil.setStatusBarFontIconDark(getActivity(), 0);
                isBgDark = true;
            }
            if (OSUtils.isFlyme()) {
                StatusBarUtil.setStatusBarFontIconDark(getActivity(), 1);
                isBgDark = true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtil.setStatusBarFontIconDark(getActivity(), 3);
                isBgDark = true;
            }

            if (!isBgDark) {
                StatusBarUtil.setStatusBarColor(getActivity(), 0xFFCCCCCC);
            }
        }
    }

    public Activity getActivity() {
        return this;
    }
}
