package com.miveto.momo.ui.base;

/**
 * Base of the main screen. Keeps the static isActive flag that NotificationUtils reads (through
 * MainActivity.isActive), and lets the subclass stop its session work in beforeFinish() when back
 * closes the main screen.
 */
public abstract class BaseMainActivity extends BaseActivity {

    /**
     * True while the main screen is in the foreground; no chat notification is shown then.
     */
    public static boolean isActive = false;

    /**
     * Runs just before back closes the main screen.
     */
    protected abstract void beforeFinish();

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onBackPressed() {
        // finish() rather than super.onBackPressed(): newer systems only move a task's root
        // activity to the back, which would leave it alive after beforeFinish has stopped its work.
        beforeFinish();
        finish();
    }
}
