/*
 * Shows discovered users as a swipeable card stack: a right swipe sends a like, a left swipe a
 * dislike, and more users are fetched by offset as the stack runs low. onCreate takes an initial
 * list handed over through the application's tempData map, wires the stack's bind and swipe
 * listeners, and loads the first page only if that list is empty. Native ads are mixed in: the
 * availableAdViews pool, the emptyPositions queue and the cardsUntilNextAd counter are shared
 * between card binding and ad loading. A broadcast about the user last opened from a card sets
 * needSwipeState, which onResume turns into a delayed swipe.
 */
package com.miveto.momo.ui.discover;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.helpers.serviceapis.UserLikesAPI;
import com.miveto.momo.helpers.serviceapis.UsersDiscoverAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.people.NearbyFilterDialog;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.ui.widget.tinderstack.TinderCardView;
import com.miveto.momo.ui.widget.tinderstack.TinderStackLayout;
import com.miveto.momo.utils.ScreenUtil;
import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 好感配对页面
 */
@SuppressWarnings("ConstantConditions")
public class TinderActivity extends BaseActivity {
    /**
     * Keys for the offset extra and for the user list handed over through tempData.
     */
    private static final String KEY_OFFSET = "key_offset";
    private static final String KEY_USERS = "key_users";

    /**
     * The user list goes into the application-wide tempData map rather than the intent, and
     * onCreate removes it, so a second activity started after the first finds no list and fetches
     * from the network.
     */
    public static Intent createIntent(Context context, List<DiscoveredUser> users, String offset) {
        Intent intent = new Intent(context, TinderActivity.class);
        intent.putExtra(KEY_OFFSET, offset);
        MyApplication.getApplication().tempData.put(KEY_USERS, users);
        return intent;
    }

    /**
     * Paging cursor from the server; reset to empty to request the first page.
     */
    private String offset = "";
    private List<DiscoveredUser> users = new ArrayList<>();

