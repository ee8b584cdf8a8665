/*
 * Shows one circle in a two-page pager, a feeds page and a detail page, with a custom tab bar that
 * follows the pager selection. The circle, and optional preloaded feeds, arrive through the
 * application's shared tempData map: the static createIntent methods put them there, and onCreate
 * reads them and removes them. onCreate then builds the views, pushes the passed circle to any
 * fragments that already exist, and asks the server for fresh circle info, whose parsed result
 * replaces the field and is pushed again. A registered receiver repeats that fetch whenever a
 * circle-updated broadcast names this circle's id.
 */
package com.miveto.momo.ui.circles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.widget.astuetz.PagerSlidingTabStrip;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONObject;

public class CircleActivity extends BaseActivity {
    /**
     * Keys into the application-wide tempData map. createIntent writes under them and onCreate
     * reads and then removes them, so both sides must use the same keys.
     */
    private static final String KEY_CIRCLE = "key_circle";
    private static final String KEY_FEEDS  = "key_feeds";
    /**
     * Set from tempData in onCreate and replaced by each successful server parse. The activity
     * finishes early when it is null, so the methods that run after that check can dereference it.
     */
    private DiscoveredCircle circle;

    // 启动时携带过来的feeds
    private ArrayList<DiscoveredFeed> broughtFeeds = null;

    // components
    private ViewPager          pager;
    private PagerSlidingTabStrip tabs;

    private View     layoutItemHome;
    private TextView tvHome;
    private View     layoutItemDetail;
    private TextView tvDetail;

    /**
     * Opened only after the null-circle check and closed in onDestroy; it stays null when onCreate
     * finished early.
     */
    private Realm realm;

    /* -- components -- */

    private CircleFragmentSearch fgmSearch;   // 搜索
    /**
     * Created lazily by the pager adapter and null until the pager asks for that page, which is
     * why assign checks both fragments before use.
     */
    private CircleFragmentFeeds  fgmFeeds;    // 圈子动态界面
    private CircleFragmentDetail fgmDetail;   // 圈子详情界面

