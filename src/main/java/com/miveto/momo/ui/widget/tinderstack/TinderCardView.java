package com.miveto.momo.ui.widget.tinderstack;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * One card of a TinderStackLayout, holding the view its bind listener adds. The top card follows
 * a drag and tilts with it, and swipeLeftView / swipeRightView (set by the bind listener, e.g.
 * "nope" and "like" labels) fade in as it is dragged to that side. Let go beyond a quarter of its
 * width it flies off to that side; let go sooner it goes back. A touch without a drag is a click.
 */
public class TinderCardView extends FrameLayout {

    private static final int DURATION = 300;

    public View swipeLeftView;
    public View swipeRightView;

    final Object model;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private boolean mExiting;

    TinderCardView(Context context, Object model) {
        super(context);
        this.model = model;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private TinderStackLayout stack() {
        return (TinderStackLayout) getParent();
    }

    /**
     * Takes a drag from the card's content, which may handle touches itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getRawX();
            mDownY = ev.getRawY();
            mDragging = false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(ev.getRawX() - mDownX, ev.getRawY() - mDownY) > mTouchSlop;
    }

    /**
     * Raw coordinates, since the card itself moves under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mExiting) {
            return false;
        }
        float dx = event.getRawX() - mDownX;
        float dy = event.getRawY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mDragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mDragging = mDragging || Math.hypot(dx, dy) > mTouchSlop;
                if (mDragging) {
                    setTranslationX(dx);
                    setTranslationY(dy);
                    setRotation(10 * dx / getWidth());
                    showSwipe(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    stack().onCardClick(this);
                } else if (Math.abs(dx) > getWidth() / 4f) {
                    exit(dx > 0);
                } else {
                    goBack();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                goBack();
                break;
        }
        return true;
    }

    /**
     * Fades the label of the side dragged to in, fully at the swipe-off distance.
     */
    void showSwipe(float dx) {
        float alpha = getWidth() > 0 ? Math.min(1f, Math.abs(dx) / (getWidth() / 4f)) : 1f;
        if (swipeLeftView != null) {
            swipeLeftView.setAlpha(dx < 0 ? alpha : 0);
        }
        if (swipeRightView != null) {
            swipeRightView.setAlpha(dx > 0 ? alpha : 0);
        }
    }

    private void goBack() {
        showSwipe(0);
        animate().translationX(0).translationY(0).rotation(0).setDuration(DURATION);
    }

    void exit(final boolean right) {
        if (mExiting) {
            return;
        }
        mExiting = true;
        // Kept now: the stack may be cleared, taking this card away, before the animation ends.
        final TinderStackLayout stack = stack();
        showSwipe(right ? getWidth() : -getWidth());
        animate().translationX((right ? 2 : -2) * getWidth()).rotation(right ? 20 : -20).setDuration(DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        stack.onCardExited(TinderCardView.this, right);
                    }
                });
    }
}
