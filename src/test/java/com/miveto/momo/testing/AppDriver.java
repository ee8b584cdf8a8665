package com.miveto.momo.testing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.EntryActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric the way Android would: runs the main looper while network
 * threads work, starts the activities the app asks for, and reads what a screen shows.
 */
public class AppDriver {

    /** What SplashActivity asks the user to grant. */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};

    /** Runs the main looper and lets time pass until the condition holds (at most 40 s). */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 40000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the main looper (e.g. a dialog button's click message). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the next activity the app started, which must be of the given class. */
    public static <T extends Activity> T next(Class<T> type) {
        return nextController(type).get();
    }

    /** As next(type), keeping the controller (to move the screen through its lifecycle). */
    public static <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] intent = new Intent[1];
        waitUntil("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the system's own screens (e.g. a permission prompt) name no component here
                do intent[0] = app.getNextStartedActivity();
                while (intent[0] != null && intent[0].getComponent() == null);
                return intent[0] != null;
            }
        });
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, intent[0]).setup();
    }

    /** The screen the app started last, which it started for a result and must be of the class: created, started and resumed. */
    public static <T extends Activity> T startedForResult(Activity parent, Class<T> type) {
        Intent intent = lastStartedForResult(parent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the app started last, which it started for a result and must have the action (e.g. the gallery's pick). */
    public static Intent startedForResult(Activity parent, String action) {
        Intent intent = lastStartedForResult(parent);
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static Intent lastStartedForResult(Activity parent) {
        idle();
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertTrue("nothing started for a result", started != null && started.requestCode >= 0);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the same start
        return started.intent;
    }

    /** Hands the result the finished activity set back to the activity that started it for a result. */
    public static void returnResult(Activity started, Activity caller) {
        assertTrue(started.getClass().getSimpleName() + " still open", started.isFinishing());
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** Forgets the screens the app started that the test does not open (e.g. the system's permission prompts). */
    public static void forgetStartedActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The title bar text and every visible text of the screen, in layout order. */
    public static String screen(Activity activity) {
        return activity.getClass().getSimpleName() + ": " + oneLine(texts(activity.getWindow().getDecorView()));
    }

    public static String dialog(Dialog dialog) {
        return "dialog: " + oneLine(texts(dialog.getWindow().getDecorView()));
    }

    private static List<String> oneLine(List<String> texts) {
        texts.replaceAll(text -> text.replace('\n', ' '));
        return texts;
    }

    /** The visible texts of a view and the views in it, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The visible TextView under root that shows exactly the text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Taps the visible text under root as a finger would (see tap(view)). */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        tap(view);
    }

    /** A finger on the view: the click reaches the nearest view around it listening for clicks, or else the list row it is in. */
    public static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                idle();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        fail(view + " is not clickable");
    }

    /** The list row (a child of an AdapterView) under root that shows the text. */
    public static View row(View root, String text) {
        View v = find(root, text);
        assertNotNull("nothing shows \"" + text + "\"", v);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    /** A long press on the list row under root that shows the text. */
    public static void longPress(View root, String text) {
        View row = row(root, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Scrolls the list to the row that shows the text and taps it. */
    public static void pick(final ListView list, String text) {
        int row = -1;
        for (int i = 0; i < list.getCount() && row < 0; i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) row = i;
        }
        assertTrue("no row shows " + text, row >= 0);
        final int p = row;
        list.setSelection(p);
        waitUntil(text + " on screen", () -> p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition());
        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
        idle();
    }

    /** Types the text into the activity's EditText of the id. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills a mobile number screen (and its password, where it asks one), confirms the number and
     * enters the SMS code on the check screen that follows, which it returns.
     */
    public static <T extends Activity> T mobileAndCode(Activity screen, String mobile, Class<T> checkScreen) {
        type(screen, R.id.edt_mobile, mobile);
        if (screen.findViewById(R.id.edt_password) != null) type(screen, R.id.edt_password, "secret123");
        screen.findViewById(R.id.btn_next).performClick();
        confirm("(+86)" + mobile);
        T check = next(checkScreen);
        type(check, R.id.edt_verif_code, "2468");
        check.findViewById(R.id.btn_next).performClick();
        return check;
    }

    /** The text of the activity's TextView of the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The latest dialog shows the text; its positive button. */
    public static void confirm(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog(dialog), dialog(dialog).contains(text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The latest dialog, a date picker, set to the date (month 0 is January) and confirmed. */
    public static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** On EntryActivity: browses as a tourist of the gender (R.id.tv_male or R.id.tv_female), born 1995-03-08; the main screen. */
    public static MainActivity enterAsTourist(EntryActivity entry, int gender) {
        entry.findViewById(gender).performClick();
        entry.findViewById(R.id.edt_birthday).performClick();
        pickDate(1995, 2, 8);
        entry.findViewById(R.id.btn_enter).performClick();
        return next(MainActivity.class);
    }

    /** Taps a tab of the main screen; answers the view of the tab's fragment (tabs have views of the same ids). */
    public static View openTab(MainActivity main, int tab, Class<?> fragmentType) {
        main.findViewById(tab).performClick();
        idle();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (fragmentType.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no tab " + fragmentType.getSimpleName());
    }

    /** Another user's profile as every list opens it, once it shows the user's nickname. */
    public static ProfileActivity openProfile(AppTestCase.Account a) {
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), a.uid)).setup().get();
        waitUntil("the profile of " + a.nickname, () -> shows(profile, a.nickname));
        return profile;
    }

    /** A finger dragged over the view, from one point to another (slowly: no fling). */
    public static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int s = 1; s <= 10; s++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 200, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * s / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2300, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2600, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /** Drags the list up by a finger (once at least) until its last row shows. */
    public static void scrollToEnd(AbsListView list) {
        int i = 0;
        do drag(list, list.getWidth() / 2f, list.getHeight() * 0.9f, list.getHeight() * 0.1f);
        while (++i < 40 && list.getLastVisiblePosition() < list.getCount() - 1);
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
    }

    /** A tap on a RangeSeekBar (0..100) at the value. */
    public static void tapSeekBar(View bar, float value) {
        float r = 12 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + r + 1, right = bar.getWidth() - bar.getPaddingRight() - r - 1;
        float x = left + (value + 0.5f) / 100 * (right - left);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle();
    }

    /**
     * A microphone hearing a steady tone (8000 samples a second), an AMR-NB encoder turning each
     * 20 ms frame into one 32-byte frame, and a player that knows a file's length from its size.
     */
    public static void microphoneAndCodec() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1000);
                return sizeInShorts;
            }
        });
        ShadowMediaCodec.addEncoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(3200, 320,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        while (in.remaining() >= 320) {
                            in.position(in.position() + 320);
                            out.put((byte) 0x3C).put(new byte[31]);
                        }
                    }
                }));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                File file = new File(pathOf(source));
                // a WAV: 16 bytes a millisecond after its 44-byte header; an AMR: 32 bytes each 20 ms
                long ms = file.getName().endsWith(".wav") ? (file.length() - 44) / 16 : (file.length() - 6) / 32 * 20;
                return new ShadowMediaPlayer.MediaInfo((int) ms, 0);
            }
        });
    }

    public static String pathOf(DataSource source) {
        return ReflectionHelpers.getField(source, "dataSource");
    }
}