    /**
     * Registered at the end of onCreate and unregistered in onDestroy; it stays null when onCreate
     * finished early, and the null check in onDestroy then skips unregistering.
     */
    private MyReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.circle_activity);

        // get data put by createIntent
        if (MyApplication.getApplication().tempData.containsKey(KEY_CIRCLE)) {
            // The entry is removed once read, so the hand-over serves one onCreate only; a later
            // onCreate without a fresh createIntent call finds no circle and finishes with the
            // toast.
            circle = (DiscoveredCircle) MyApplication.getApplication()
                                                     .tempData
                                                     .get(KEY_CIRCLE);
            MyApplication.getApplication().tempData.remove(KEY_CIRCLE);
        }

        if (MyApplication.getApplication().tempData.containsKey(KEY_FEEDS)) {
            // Unchecked cast. The feeds are optional and stay null when the caller used the
            // createIntent overload without feeds.
            broughtFeeds = (ArrayList<DiscoveredFeed>) MyApplication.getApplication()
                                                                    .tempData
                                                                    .get(KEY_FEEDS);
            MyApplication.getApplication().tempData.remove(KEY_FEEDS);
        }

        // Only the circle is required; missing feeds are tolerated and simply reach the feeds
        // fragment as null.
        if (this.circle == null) {
            // 数据异常
            Toast.makeText(this.context, "数据异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        realm = Realm.getDefaultInstance();

        // assign is a no-op for fragments the pager has not created yet; those receive the circle
        // from the adapter's getItem instead. getChannelInfo and the receiver both read circle.id,
        // which the check above guarantees.
        initComponent();
        bindEvent();
        assign(circle);
        getChannelInfo();

        // 注册广播接收器
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BROADCAST_CIRCLE_UPDATED");
        // The receiver accepts every broadcast with this action and filters by circle id itself.
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * 显示圈子详情页面
     */
    public static Intent createIntent(Context context, DiscoveredCircle circle) {
        // The circle travels in tempData rather than in the Intent, so the caller must start the
        // returned intent for onCreate to collect it; the entry stays in the map until then.
        Intent intent = new Intent(context, CircleActivity.class);
        MyApplication.getApplication().tempData.put(KEY_CIRCLE, circle);
        return intent;
    }

    /**
     * 显示圈子详情页面
     * 同时携带feeds
     */
    public static Intent createIntent(Context context,
                                      DiscoveredCircle circle,
                                      ArrayList<DiscoveredFeed> circleFeeds) {
        // Same hand-over as above, plus the feeds, which the feeds fragment receives as
        // broughtFeeds when it is first created.
        Intent intent = new Intent(context, CircleActivity.class);
        MyApplication.getApplication().tempData.put(KEY_CIRCLE, circle);
        MyApplication.getApplication().tempData.put(KEY_FEEDS, circleFeeds);
        return intent;
    }

    private void initComponent() {
        // navigation bar
        initNavigationBar();

        // custom tab bar item
        layoutItemHome = findViewById(R.id.layout_item_home);
        tvHome = (TextView) findViewById(R.id.tv_home);
        layoutItemDetail = findViewById(R.id.layout_item_detail);
        tvDetail = (TextView) findViewById(R.id.tv_detail);

        // viewPager
        pager = (ViewPager) findViewById(R.id.viewPager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // With two pages and a limit of 2, both fragments stay alive, so fgmFeeds and fgmDetail
        // keep their views while the user swipes between them.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tabs.setViewPager(pager);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layoutItemHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tab already shown does nothing; otherwise the pager scrolls smoothly
                // and onPageSelected below recolours the labels.
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(0, true);
                }
            }
        });

        layoutItemDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pager.getCurrentItem() != 1) {
                    pager.setCurrentItem(1, true);
                }
            }
        });

        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both labels are reset to the deep colour first, then the selected one gets the
                // main colour, so exactly one label is highlighted for page 0 or 1.
                int color_deep = ContextCompat.getColor(CircleActivity.this.context, R.color.text_deep);
                int color_main = ContextCompat.getColor(CircleActivity.this.context, R.color.main);

                tvHome.setTextColor(color_deep);
                tvDetail.setTextColor(color_deep);

                switch (position) {
                    case 0: {
                        tvHome.setTextColor(color_main);
                        break;
                    }
                    case 1: {
                        tvDetail.setTextColor(color_main);
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void getChannelInfo() {
        // On success the JSON is parsed on the UI thread. If parse returns null, the old circle is
        // kept but still re-assigned to the fragments. On failure nothing changes, and the circle
        // passed at launch stays in use.
        CirclesAPI.circleInfo(circle.id, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(final JSONObject data) {
                // Callbacks that arrive after the activity is destroyed are dropped, so neither
                // the views nor the fragments are touched.
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DiscoveredCircle circle = DiscoveredCircle.parse(data);
                        if (circle != null) {
                            CircleActivity.this.circle = circle;
                        }
                        assign(CircleActivity.this.circle);
                    }
                });
            }

            @Override
            public void onFailure(RequestError e) {
            }
        });
    }

    /**
     * The detail fragment's assignCircle stores the circle and only updates its views once they
     * are built.
     */
    private void assign(DiscoveredCircle circle) {
        if (this.fgmFeeds != null) {
            this.fgmFeeds.assignCircle(circle);
        }
        if (this.fgmDetail != null) {
            this.fgmDetail.assignCircle(circle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // realm is null when onCreate returned before opening it.
        if (this.realm != null) {
            this.realm.close();
        }
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    public void afterCreateFeed() {
        // 创建完成之后跳转到动态页
        pager.setCurrentItem(0);
    }

    /**
     * Two fixed pages; the titles array provides both the count and the tab labels. getItem stores
     * each fragment in the activity fields so that assign can reach it.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] titles = {"动态", "信息"};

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
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for that position. The first call creates the fragment and seeds it with the
            // activity's current circle and feeds. Any position other than 1 falls back to the
            // feeds fragment.
            switch (position) {
                case 0: {
                    if (fgmFeeds == null) {
                        fgmFeeds = new CircleFragmentFeeds();
                        fgmFeeds.circle = circle;
                        fgmFeeds.broughtFeeds = broughtFeeds;
                    }
                    return fgmFeeds;
                }
                case 1: {
                    if (fgmDetail == null) {
                        fgmDetail = new CircleFragmentDetail();
                        fgmDetail.circle = circle;
                    }
                    return fgmDetail;
                }
                default: {
                    if (fgmFeeds == null) {
                        fgmFeeds = new CircleFragmentFeeds();
                        fgmFeeds.circle = circle;
                        fgmFeeds.broughtFeeds = broughtFeeds;
                    }
                    return fgmFeeds;
                }
            }
        }
    }

    /**
     * 监听圈子更新广播
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "android.intent.action.BROADCAST_CIRCLE_UPDATED": {
                    // Refetches only when the broadcast names this circle; updates for other
                    // circles are ignored.
                    String circleID = intent.getStringExtra("circle_id");
                    if (circle.id.equals(circleID)) {
                        getChannelInfo();
                    }
                    break;
                }
            }
        }
    }
}
