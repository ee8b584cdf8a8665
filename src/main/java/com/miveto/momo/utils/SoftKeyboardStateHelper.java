/*
 * Registers itself as a global layout listener on the root view in its constructor. On each layout
 * pass it measures how far the visible window frame stops short of the root view's bottom. A flag
 * remembers the last state, so listeners hear only the change from closed to open or back.
 */
package com.miveto.momo.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the layout of a root view and tells its listeners when the soft keyboard opens or
 * closes: the keyboard counts as open while it hides more than a quarter of the root view.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private final View activityRootView;
    private boolean isSoftKeyboardOpened = false;

    public SoftKeyboardStateHelper(View activityRootView) {
        this.activityRootView = activityRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = activityRootView.getRootView().getHeight();
        // Example: a root 1920 px tall with the visible frame's bottom at 1100 hides 820 px. That
        // is above 1920/4 = 480, so listeners get onSoftKeyboardOpened(820).
        int hiddenHeight = rootHeight - visible.bottom;
        if (!isSoftKeyboardOpened && hiddenHeight > rootHeight / 4) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(hiddenHeight);
            }
        } else if (isSoftKeyboardOpened && hiddenHeight <= rootHeight / 4) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    /**
     * Listeners added later are not told the current state, and a listener added twice is called
     * twice.
     */
    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }
}
