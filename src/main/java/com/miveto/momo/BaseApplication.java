package com.miveto.momo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells its subclass when the app leaves the screen and when it comes back. It counts the started
 * activities: when the count drops to 0 the app has entered the background, and when it rises
 * from 0 the app has resumed, the first start after launch included. Both hooks run on the main
 * thread, where the activity callbacks arrive.
 */
public class BaseApplication extends Application {

    private int startedActivitiesCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivitiesCount++;
                if (startedActivitiesCount == 1) {
                    onApplicationDidResumed();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivitiesCount--;
                if (startedActivitiesCount == 0) {
                    onApplicationDidEnterBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    protected void onApplicationDidEnterBackground() {
    }

    protected void onApplicationDidResumed() {
    }
}
