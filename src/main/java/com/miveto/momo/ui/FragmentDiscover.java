/*
 * Shows a three-tab page holding the fun, like-me and match discover fragments. onCreate caches
 * the display metrics, and onCreateView later relies on them. That method inflates the layout,
 * connects the ViewPager to an adapter built on the child fragment manager, attaches the tab strip
 * to the pager and then styles the strip. The adapter creates each child lazily and keeps it in
 * this fragment's fields.
 */
package com.miveto.momo.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.discover.DiscoverFragmentFun;
import com.miveto.momo.ui.discover.DiscoverFragmentLikeMe;
import com.miveto.momo.ui.discover.DiscoverFragmentMatch;
import com.miveto.momo.ui.widget.astuetz.PagerSlidingTabStrip;

public class FragmentDiscover extends BaseFragment{

    private View mView;

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;

    private DisplayMetrics dm;
    private DiscoverFragmentFun fgmFun;
    private DiscoverFragmentMatch fgmMatch;
    private DiscoverFragmentLikeMe fgmLikeMe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView runs, because setTabsValue converts its dp and sp sizes
        // with these metrics.
        dm = getResources().getDisplayMetrics();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_discover, container, false);

        initComponent();
        bindEvent();

        return mView;
    }

    private void initComponent() {
        pager = (ViewPager) mView.findViewById(R.id.viewPager);
        tabs = (PagerSlidingTabStrip) mView.findViewById(R.id.tabs);

        // With three pages, a limit of two on either side keeps every page alive once created, so
        // switching tabs never rebuilds them.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

        // The strip uses the adapter's count and titles, so the adapter has to be set on the pager
        // first.
        tabs.setViewPager(pager);
        setTabsValue();
    }

    /**
     * applyDimension turns dp and sp into pixels, and the int cast truncates. At a density of 2.75
     * the 2dp indicator is 5.5 and becomes 5px, and 15sp at a scaled density of 3 becomes 45px.
     */
    private void setTabsValue() {
        // 设置Tab底部线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, dm));

        // 设置Tab Indicator的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, dm));

        // 设置Tab标题文字的大小
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                15, dm));

        // 设置Tab标题文字的颜色
        tabs.setTextColor(ContextCompat.getColor(getContext(), R.color.title_tinge));
        tabs.setSelectedTextColor(ContextCompat.getColor(getContext(), R.color.main));

        // 取消点击Tab时的背景色
        tabs.setTabBackground(0);
    }

    private void bindEvent() {

    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * These titles fix the page count at three, so getItem only sees positions 0 to 2, and its
         * default branch falls back to the first page.
         */
        private final String[] titles = {"发现", "喜欢我", "配对"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each child is created on first request and stored in the outer fields, so later
            // requests for the same position return the same instance.
            switch (position) {
                case 0:
                    if (fgmFun == null) {
                        fgmFun = new DiscoverFragmentFun();
                    }
                    return fgmFun;

                case 1:
                    if (fgmLikeMe == null) {
                        fgmLikeMe = new DiscoverFragmentLikeMe();
                    }
                    return fgmLikeMe;

                case 2:
                    if (fgmMatch == null) {
                        fgmMatch = new DiscoverFragmentMatch();
                    }
                    return fgmMatch;

                default:
                    if (fgmFun == null) {
                        fgmFun = new DiscoverFragmentFun();
                    }
                    return fgmFun;
            }
        }
    }

}
