/*
 * setViewPager builds one tab per adapter page into a LinearLayout row inside this scroll view and
 * listens to the pager. Scroll progress is stored and drives both the automatic scroll of the row
 * and the indicator drawn in onDraw, and a page selection recolours the tabs. Style setters store
 * values and call updateTabStyles, which walks the tabs already made; before setViewPager there
 * are none, so the setters can be called first and setViewPager applies their values to the new
 * tabs. The pager needs its adapter set before setViewPager, which reads the titles once.
 */
package com.miveto.momo.ui.widget.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs titled by the pager adapter's page titles, sharing out any spare width.
 * A thin underline runs along the bottom, and an indicator line in the selected text colour sits
 * under the current tab and follows the pager while it scrolls. Tapping a tab selects its page.
 * Sizes are in pixels; the setters restyle the tabs already made.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabs;
    private final Paint mPaint = new Paint();
    private ViewPager mPager;
    private int mScrollPosition;
    private float mScrollOffset;
    private int mUnderlineHeight;
    private int mIndicatorHeight;
    private int mTextSize;
    private int mTextColor = 0xFF666666;
    private int mSelectedTextColor = 0xFF666666;
    private int mTabBackground;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to at least this view's width, so the tab weights have spare width
        // to share.
        setFillViewport(true);
        // HorizontalScrollView otherwise skips onDraw, and neither line would be drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mUnderlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        mTabs.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Each tab gets its text width plus an equal share of what is left. Example: tabs 80,
            // 100 and 120 wide in 360 get 20 more each, ending at 100, 120 and 140.
            mTabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // Puts the indicator under the current page before any scroll is reported.
        mScrollPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mScrollPosition = position;
                mScrollOffset = positionOffset;
                View tab = mTabs.getChildAt(position);
                // Centres the current tab, shifted toward the next one by the offset. Example: tab
                // left 300, width 100, offset 0.5 and view width 360 give 350 − 130 = 220.
                // HorizontalScrollView clamps this to its scroll range, so tabs near the ends stop
                // at the edge.
                scrollTo((int) (tab.getLeft() + positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateTabStyles();
            }
        });
        updateTabStyles();
    }

    public void setUnderlineHeight(int px) {
        mUnderlineHeight = px;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        mIndicatorHeight = px;
        invalidate();
    }

    public void setTextSize(int px) {
        mTextSize = px;
        updateTabStyles();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        updateTabStyles();
    }

    /**
     * A drawable resource for each tab's background; 0 for none.
     */
    public void setTabBackground(int resId) {
        mTabBackground = resId;
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            // Compared with the pager's current item rather than the scroll position, so the
            // colour changes on selection and not while dragging.
            tab.setTextColor(i == mPager.getCurrentItem() ? mSelectedTextColor : mTextColor);
            // A resource id of 0 removes the background.
            tab.setBackgroundResource(mTabBackground);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        mPaint.setColor(0x1A000000);
        // onDraw works in scrolled content coordinates, so spanning the row's width keeps the
        // underline under every tab however far the row is scrolled.
        canvas.drawRect(0, height - mUnderlineHeight, mTabs.getWidth(), height, mPaint);
        View tab = mTabs.getChildAt(mScrollPosition);
        // No tab at that position, as before setViewPager or with an empty adapter.
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = mTabs.getChildAt(mScrollPosition + 1);
        if (next != null) {
            // Slides both edges toward the next tab by the scroll offset. Example: current tab
            // 0..100, next 100..220 and offset 0.25 give 25..130.
            left += mScrollOffset * (next.getLeft() - left);
            right += mScrollOffset * (next.getRight() - right);
        }
        mPaint.setColor(mSelectedTextColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
    }
}
