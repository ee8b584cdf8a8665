package com.miveto.momo.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * An AdapterView laying its items out from left to right, each at its measured width and this
 * view's height (a wrap_content height is taken from the first item), scrolled by dragging and
 * flinging. Only the items in sight are children. With a single view type, items that leave the
 * view are handed back to the adapter as convertViews.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public interface RunningOutOfDataListener {
        void onRunningOutOfData();
    }

    private ListAdapter mAdapter;
    /** Adapter position of the first child, and that child's left edge. */
    private int mFirstPosition;
    private int mFirstLeft;
    /** Scrolling asked for and not yet laid out. */
    private int mPendingDx;
    private boolean mDataChanged;
    private final List<View> mScrap = new ArrayList<>();
    private final Scroller mScroller;
    private int mLastFlingX;
    private final GestureDetector mGestureDetector;
    private ViewPager mViewPager;
    private RunningOutOfDataListener mRunningOutOfDataListener;
    private int mRunningOutOfDataThreshold;
    /** Reported once until the adapter's data changes. */
    private boolean mRunningOutOfDataReported;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            mRunningOutOfDataReported = false;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable mRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mPendingDx += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastFlingX = 0;
                mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * The pager holding this view; it is kept from taking this view's horizontal drags.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    /**
     * The listener is told once when fewer than threshold items remain right of the last one in
     * sight, and again only after the adapter's data has changed.
     */
    public void setRunningOutOfDataListener(RunningOutOfDataListener listener, int threshold) {
        mRunningOutOfDataListener = listener;
        mRunningOutOfDataThreshold = threshold;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // The old adapter's rows are neither shown nor handed to the new one as convertViews.
        removeAllViewsInLayout();
        mScrap.clear();
        setSelection(0);
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position starts at the left edge.
     */
    @Override
    public void setSelection(int position) {
        mFirstPosition = position;
        mFirstLeft = 0;
        mPendingDx = 0;
        mScroller.forceFinished(true);
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mViewPager != null) {
            // The pager clears this on every ACTION_DOWN it dispatches, so it is set again here.
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mViewPager.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mViewPager.requestDisallowInterceptTouchEvent(false);
            }
        }
        boolean handled = super.dispatchTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev) || handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && !mAdapter.isEmpty()) {
            View child = itemView(0);
            measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            scrap(child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDataChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            // Rebuilt from the same first position, as far as the data still reaches.
            mDataChanged = false;
            while (getChildCount() > 0) {
                removeChild(0);
            }
            mFirstPosition = Math.max(0, Math.min(mFirstPosition, mAdapter.getCount() - 1));
        }
        if (mScroller.computeScrollOffset()) {
            mPendingDx += mScroller.getCurrX() - mLastFlingX;
            mLastFlingX = mScroller.getCurrX();
            post(mRequestLayout);
        }
        int dx = mPendingDx;
        mPendingDx = 0;
        fill(dx);

        // Neither end may be scrolled inwards: the last item stops at the right edge, and the
        // first at the left edge (which wins when all items fit).
        View last = getChildAt(getChildCount() - 1);
        if (last != null && mFirstPosition + getChildCount() == mAdapter.getCount() && last.getRight() < getWidth()) {
            fill(last.getRight() - getWidth());
            mScroller.forceFinished(true);
        }
        if (mFirstPosition == 0 && mFirstLeft > 0) {
            fill(mFirstLeft);
            mScroller.forceFinished(true);
        }

        if (mRunningOutOfDataListener != null && !mRunningOutOfDataReported
                && mAdapter.getCount() - (mFirstPosition + getChildCount()) < mRunningOutOfDataThreshold) {
            mRunningOutOfDataReported = true;
            mRunningOutOfDataListener.onRunningOutOfData();
        }
    }

    /**
     * Moves the children dx to the left, adds the items coming into sight on either side and
     * removes those gone out of it.
     */
    private void fill(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(-dx);
        }
        mFirstLeft -= dx;
        int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mFirstLeft;
        while (right < getWidth() && mFirstPosition + getChildCount() < mAdapter.getCount()) {
            View child = addItem(mFirstPosition + getChildCount(), -1);
            child.layout(right, getPaddingTop(), right + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            right += child.getMeasuredWidth();
        }
        while (mFirstLeft > 0 && mFirstPosition > 0) {
            mFirstPosition--;
            View child = addItem(mFirstPosition, 0);
            mFirstLeft -= child.getMeasuredWidth();
            child.layout(mFirstLeft, getPaddingTop(), mFirstLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        while (getChildCount() > 0 && getChildAt(0).getRight() <= 0) {
            mFirstLeft = getChildAt(0).getRight();
            removeChild(0);
            mFirstPosition++;
        }
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= getWidth()) {
            removeChild(getChildCount() - 1);
        }
    }

    private View addItem(int position, int index) {
        View child = itemView(position);
        addViewInLayout(child, index, child.getLayoutParams(), true);
        measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    private View itemView(int position) {
        View convertView = mAdapter.getViewTypeCount() == 1 && !mScrap.isEmpty() ? mScrap.remove(mScrap.size() - 1) : null;
        View child = mAdapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return child;
    }

    private void measureItem(View child, int heightSpec) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        int widthSpec = params.width >= 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), params.height));
    }

    private void removeChild(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        scrap(child);
    }

    private void scrap(View child) {
        if (mAdapter.getViewTypeCount() == 1) {
            mScrap.add(child);
        }
    }
}
