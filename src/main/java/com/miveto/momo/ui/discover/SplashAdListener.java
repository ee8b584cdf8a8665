/*
 * Receives splash ad callbacks for a TinderActivity and reacts to only two of them. On dismissal,
 * or when no ad is available, it posts a runnable to the UI thread that hides the splash view,
 * unless the activity is already destroyed. The other callbacks do nothing.
 */
package com.miveto.momo.ui.discover;

import com.miveto.momo.core.LogUtil;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

class SplashAdListener implements SplashADListener {
    final TinderActivity activity;

    SplashAdListener(TinderActivity tinderActivity) {
        activity = tinderActivity;
    }

    @Override
    public void onADPresent() {

    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADTick(long l) {

    }

    @Override
    public void onADDismissed() {
        if (activity.activityDestroyed()) {
            return ;
        }
        activity.getActivity().runOnUiThread(new HideSplashOnDismissRunnable(this));
    }

    @Override
    public void onNoAD(AdError adError) {
        // Logged before the destroyed check, so the error is recorded even after the activity has
        // gone.
        LogUtil.d(activity.TAG, "error " + adError.getErrorMsg());
        if (activity.activityDestroyed()) {
            return ;
        }
        activity.getActivity().runOnUiThread(new HideSplashOnErrorRunnable(this));
    }

    @Override
    public void onADExposure() {

    }
}
