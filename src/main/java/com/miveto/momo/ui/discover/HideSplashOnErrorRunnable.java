/*
 * Hides the splash view of the TinderActivity held by the listener when no splash ad could be
 * loaded.
 */
package com.miveto.momo.ui.discover;

class HideSplashOnErrorRunnable implements Runnable {
    final SplashAdListener listener;

    HideSplashOnErrorRunnable(SplashAdListener splashAdListener) {
        listener = splashAdListener;
    }

    @Override
    public void run() {
        listener.activity.hideSplashView();
    }
}
