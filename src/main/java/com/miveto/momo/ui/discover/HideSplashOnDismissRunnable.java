/*
 * Hides the splash view of the TinderActivity held by the listener when the splash ad is
 * dismissed.
 */
package com.miveto.momo.ui.discover;

class HideSplashOnDismissRunnable implements Runnable {
    final SplashAdListener listener;

    HideSplashOnDismissRunnable(SplashAdListener splashAdListener) {
        listener = splashAdListener;
    }

    @Override
    public void run() {
        listener.activity.hideSplashView();
    }
}
