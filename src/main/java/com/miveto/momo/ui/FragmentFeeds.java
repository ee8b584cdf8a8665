/*
 * Shows the feeds screen as four tabs (nearby, hot, circle, discover) in a ViewPager linked to a
 * styled tab strip. After the views are set up, it creates a PermissionLocationHelper whose
 * callback starts location and asks it to check location permission. Permission results from the
 * system are handed back to that helper. The adapter keeps the child fragments in fields, and the
 * outer fragment uses the nearby one to pass on back presses and the create-button animation.
 */
package com.miveto.momo.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.helpers.PermissionLocationHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.feeds.FeedsFragmentCircle;
import com.miveto.momo.ui.feeds.FeedsFragmentDiscover;
import com.miveto.momo.ui.feeds.FeedsFragmentHot;
import com.miveto.momo.ui.feeds.FeedsFragmentNearby;
import com.miveto.momo.ui.widget.astuetz.PagerSlidingTabStrip;

public class FragmentFeeds extends BaseFragment{

    private View mView;

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;

    private DisplayMetrics dm;
    private FeedsFragmentNearby fgmNearby;
    private FeedsFragmentHot fgmHot;
    private FeedsFragmentCircle fgmCircle;
    private FeedsFragmentDiscover fgmDiscover;

    // 定位权限帮助类
    PermissionLocationHelper permissionLocationHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dm = getResources().getDisplayMetrics();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_feeds, container, false);

        initComponent();
        bindEvent();

        // 检查权限和开启定位
        permissionLocationHelper = new PermissionLocationHelper(getActivity(), new PermissionLocationHelper.Callback() {
            @Override
            public void onLocationCheck() {
                // 直接开启定位
                MyApplication.getApplication().startLocation();
            }
        });
        // Runs right after the helper is built; whenever the helper invokes onLocationCheck, the
        // callback above starts location through MyApplication.
        permissionLocationHelper.doWithCheckLocationPermission();


        return mView;
    }

    private void initComponent() {
        pager = (ViewPager) mView.findViewById(R.id.viewPager);
        tabs = (PagerSlidingTabStrip) mView.findViewById(R.id.tabs);

        MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
        // Four pages with a limit of three keep every tab's fragment alive once created.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);

        tabs.setViewPager(pager);
        setTabsValue();

        // Logged-out users land on the hot tab, while logged-in users stay on the first page,
        // nearby.
        if(!UserSharedPreferencesUtil.getInstance().isLogined()){
            // 未登录时切换到热门
            pager.setCurrentItem(1);
        }
    }

    /**
     * The helper is only assigned in onCreateView, so this relies on the view having been created
     * before a permission result arrives. The code and grant results are passed through unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        permissionLocationHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Text here is 16sp, which becomes 48px at a scaled density of 3; the int casts truncate any
     * fractional pixels.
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
                16, dm));

        // 设置Tab标题文字的颜色
        tabs.setTextColor(ContextCompat.getColor(getContext(), R.color.title_tinge));
        tabs.setSelectedTextColor(ContextCompat.getColor(getContext(), R.color.main));

        // 取消点击Tab时的背景色
        tabs.setTabBackground(0);
    }

    private void bindEvent() {

    }

    /**
     * Does nothing until the nearby page exists; fgmNearby is set either by getItem or by
     * instantiateItem.
     */
    public void startCreateBtnAnimation(){
        if(fgmNearby != null){
            fgmNearby.startCreateBtnAnimation();
        }
    }

    /**
     * FragmentFeeds 先拦截返回事件，然后交给 FeedsFragmentNearby 处理
     * @return bool
     */
    public boolean onBackPressed(){
        // Returns the nearby page's answer, or false when that page has not been created.
        if(fgmNearby != null){
            return fgmNearby.onBackPressed();
        }

        return false;
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles = {"附近", "热门", "圈子", "发现"};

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
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem reuses a fragment the FragmentManager already holds, for
            // example after the activity is recreated, and calls getItem only when none exists.
            // Capturing the result keeps fgmNearby pointing at the page actually shown, which
            // startCreateBtnAnimation and onBackPressed depend on.
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item instanceof FeedsFragmentNearby) {
                fgmNearby = (FeedsFragmentNearby) item;
            }
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            // Each child is created on first request and kept in the outer fields, so repeated
            // calls for a position return the same instance.
            switch (position) {
                case 0:
                    if (fgmNearby == null) {
                        fgmNearby = new FeedsFragmentNearby();
                    }
                    return fgmNearby;

                case 1:
                    if (fgmHot == null) {
                        fgmHot = new FeedsFragmentHot();
                    }
                    return fgmHot;

                case 2:
                    if (fgmCircle == null) {
                        fgmCircle = new FeedsFragmentCircle();
                    }
                    return fgmCircle;

                case 3:
                    if (fgmDiscover == null) {
                        fgmDiscover = new FeedsFragmentDiscover();
                    }
                    return fgmDiscover;

                default:
                    if (fgmNearby == null) {
                        fgmNearby = new FeedsFragmentNearby();
                    }
                    return fgmNearby;
            }
        }
    }

}
