/*
 * Extends the swipe-to-refresh container so that one chosen descendant, named by the
 * scrollableChildId XML attribute, decides whether the pull gesture may start. The id is read once
 * in the constructor, the view is looked up lazily, and canChildScrollUp reports whether that view
 * can still scroll toward its top.
 */
package com.miveto.momo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.miveto.momo.R;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private int mScrollableChildId;
    private View mScrollableChild;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultiSwipeRefreshLayout);
        mScrollableChildId = typedArray.getResourceId(R.styleable.MultiSwipeRefreshLayout_scrollableChildId, 0);
        // During XML inflation the children are added after the constructor runs, so this lookup
        // can yield null; ensureScrollableChild retries it later.
        mScrollableChild = findViewById(mScrollableChildId);
        typedArray.recycle();
    }

    /**
     * Repeats the lookup only while the cached view is null, so once the view is found the
     * reference is kept.
     */
    private void ensureScrollableChild() {
        if (mScrollableChild == null) {
            mScrollableChild = findViewById(mScrollableChildId);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        ensureScrollableChild();
        // Before API 14 there is no canScrollVertically, so the check is done by hand. A list
        // counts as scrolled if its first visible item is past position 0, or if its first child's
        // top sits above the top padding (for example, top 4 with padding 8).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mScrollableChild instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) mScrollableChild;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return mScrollableChild.getScrollY() > 0;
            }
        } else {
            // A direction of -1 asks whether the view can scroll up; true makes the refresh
            // gesture yield to the child.
            return ViewCompat.canScrollVertically(mScrollableChild, -1);
        }
    }

}
