/*
 * Hosts the gift screen: a ViewPager with two tabs, received gifts first and sent gifts second,
 * under a sliding tab strip that follows the pager. onCreate reads the display metrics, builds the
 * pager and strip, styles the strip, and wires the back button to finish. MyPagerAdapter serves
 * the two fragments from activity fields and creates each one the first time it is asked for.
 */
package com.miveto.momo.ui.more.gift;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.astuetz.PagerSlidingTabStrip;

/**
 * 礼物
 */
public class GiftsActivity extends BaseActivity {
    /**
     * Cached by MyPagerAdapter.getItem, so each position always gets the same fragment instance.
     */
    private FragmentReceived fgmReceived;
    private FragmentSent fgmSent;

    private ViewPager pager;
    private PagerSlidingTabStrip tabs; // 标题栏tabs

    private DisplayMetrics dm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_activity_gifts);
        // Read before initComponent because setTabsValue uses it to turn dp and sp values into
        // pixels.
        dm = getResources().getDisplayMetrics();
        initComponent();
        bindEvent();
    }


    private void initComponent() {
        pager = (ViewPager) findViewById(R.id.viewPager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        // The adapter is set first so the strip can read the page count and titles from it.
        tabs.setViewPager(pager);

        // Sizes are turned into pixels with applyDimension and cut off by the int cast, e.g. 1 dp
        // at density 1.5 gives 1.5, stored as 1, and 2 dp gives 3.
        setTabsValue();
    }

    private void bindEvent() {
        findViewById(R.id.ivNavLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // tabs 属性设置
    private void setTabsValue() {
        // 设置Tab底部线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        // 设置Tab Indicator的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
        // 设置Tab标题文字的大小
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, dm));
        tabs.setTextColor(ContextCompat.getColor(getActivity(), R.color.title_tinge)); // 默认颜色
        tabs.setSelectedTextColor(ContextCompat.getColor(getActivity(), R.color.main));
        // 设置点击tab时的背景色（达到无效果）,0表示无效果。
        tabs.setTabBackground(0);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The order of this array sets the page order and, through getCount, the number of pages.
         */
        private final String[] titles = {"收到礼物", "送出礼物"};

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
            // FragmentPagerAdapter calls getItem only when it has no fragment for that position;
            // this returns the cached instance or creates it the first time.
            switch (position) {
                case 0:
                    if (fgmReceived == null) {
                        fgmReceived = new FragmentReceived();
                    }
                    return fgmReceived;
                case 1:
                    if (fgmSent == null) {
                        fgmSent = new FragmentSent();
                    }
                    return fgmSent;
            }
            // Any position other than 0 or 1 falls back to the received fragment.
            if (fgmReceived == null) {
                fgmReceived = new FragmentReceived();
            }
            return fgmReceived;
        }
    }
}
