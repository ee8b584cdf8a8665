/*
 * Checks the callbacks of the swipe card stack under Robolectric. A plain `Activity` hosts a
 * `TinderStackLayout` with four string models. `drag` feeds raw touch sequences, and `idle` lets
 * the main looper run the card animations. The listener appends every callback to `events`, so
 * each assertion compares the whole ordered log of exits, remaining counts and clicks.
 */
package com.miveto.momo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.miveto.momo.ui.widget.tinderstack.TinderCardView;
import com.miveto.momo.ui.widget.tinderstack.TinderStackLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TinderStackLayoutTest {

    /**
     * Callbacks are kept in arrival order; duplicates and order both count in the comparisons.
     */
    private final List<String> events = new ArrayList<>();
    private TinderStackLayout stack;

    @Test
    public void dragPastAQuarterOrSwipeCallReportsTheSideAndTheRest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        stack = new TinderStackLayout(activity, null);
        stack.setOnBindListener(new TinderStackLayout.OnBindListener() {
            @Override
            public void onBind(Object model, TinderCardView cardView) {
                cardView.addView(new TextView(cardView.getContext()));
            }
        });
        stack.setOnSwipeListener(new TinderStackLayout.OnSwipeListener() {
            @Override
            public void onLeftExited(Object model) {
                events.add("left " + model);
            }

            @Override
            public void onRightExited(Object model) {
                events.add("right " + model);
            }

            @Override
            public void onNextCount(int remainingCount) {
                events.add("remaining " + remainingCount);
            }

            @Override
            public void onClick(Object model) {
                events.add("click " + model);
            }
        });
        // Attaching the stack to the window gets it laid out, so `getWidth` below is not zero.
        activity.setContentView(stack);
        stack.addItems(Arrays.asList("a", "b", "c", "d"));
        idle();
        // A quarter of the stack's width is the drag distance that separates a card springing back
        // from a card leaving.
        int quarter = stack.getWidth() / 4;

        // A drag of half a quarter lets the card spring back, so nothing is reported.
        drag(quarter / 2);
        assertEquals(new ArrayList<String>(), events);

        // A drag past a quarter to the right sends a out to the right with 3 left. `swipeLeft`
        // then sends b out to the left, and `drag(0)`, a tap, clicks c.
        drag(quarter + 20);
        stack.swipeLeft();
        idle();
        drag(0);
        assertEquals(Arrays.asList("right a", "remaining 3", "left b", "remaining 2", "click c"), events);

        // a swipe still counts when the stack is cleared while the card flies out
        events.clear();
        stack.swipeRight();
        // `clear` runs right after `swipeRight`, before `idle` lets the fly-out finish.
        stack.clear();
        idle();
        assertEquals(Arrays.asList("right c", "remaining 0"), events);
    }

    /**
     * Touches go down at (100, 100), move to half of dx and then to all of dx, and lift at dx, 10
     * ms apart. With dx 0, only the down and up are sent, which makes a tap.
     */
    private void drag(int dx) {
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        if (dx != 0) {
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2f, 100, 0));
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
        // Idling after each gesture lets the settle or exit animation end before the next gesture
        // or check.
        idle();
    }

    private void idle() {
        // Advancing the paused main looper by one second runs the queued callbacks and animation
        // frames due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
