/*
 * The page count lives in mCount, which setRvBannerData sets before notifying the adapter.
 * SlideAdapter then builds each page and hands its views to the switch listener, while page clicks
 * and page selections go to the other two listeners. One runnable that reposts itself drives the
 * timed switches: attaching posts it, detaching removes it, and a touch removes it on down and
 * posts it afresh on up or cancel. The switch and switched listeners are called without a null
 * check, so they are to be set before data with any items is given.
 */
package com.miveto.momo.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * A pager of slides that moves on to the next one every few seconds (after the last, back to the
 * first) while it is attached and not touched. Each page holds an image, a title line over its
 * bottom (hidden until the listener shows it) and an ad container (hidden too); the switch
 * listener fills them for a position of the caller's list.
 */
public class RecyclerSlideshow extends ViewPager {

    public interface OnSwitchRvBannerListener {
        void switchBanner(int position, AppCompatImageView imageView, TextView title, FrameLayout adContainer);
    }

    public interface OnRvBannerSwitchedListener {
        void onSwitched(int position);
    }

    public interface OnRvBannerClickListener {
        void onClick(int position);
    }

    /**
     * Milliseconds between switches, and also the wait after attaching or after a finger lifts.
     */
    private static final long INTERVAL = 4000;

    /**
     * Taken from the list at each setRvBannerData call, so that the caller changing its list in
     * between does not change the pager's count behind its back.
     */
    private int mCount;
    private OnSwitchRvBannerListener mSwitchListener;
    private OnRvBannerSwitchedListener mSwitchedListener;
    private OnRvBannerClickListener mClickListener;

    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            // Counts of 0 and 1 give nothing to move to, and a count of 0 would also divide by
            // zero.
            if (mCount > 1) {
                // Example: with 3 slides, item 2 goes to (2 + 1) % 3 = 0, scrolling smoothly back
                // to the first.
                setCurrentItem((getCurrentItem() + 1) % mCount, true);
            }
            // Reposted even when nothing moved, so switching starts by itself once data with two
            // or more slides arrives.
            postDelayed(this, INTERVAL);
        }
    };

    public RecyclerSlideshow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new SlideAdapter());
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // ViewPager reports the timed switches made by setCurrentItem here as well as
                // swipes.
                mSwitchedListener.onSwitched(position);
            }
        });
    }

    public void setRvBannerData(List<?> data) {
        mCount = data.size();
        // Together with POSITION_NONE in getItemPosition, this has every page rebuilt and filled
        // again by the switch listener.
        getAdapter().notifyDataSetChanged();
    }

    public void setOnSwitchRvBannerListener(OnSwitchRvBannerListener listener) {
        mSwitchListener = listener;
    }

    public void setOnRvBannerSwitchedListener(OnRvBannerSwitchedListener listener) {
        mSwitchedListener = listener;
    }

    public void setOnRvBannerClickListener(OnRvBannerClickListener listener) {
        mClickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach posts one runnable, and the matching detach removes it.
        postDelayed(mAdvance, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before the detach goes through, so no pending switch runs after the pager leaves
        // the window.
        removeCallbacks(mAdvance);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A finger on the pager stops the timer, so a slide does not change under it.
            removeCallbacks(mAdvance);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Removing first keeps a single runnable pending; with two pending the pager would
            // switch twice per interval.
            removeCallbacks(mAdvance);
            postDelayed(mAdvance, INTERVAL);
        }
        return super.dispatchTouchEvent(ev);
    }

    private class SlideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mCount;
        }

        /**
         * Every page is made again after a data change.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Context context = container.getContext();
            FrameLayout page = new FrameLayout(context);
            AppCompatImageView image = new AppCompatImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView title = new TextView(context);
            // 8dp turned into pixels for this screen's density.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            title.setPadding(padding, padding, padding, padding);
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(0x66000000);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setVisibility(GONE);
            page.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            FrameLayout adContainer = new FrameLayout(context);
            adContainer.setVisibility(GONE);
            // Added last, the ad container lies over both image and title once it is made visible.
            page.addView(adContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position this page was built for, captured when the page was
                    // made.
                    mClickListener.onClick(position);
                }
            });
            container.addView(page);
            // Called once the page is in the container, with this page's own views to fill.
            mSwitchListener.switchBanner(position, image, title, adContainer);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page itself, as instantiateItem returns it, which is also what
            // isViewFromObject relies on.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
