/*
 * Checks that BaseApplication reports going to the background only when no started activity is
 * left, and reports resuming on the first start after that.
 */
package com.miveto.momo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplicationTest.RecordingApplication.class)
public class BaseApplicationTest {

    public static class RecordingApplication extends BaseApplication {
        /**
         * Each callback appends one word, so the string records the order of the calls.
         */
        String events = "";

        @Override
        protected void onApplicationDidEnterBackground() {
            events += "background ";
        }

        @Override
        protected void onApplicationDidResumed() {
            events += "resumed ";
        }
    }

    @Test
    public void backgroundOnlyWhenTheLastStartedActivityStops() {
        RecordingApplication app = (RecordingApplication) RuntimeEnvironment.getApplication();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Starting the first activity alone yields one resumed event.
        assertEquals("resumed ", app.events);

        // Moving to a second screen: it starts before the first one stops.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second activity is still started, so stopping the first one reports nothing.
        first.pause().stop();
        assertEquals("resumed ", app.events);

        second.pause().stop();
        assertEquals("resumed background ", app.events);
        // Starting again after the background event reports a resume once more.
        second.start();
        assertEquals("resumed background resumed ", app.events);
    }
}
