package com.miveto.momo.ui.widget.tinderstack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards, one per item, of which the first STACK_SIZE are on screen, the first item on
 * top. The bind listener fills each card as it joins the stack. The top card is swiped off by a
 * drag (see TinderCardView) or by swipeLeft()/swipeRight(); the swipe listener then hears which
 * side it left by, and how many items remain (on cards and waiting). A tap on the top card is a
 * click on its item.
 */
public class TinderStackLayout extends FrameLayout {

    public interface OnBindListener {
        void onBind(Object model, TinderCardView cardView);
    }

    public interface OnSwipeListener {
        void onLeftExited(Object model);

        void onRightExited(Object model);

        void onNextCount(int remainingCount);

        void onClick(Object model);
    }

    private static final int STACK_SIZE = 3;

    /** The items not yet on a card; addItem positions count from the first of them. */
    private final List<Object> mWaiting = new ArrayList<>();
    private OnBindListener mBindListener;
    private OnSwipeListener mSwipeListener;

    public TinderStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBindListener(OnBindListener listener) {
        mBindListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mSwipeListener = listener;
    }

    public void addItem(int position, Object item) {
        mWaiting.add(Math.min(position, mWaiting.size()), item);
        fill();
    }

    public void addItems(List<?> items) {
        mWaiting.addAll(items);
        fill();
    }

    public void clear() {
        mWaiting.clear();
        removeAllViews();
    }

    public void swipeLeft() {
        if (getChildCount() > 0) {
            ((TinderCardView) getChildAt(getChildCount() - 1)).exit(false);
        }
    }

    public void swipeRight() {
        if (getChildCount() > 0) {
            ((TinderCardView) getChildAt(getChildCount() - 1)).exit(true);
        }
    }

    /**
     * Each new card goes under the others, and is in place before it is bound, so that a bind
     * listener adding an item (at position 0: the next to come) does not reorder the stack.
     */
    private void fill() {
        while (getChildCount() < STACK_SIZE && !mWaiting.isEmpty()) {
            Object model = mWaiting.remove(0);
            TinderCardView card = new TinderCardView(getContext(), model);
            addView(card, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mBindListener.onBind(model, card);
            card.showSwipe(0);
        }
    }

    void onCardExited(TinderCardView card, boolean right) {
        removeView(card);
        if (right) {
            mSwipeListener.onRightExited(card.model);
        } else {
            mSwipeListener.onLeftExited(card.model);
        }
        fill();
        mSwipeListener.onNextCount(getChildCount() + mWaiting.size());
    }

    void onCardClick(TinderCardView card) {
        mSwipeListener.onClick(card.model);
    }
}
