/*
 * Drives the app from its launcher intent through the splash screen, the privacy dialog and an
 * optional permission dialog. It then goes either into the main screen for a saved login or
 * through the entry screen as a tourist, printing each screen and dialog on the way. Each step
 * acts on what the previous one showed, so the order of the steps matters.
 */
package com.miveto.momo;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.EntryActivity;
import com.miveto.momo.ui.activitys.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app as Android does, from its launcher intent inside
 * MyApplication, follows it through its first screens and prints what each one shows. The app
 * talks to the server at the momo.api_base_url setting (the stub server, when it is running).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.miveto.momo");
        System.out.println("launcher intent: " + launcher);
        // setup() runs the activity through create, start and resume, so the splash screen's first
        // dialog is already up when the next line looks for it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println(AppDriver.screen(splash));

        Dialog privacy = ShadowDialog.getLatestDialog();
        System.out.println(AppDriver.dialog(privacy) + "  -> accept");
        privacy.findViewById(R.id.btn_yes).performClick();

        // The permission prompt is optional. Only a showing AlertDialog gets the permissions
        // granted and its positive button pressed; otherwise the flow goes straight on.
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest instanceof AlertDialog && latest.isShowing()) {
            System.out.println(AppDriver.dialog(latest) + "  -> grant");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppDriver.PERMISSIONS);
            ((AlertDialog) latest).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }

        // A login kept in preferences sends the app straight to MainActivity, skipping the entry
        // screen and the tourist step.
        if (MyApplication.getApplication() != null && com.miveto.momo.helpers.UserSharedPreferencesUtil.getInstance().isLogined()) {
            showTabs(AppDriver.next(MainActivity.class));
            return;
        }
        EntryActivity entry = AppDriver.next(EntryActivity.class);
        System.out.println(AppDriver.screen(entry));

        System.out.println("-> browse as a tourist: 男, born 1995-03-08");
        showTabs(AppDriver.enterAsTourist(entry, R.id.tv_male));
    }

    private void showTabs(MainActivity main) {
        int[] tabs = {R.id.tabItemHome, R.id.tabItemNearby, R.id.tabItemDiscover, R.id.tabItemMessage, R.id.tabItemMore};
        for (int tab : tabs) {
            main.findViewById(tab).performClick();
            // Idling after each click lets the tab's posted work run before the screen is printed.
            AppDriver.idle();
            System.out.println(AppDriver.screen(main));
        }
    }
}