    /**
     * Keeps loadDatas to one request at a time; either callback clears it on the UI thread.
     */
    private boolean isFetching = false;
    private TinderStackLayout tinderStackLayout;
    /**
     * Only gender is changed in this class: 0 for all, 1 and 2 for the other two action sheet
     * items.
     */
    private NearbyFilterDialog.NearbyFilter filter = new NearbyFilterDialog.NearbyFilter();
    /**
     * User whose profile was last opened from a card; the like broadcast is matched against it.
     */
    private DiscoveredUser currentUser = null;
    private TextView tvEmpty;
    /**
     * Pending auto swipe after returning from a profile: 0 none, 1 left, 2 right.
     */
    private int needSwipeState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tinder_activity);
        offset = getIntent().getStringExtra(KEY_OFFSET);
        // Without an entry, users stays empty and initWallList fetches the first page instead.
        if (MyApplication.getApplication().tempData.containsKey(KEY_USERS)) {
            users = (List<DiscoveredUser>) MyApplication.getApplication().tempData.get(KEY_USERS);
            MyApplication.getApplication().tempData.remove(KEY_USERS);
        }
        // Starts an ad request with no queued positions so the pool can fill before cards ask for
        // ads.
        tryLoadAdAndShow(new ArrayList<Integer>());
        initComponent();
        bindEvent();
        initTinder();
        // Loads the saved gender into filter before initWallList makes the first request.
        updateFilter(null);
        initWallList();
        // Unregistered again in onDestroy.
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_ACTION);
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    /* > 广告 */
    private LinearLayout layoutAd;
    private View layoutSplash;
    private NativeExpressAD nativeExpressAD;

    private void initSplashViews() {
        layoutSplash = findViewById(R.id.layout_splash);
        layoutAd = (LinearLayout) findViewById(R.id.layout_ad);
        // Starts hidden; SplashAdListener calls hideSplashView on dismissal or failure.
        layoutSplash.setVisibility(View.GONE);
    }

    final void hideSplashView() {
        layoutSplash.setVisibility(View.GONE);
    }

    /**
     * The counter starts at this value and is reset to AD_ITEMS_PER after each ad insertion.
     */
    private final int AD_FIRST_POSITION = 4;
    private final int AD_ITEMS_PER = 10;
    private int cardsUntilNextAd = AD_FIRST_POSITION;
    /**
     * Loaded ad views not yet placed in the stack, taken from the front.
     */
    private List<NativeExpressADView> availableAdViews = new ArrayList<>();
    /**
     * Stack positions that asked for an ad while the pool was empty; drained when ads load.
     */
    private List<Integer> emptyPositions = new ArrayList<>();

    /**
     * True while an ad request is running; cleared by onADLoaded or onNoAD.
     */
    private boolean isLoadAding = false;

    /**
     * Queues the given positions, then starts one ad request if ads are enabled and none is
     * running; loaded ads fill the queued positions.
     */
    private void tryLoadAdAndShow(List<Integer> positions) {
        // Positions are queued before the config check, so they stay queued even when ads are
        // turned off.
        if (positions != null && !positions.isEmpty()) {
            emptyPositions.addAll(positions);
        }
        // Ads load only when the remote control value ad_feeds_feed is nonzero; its default 0
        // turns them off.
        if (AppConfig.getInstance().getControl("ad_feeds_feed", 0) == 0) {
            return ;
        }
        if (isLoadAding) {
            return ;
        }
        isLoadAding = true;
        int screenWidthPx = ScreenUtil.screenWidthPixels(getActivity());
        int paddingHPx = 32;
        int paddingDp = 10;
        // Ad width in dp is the screen width in dp minus 32 and 10, e.g. a 360 dp screen gives 318
        // dp; the height is fixed at 300 dp.
        int dpAdWidth = ScreenUtil.px2dip(getActivity(), screenWidthPx) - paddingHPx - paddingDp;// 获取dp尺寸
        int dpAdHeight = 300;
        ADSize adSize = new ADSize(dpAdWidth, dpAdHeight);
        nativeExpressAD = new NativeExpressAD(getActivity(), adSize, "YOUR_AD_APP_ID", "YOUR_AD_POS_ID", new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                LogUtil.d(TAG, "Loaded Ad size: " + list.size());
                isLoadAding = false;
                if (list.isEmpty()) {
                    return;
                }

                // Shuffled so the ads are placed in a different order on each load.
                Collections.shuffle(list);
                final List<NativeExpressADView> listFinal = list;
                if (activityDestroyed()) {
                    return ;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        availableAdViews.addAll(listFinal);
                        // Iterates over a copy because autoAddAdItem can call tryLoadAdAndShow,
                        // which appends to emptyPositions; changing the list being iterated would
                        // throw ConcurrentModificationException.
                        List<Integer> pendingPositions = new ArrayList<>(emptyPositions);
                        emptyPositions.clear();
                        for (Integer pos : pendingPositions) {
                            autoAddAdItem(pos);
                        }
                    }
                });
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                LogUtil.d(TAG, "onRenderFail");
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                LogUtil.d(TAG, "onRenderSuccess");
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
                LogUtil.d(TAG, "onADExposure");
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                LogUtil.d(TAG, "onADClicked");
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                LogUtil.d(TAG, "onADClosed");
                if (activityDestroyed()) {
                    return ;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                LogUtil.d(TAG, "onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onNoAD(AdError adError) {
                LogUtil.d(TAG, "adError: " + adError.getErrorMsg());
                isLoadAding = false;
            }
        });
        nativeExpressAD.setBrowserType(BrowserType.Inner);
        // Asks for 10 ads in one request.
        nativeExpressAD.loadAD(10);
    }

    /**
     * Takes the first pooled ad and inserts it at position; with an empty pool it queues position
     * 0 and starts a load, so the ad is placed at 0 once it arrives.
     */
    private void autoAddAdItem(int position) {
        if (availableAdViews.isEmpty()) {
            List<Integer> positions = new ArrayList<>();
            positions.add(0);
            tryLoadAdAndShow(positions);
            return ;
        }
        TinderItem item = new TinderItem();
        item.adView = availableAdViews.get(0);
        availableAdViews.remove(0);
        tinderStackLayout.addItem(position, item);
    }

    /* < */

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("好感配对");
        tvNavRight.setText("筛选");
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        initSplashViews();
    }

    /**
     * Wires the stack's bind and swipe listeners, then adds the initial users as cards.
     */
    private void initTinder() {
        tinderStackLayout = (TinderStackLayout) findViewById(R.id.tsl);
        tinderStackLayout.setOnBindListener(new TinderStackLayout.OnBindListener() {
            @Override
            public void onBind(Object model, TinderCardView cardView) {
                // 获取到对象，进行绑定
                // 1.初始化布局
                View cardLayout = getLayoutInflater().inflate(R.layout.tinder_layout_card, null);
                ImageView imgAvatar = (ImageView) cardLayout.findViewById(R.id.img_avatar);
                TextView tvName = (TextView) cardLayout.findViewById(R.id.tv_name);
                TextView tvDistance = (TextView) cardLayout.findViewById(R.id.tv_distance);
                TextView tvInfo = (TextView) cardLayout.findViewById(R.id.tv_info);
                TextView tvIntro = (TextView) cardLayout.findViewById(R.id.tv_intro);
                View likeView = cardLayout.findViewById(R.id.like_tv);
                View nopeView = cardLayout.findViewById(R.id.nope_tv);
                // 2.初始化卡片对象
                cardView.addView(cardLayout);
                cardView.swipeLeftView = nopeView;
                cardView.swipeRightView = likeView;
                // Each model is a TinderItem carrying either a user or an ad view.
                TinderItem item = (TinderItem) model;
                if (item.user != null) {
                    DiscoveredUser user = item.user;
                    // 3.加载数据
                    String url = URLHelper.avatarURL(user.avatarURLString, URLHelper.AvatarSize.Original);
                    Glide.with((Activity) getActivity()).load(url).into(imgAvatar);
                    tvName.setText(user.nickname);
                    if (user.distance != null) {
                        // Over 99 km shows 99+; over 1 km is truncated to two decimals, e.g.
                        // 3.14159 becomes 314 hundredths, so 3.14 km; 1 km or less prints the raw
                        // value.
                        if (user.distance > 99) {
                            tvDistance.setText("99+ km");
                        } else if (user.distance > 1) {
                            tvDistance.setText(((int) (user.distance * 100) / 100d) + " km");
                        } else {
                            tvDistance.setText(user.distance + " km");
                        }
                    }

                    // Age, industry and occupation are joined, skipping empty parts; age and
                    // industry are each followed by two spaces.
                    String infoStr = "";
                    if (null != user.birthday) {
                        infoStr += (AppUtil.getAge(user.birthday) + "岁  ");
                    }
                    if (!TextUtils.isEmpty(user.industry)) {
                        infoStr += (user.industry + "  ");
                    }
                    if (!TextUtils.isEmpty(user.occupation)) {
                        infoStr += user.occupation;
                    }
                    tvInfo.setText(infoStr);

                    tvIntro.setText(user.introduction);
                } else if (item.adView != null) {
                    // Ad cards reuse the card layout with its ad container made visible; render is
                    // called only after the ad view is attached.
                    FrameLayout layoutAd = (FrameLayout) cardLayout.findViewById(R.id.layout_ad);
                    layoutAd.setVisibility(View.VISIBLE);
                    layoutAd.addView(item.adView);
                    item.adView.render();
                }
                // Runs for every bound card, ad or user: starting at 4, binds one to four count
                // down to 0, the fifth inserts an ad at position 0 and resets to 10 (then 9 after
                // the decrement), and every tenth bind after that does the same.
                if (cardsUntilNextAd == 0) {
                    autoAddAdItem(0);
                    cardsUntilNextAd = AD_ITEMS_PER;
                }
                cardsUntilNextAd--;
            }
        });
        tinderStackLayout.setOnSwipeListener(new TinderStackLayout.OnSwipeListener() {
            @Override
            public void onLeftExited(Object model) {
                // Users get a dislike; ad cards are destroyed once swiped away.
                TinderItem item = (TinderItem) model;
                if (item.user != null) {
                    like(item.user, false);
                } else if (item.adView != null) {
                    item.adView.destroy();
                }
            }

            @Override
            public void onRightExited(Object model) {
                // Same as the left exit but sends a like.
                TinderItem item = (TinderItem) model;
                if (item.user != null) {
                    like(item.user, true);
                } else if (item.adView != null) {
                    item.adView.destroy();
                }
            }

            @Override
            public void onNextCount(int remainingCount) {
                LogUtil.d(TAG, "onNextCount: " + remainingCount);
                // Fetches the next page when three cards remain, so new users arrive before the
                // stack empties; at zero the empty text shows until a non-empty page hides it.
                if (remainingCount == 3) {
                    loadDatas(true);
                }
                if (remainingCount == 0) {
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(Object model) {
                TinderItem item = (TinderItem) model;
                if (item.user != null) {
                    // Remembered so a like broadcast sent while the profile is open can be matched
                    // back to this card.
                    currentUser = item.user;
                    startActivity(ProfileActivity.createIntent(getActivity(), item.user.userID));
                }
            }
        });
        tinderStackLayout.addItems(TinderItem.from(users));
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only logged-in users get the filter sheet.
                if (AppUtil.checkLogin(getActivity())) {
                    filterAction();
                }
            }
        });

        findViewById(R.id.btn_dislike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tinderStackLayout.swipeLeft();
            }
        });

        findViewById(R.id.btn_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tinderStackLayout.swipeRight();
            }
        });
    }


    /**
     * Fetches only when createIntent handed over no users.
     */
    private void initWallList() {
        if (users.isEmpty()) {
            loadDatas(false);
        }
    }

    /**
     * Fetches a page of users with the current filter; isLoadMore continues from the stored
     * offset, otherwise the load restarts from the first page, resets the ad counter and replaces
     * the stack.
     */
    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) {
            return;
        }
        isFetching = true;
        // Saved so a failed request restores the cursor, since a fresh load has already cleared
        // offset.
        final String previousOffset = offset;
        if (!isLoadMore) {
            offset = "";
            cardsUntilNextAd = AD_FIRST_POSITION;
            tvEmpty.setVisibility(View.GONE);
        }
        UsersDiscoverAPI.tinderUsers(filter,offset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return ;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        offset = previousOffset;
                        Toast.makeText(getActivity(), R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> results, final String offset) {
                if (activityDestroyed()) {
                    return ;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        // The parameter shadows the field, so the field is named explicitly to
                        // store the server's next offset.
                        TinderActivity.this.offset = offset;
                        if (!isLoadMore) {
                            // Cleared only on success, so the old cards stay on screen until the
                            // new page arrives and remain after a failure.
                            tinderStackLayout.clear();
                        }
                        tinderStackLayout.addItems(TinderItem.from(results));
                        if (!results.isEmpty()) {
                            tvEmpty.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a like or dislike; the result and failures are not acted on.
     */
    private void like(DiscoveredUser user, boolean isLiked) {
        UserLikesAPI.like(user.userID, isLiked, new ResultCallback<Boolean>() {
            @Override
            public void onFailure(RequestError error) {

            }

            @Override
            public void onCompletion(Boolean result) {

            }
        });
    }

    /**
     * Card model: the code here sets user for fetched users and adView for ads, never both.
     */
    static class TinderItem {
        DiscoveredUser user;
        NativeExpressADView adView;
        public static List<TinderItem> from(List<DiscoveredUser> users) {
            List<TinderItem> tinderItems = new ArrayList<>();
            for (DiscoveredUser user : users) {
                TinderItem item = new TinderItem();
                item.user = user;
                tinderItems.add(item);
            }
            return tinderItems;
        }
    }

    /**
     * With a filter, persists its gender; with null, restores the saved gender into the field,
     * keeping the default when the saved value is 0.
     */
    private void updateFilter(NearbyFilterDialog.NearbyFilter filter) {
        if (null != filter) {
            UserSharedPreferencesUtil.getInstance().setInt("tinder_gender", filter.gender);

        } else {
            int gender = UserSharedPreferencesUtil.getInstance().getInt("tinder_gender", 0);
            if (gender != 0) {
                this.filter.gender = gender;
            }
        }
    }

    private void filterAction() {
        ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("查看全部", "只看男生", "只看女生");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Item positions 0 to 2 map directly to gender 0, 1 and 2; the choice is then
                // saved and the list reloads from the first page.
                switch (position) {
                    case 0:
                        filter.gender = 0;
                        break;
                    case 1:
                        filter.gender = 1;
                        break;
                    case 2:
                        filter.gender = 2;
                        break;
                }
                updateFilter(filter);
                loadDatas(false);
            }
        });
        actionSheet.showMenu();
    }

    // 上一次查看用户好感，如果该用户回来了，则操作
    private void autoSwipeLike() {
        // Read once and cleared below, so a later resume does not swipe again; the handler keeps
        // the copy.
        final int swipeState = needSwipeState;
        if (swipeState < 1) {
            return;
        }

        // Created in onResume on the main thread, so the delayed message runs there: after 500 ms
        // state 2 swipes right and state 1 swipes left.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (swipeState == 2) {
                    tinderStackLayout.swipeRight();
                } else {
                    tinderStackLayout.swipeLeft();
                }
            }
        };
        handler.sendEmptyMessageDelayed(0, 500);
        needSwipeState = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        autoSwipeLike();
    }

    private MyReceiver mReceiver;
    private static final String UPDATE_ACTION = "android.intent.action.BROADCAST_LIKE_CHANGED";

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast naming the user last opened from a card sets a pending swipe; empty
            // ids, other users or no opened user are ignored.
            if (intent.getAction().equals(UPDATE_ACTION)) {
                String userID = intent.getStringExtra("user_id");
                boolean isLiked = intent.getBooleanExtra("like", false);
                if (TextUtils.isEmpty(userID)) {
                    return;
                }

                if (currentUser == null) {
                    return ;
                }
                if (userID.equals(currentUser.userID)) {
                    // A missing like extra reads as false and therefore queues a left swipe.
                    if (isLiked) {
                        needSwipeState = 2;
                    } else {
                        needSwipeState = 1;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is only created in onCreate, hence the null check.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }
}
