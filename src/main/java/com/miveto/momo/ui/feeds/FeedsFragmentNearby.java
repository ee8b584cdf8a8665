/*
 * Shows nearby feeds in a pull-to-refresh list that pages by server offset, fills first from an
 * offline Realm cache, and stacks header rows above the feeds: either a slideshow or a banner ad,
 * recently updated friends, a filter label and, while a post is being sent, a posting-status row.
 * loadDatas is the single entry point for feed pages and is driven by the pull gesture, scrolling
 * to the end, a changed filter and the first onFragmentResume. When remote config allows it,
 * slideshow items are interleaved with native express ad views, tracked by position in
 * adViewPositionMap and a spare pool. A feed created in another activity returns through the
 * application's tempData map and is uploaded by CreateFeedService, whose callbacks update the
 * posting row. Network and ad callbacks check activityDestroyed() and then switch to the UI thread
 * before they touch views or shared fields.
 */
package com.miveto.momo.ui.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.GdtBannerAdHelper;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.CirclesDiscoverAPI;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.helpers.serviceapis.UsersDiscoverAPI;
import com.miveto.momo.models.DiscoveredSlideshow;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.activitys.CommonWebActivity;
import com.miveto.momo.ui.adapters.UpdatedFriendsAdapter;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.CircleActivity;
import com.miveto.momo.ui.circles.CircleCollectionActivity;
import com.miveto.momo.ui.circles.FeedDetailActivity;
import com.miveto.momo.ui.circles.FeedListActivity;
import com.miveto.momo.ui.circles.adapters.FeedAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.circles.newfeed.CreateFeedActivity;
import com.miveto.momo.ui.circles.newfeed.CreateFeedService;
import com.miveto.momo.ui.circles.newfeed.CreateVideoActivity;
import com.miveto.momo.ui.discover.TinderActivity;
import com.miveto.momo.ui.people.NearbyFilterDialog;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.ui.widget.HorizontalListView;
import com.miveto.momo.ui.widget.MultiSwipeRefreshLayout;
import com.miveto.momo.ui.widget.PopupMenu;
import com.miveto.momo.ui.widget.RecyclerSlideshow;
import com.miveto.momo.utils.CommonUtil;
import com.miveto.momo.utils.ScreenUtil;
import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsFragmentNearby extends BaseFragment {
    /**
     * Request code checked in onRequestPermissionsResult; any outcome other than a single denied
     * result opens the video creator for REQUEST_CREATE_FEED.
     */
    private static int REQUEST_CAMERA = 2001;

    /**
     * Shared by the text and video creators; onActivityResult reads the pending TempFeed only for
     * this code together with RESULT_OK.
     */
    private static final int REQUEST_CREATE_FEED = 101;

    private View mView;

    private MultiSwipeRefreshLayout refreshView;
    private ListView contentView;
    private FeedAdapter feedAdapter;

    private View loadingFooterView;

    private View layoutEmpty;
    private TextView tvEmpty;

    private PopupMenu popupMenu;

    private View layoutTinder;
    private ImageView[] tinderAvatars;
    private ViewPager viewPager;

    private UpdatedFriendsAdapter friendsAdapter;
    private HorizontalListView lvFriends;

    /**
     * Server paging cursor for the feed list; "" asks for the first page, and each successful page
     * stores the cursor the server returned for the next one.
     */
    private String offset = "";
    /**
     * Prevents overlapping feed requests from the pull gesture, the end-of-list scroll and the
     * filter dialog; it is cleared in both API callbacks.
     */
    private boolean isFetching = false;

    /**
     * Set by updateFilter(null) during onCreateView, so it is non-null before any loadDatas call
     * passes it to FeedsAPI.nearby.
     */
    private NearbyFilterDialog.NearbyFilter filter = null;

    private View layoutFilter;
    private TextView tvFilter;

    /**
     * Lets the first onFragmentResume show the banner and load feeds; later resumes only refresh
     * the updated-friends row.
     */
    private boolean isInitialized = false;

    private ImageView imgCreateBtn;
    private Animation scaleAnimation;
    /**
     * True from startCreateBtnAnimation until the second (settle) animation ends, so repeated
     * calls can't restart the pop-in halfway.
     */
    private boolean scaleAnimating = false;

    /**
     * Cursor and users from the last tinder request, handed to TinderActivity on click so it can
     * continue where this preview stopped.
     */
    private String tinderOffset = "";
    private List<DiscoveredUser> tinderUsers = new ArrayList<>();

    private String friendsOffset = "";
    private boolean isFetchingFriends = false;
    /**
     * Set when a friends page comes back empty; stops further load-more requests until a fresh
     * first-page load resets it.
     */
    private boolean noMoreUpdatedFriends = false;

    private View layoutSlideshow;
    private RecyclerSlideshow recyclerSlideshow;
    private List<DiscoveredSlideshow> slideshows = new ArrayList<>();
    /**
     * The slideshow data is handed to the widget only once through showSlideshowOnce; later
     * changes, such as a closed ad, call setRvBannerData directly.
     */
    private boolean slideshowShowed = false;

    private final int AD_FIRST_POSITION = 0;
    /**
     * Multiplied by 10 in tryLoadAdAndShow, so each ad request asks for 1 * 10 = 10 ad views.
     */
    private final int AD_ITEMS_PER = 1;

    /**
     * Loaded ad views not yet placed in the slideshow; makeupSlideshowWithAds takes them from the
     * front, and onADLoaded appends any it could not place.
     */
    private List<NativeExpressADView> availableAdViews = new ArrayList<>();
    /**
     * Maps a slideshow index to its ad view; a null value marks an ad slot still waiting for an ad
     * from tryLoadAdAndShow.
     */
    private HashMap<Integer, NativeExpressADView> adViewPositionMap = new HashMap<>();

    private NativeExpressAD nativeExpressAD;

    /**
     * Keeps one ad request in flight at a time; cleared at the start of onNoAD and onADLoaded.
     */
    private boolean isAdRequesting = false;

    /**
     * The ad slots the current or next ad response should fill; overwritten on every
     * tryLoadAdAndShow call, even one that returns early because a request is in flight.
     */
    private List<Integer> allEmptyPositions = new ArrayList<>();

    private GdtBannerAdHelper gdtBannerAdHelper;

    private ViewGroup holderAdBanner;

    private MyReceiver mReceiver;

    private View layoutPosting;
    private ImageView imgPicture;
    private TextView tvInfo;
    private ImageView imgError;
    private TextView tvFailure;
    private ProgressBar progressBar;

    /**
     * Non-null while a post is uploading or has failed and not been deleted; the create button
     * refuses to start another post while it is set.
     */
    private CreateFeedService createFeedService;

    /**
     * makeUpPostingUI reads its feedKind in the sending state, so it has to be assigned before
     * post() or a retry runs.
     */
    private CreateFeedService.TempFeed tempFeed;
    /**
     * Decides which state makeUpPostingUI draws and whether tapping the posting row opens the
     * retry/delete sheet.
     */
    private boolean postError = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.feeds_fragment_nearby, container, false);
        {
            // Order matters: initComponent binds the views and adds the headers and footer,
            // bindEvent attaches listeners to those views, and initWallList sets the adapter last.
            initComponent();
            bindEvent();

            initWallList();

            // 注册广播, 在线配置更新后显示横幅广告
            if (mReceiver != null) {
                // mReceiver outlives the view, so when the view is recreated for the same fragment
                // the earlier registration is dropped first and only one receiver stays
                // registered.
                getActivity().unregisterReceiver(mReceiver);
            }
            mReceiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.BROADCAST_ONLINE_CONFIG");
            getActivity().registerReceiver(mReceiver, intentFilter);
        }
        return mView;
    }

    private void initComponent() {
        refreshView = (MultiSwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (ListView) mView.findViewById(R.id.content_view);

        {
            // The footer stays in the list the whole time and only its visibility changes, so the
            // end-of-list scroll check can see it as the last row; loadDatas shows it while a
            // later page is loading.
            loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
            loadingFooterView.setVisibility(View.INVISIBLE);

            contentView.addFooterView(loadingFooterView, null, false);
        }

        layoutEmpty = mView.findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        tvEmpty.setText("这里还没有动态，快来发出第一条吧");

        imgCreateBtn = (ImageView) mView.findViewById(R.id.img_create_btn);
        initCreateBtnAnimation();
        startCreateBtnAnimation();

        // A config value of 0 selects the banner ad holder; any other value adds the slideshow
        // header instead, so only one of the two view sets gets initialised.
        int show_slideshow = AppConfig.getInstance().getControl("show_slideshow", 0);
        if (show_slideshow == 0) {
            initBannerAd();
        } else {
            initSlideshow();
        }

        // Headers appear in the order they are added: slideshow if chosen, updated friends, then
        // the filter row; the posting row is added later, below them.
        initUpdatedFriends();

        initFilter();

        initPostingUI();
    }

    private void initPostingUI() {
        // Inflated once and reused; post() adds it as a list header, and it is removed again on
        // success or delete.
        layoutPosting = getActivity().getLayoutInflater().inflate(R.layout.feed_layout_posting, null);
        imgPicture = (ImageView) layoutPosting.findViewById(R.id.img_picture);
        tvInfo = (TextView) layoutPosting.findViewById(R.id.tv_info);
        imgError = (ImageView) layoutPosting.findViewById(R.id.img_error);
        tvFailure = (TextView) layoutPosting.findViewById(R.id.tv_failure);
        progressBar = (ProgressBar) layoutPosting.findViewById(R.id.progress_bar);
        layoutPosting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postFailureAction();
            }
        });
    }

    private void postFailureAction() {
        // While a post is still sending the tap does nothing; the sheet only opens after a
        // failure.
        if (!postError) {
            return;
        }
        ActionSheet sheet = new ActionSheet(getContext());
        sheet.setCancelableOnTouchMenuOutside(true);
        sheet.setCancelButtonTitle("取消");
        sheet.addItems("重试", "删除");
        sheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int i){
                // Indexes follow addItems: 0 is retry and 1 is delete.
                switch (i){
                    case 0: // 重试
                    {
                        retryPostAction();
                    }
                    break;
                    case 1: // 删除
                    {
                        deletePostAction();
                    }
                    break;
                }
            }
        });
        sheet.showMenu();
    }

    private void retryPostAction() {
        // The flag is cleared before the redraw so the row goes back to the sending look and a
        // zeroed progress bar before the service restarts.
        postError = false;
        makeUpPostingUI();

        if (createFeedService != null) {
            createFeedService.retry();
        }
    }

    private void deletePostAction() {
        // Clearing the service together with the header allows the create button to start a new
        // post again.
        if (createFeedService != null) {
            createFeedService.delete();
            createFeedService = null;
        }
        postError = false;
        contentView.removeHeaderView(layoutPosting);
    }

    private void bindEvent() {
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always reloads from the first page; the guard in loadDatas ignores it
                // while another fetch is running.
                loadDatas(false);
            }
        });

        {
            contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // getCount includes header and footer rows, so this fires when the loading
                    // footer is the last visible row, on every scroll state change, idle included;
                    // the isFetching guard in loadDatas absorbs the repeats.
                    if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                        loadDatas(true);
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                }
            });
            contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // headerView == null
                    DiscoveredFeed feed = (DiscoveredFeed) parent.getItemAtPosition(position);
                    // Header and footer rows were added with null data and return null here, so
                    // only real feed rows open the detail screen.
                    if (feed != null) {
                        startActivity(FeedDetailActivity.createIntent(getContext(), feed));
                    }
                }
            });
        }

        imgCreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three gates in order: logged in, then a bound mobile number, then no pending or
                // failed post; each returns early and does not start the creator.
                if (!AppUtil.checkLogin(getContext())) {
                    return;
                }

                if (!AppUtil.checkOrBindMobile(getContext())) {
                    return;
                }

                if (createFeedService != null) {
                    Toast.makeText(getContext(), "请先处理正在发送的动态", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The result comes back to onActivityResult under REQUEST_CREATE_FEED, which
                // starts the upload.
                startActivityForResult(CreateFeedActivity.createIntent(getContext()), REQUEST_CREATE_FEED);
            }
        });
    }

    private void initWallList() {
        // Loads the last cached nearby page so the list has content before the first network
        // response arrives.
        Realm realm = Realm.getDefaultInstance();
        OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.DiscoverFeedsNearby, realm);
        JSONObject offlineJSONObject = null;
        if (offlineJSON != null) {
            offlineJSONObject = offlineJSON.JSON();
        }
        // JSON() is read before the close because Realm-managed objects can't be accessed after
        // their Realm is closed.
        realm.close();

        ArrayList<DiscoveredFeed> feeds = new ArrayList<>();
        // A missing or empty cache leaves the adapter with an empty list until the first loadDatas
        // result replaces it.
        if (offlineJSONObject != null && offlineJSONObject.length() > 0) {
            JSONArray results = offlineJSONObject.optJSONArray("results");
            feeds = DiscoveredFeed.parseDatas(results);
        }

        feedAdapter = new FeedAdapter(getActivity(), feeds);
        contentView.setAdapter(feedAdapter);
    }

    /**
     * Fetches one page of nearby feeds with the current filter: a refresh resets the cursor and
     * replaces the adapter contents, a load-more appends. On failure the cursor is put back so the
     * same page can be asked for again.
     */
    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) {
            return;
        }

        isFetching = true;
        // Saved so a failed request can roll the cursor back; without it a failed refresh would
        // leave the cursor at "" and the next load-more would fetch the first page again.
        final String previousOffset = offset;

        // init offset
        if (!isLoadMore) {
            offset = "";
            // Posting defers the call until after the view's pending layout, so the spinner also
            // appears on the first load triggered from onFragmentResume.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            // Only load-more shows the footer spinner; a refresh uses the pull spinner instead.
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        // The callbacks may arrive off the main thread, so each checks that the activity is still
        // alive and then moves its work to the UI thread.
        FeedsAPI.nearby(filter, offset, new ResultsOffsetCallback<DiscoveredFeed>() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        // Restoring the cursor means a failed refresh keeps paging from where the
                        // list really was.
                        offset = previousOffset;
                        loadingFooterView.setVisibility(View.INVISIBLE);

                        // The pull spinner stops 600 ms after a failure, not at once, and the
                        // toast reports the network error.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 600);

                        Toast.makeText(FeedsFragmentNearby.this.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredFeed> datas, final String newOffset) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // Stopped at once and again 500 ms later; the second call covers a posted
                        // setRefreshing(true) that runs after this completion.
                        refreshView.setRefreshing(false);

                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        // An empty cursor from the server makes the next load-more start from the
                        // first page again.
                        offset = newOffset;

                        if (isLoadMore) {
                            feedAdapter.addAll(datas);
                        } else {
                            // The cast assumes the API hands back an ArrayList; any other List
                            // type would throw ClassCastException here.
                            feedAdapter.replace((ArrayList<DiscoveredFeed>) datas);
                            feedAdapter.notifyDataSetInvalidated();
                            // After a refresh the list jumps to the top, so a new filter's results
                            // are seen from their first row.
                            contentView.setSelection(0);
                        }

                        // The adapter is told whether this page was appended or replaced the list,
                        // so it can place page ads to match.
                        feedAdapter.showPageFeedAd(isLoadMore);
                    }
                });

            }
        });
    }

    private void initFilter() {
        // The filter row is a non-selectable header; tapping it opens the filter dialog.
        layoutFilter = getActivity().getLayoutInflater().inflate(R.layout.nearby_layout_filter, null);
        tvFilter = (TextView) layoutFilter.findViewById(R.id.tv_filter);
        contentView.addHeaderView(layoutFilter, null, false);

        layoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterAction();
            }
        });

        // A null argument rebuilds the filter from saved preferences and sets the label without
        // starting a request.
        updateFilter(null);
    }

    /**
     * Applies a filter from the dialog and saves its four fields, or with null rebuilds one from
     * preferences; then writes a summary to the header. Example: gender set, an age string from
     * ageString, and a distance under distanceMax give "<gender> <age>岁 <distance>"; if all three
     * parts are empty the label reads "不限".
     */
    private void updateFilter(NearbyFilterDialog.NearbyFilter filter) {
        if (filter != null) {
            this.filter = filter;

            UserSharedPreferencesUtil.getInstance().setInt("nearbyFeeds_gender", this.filter.gender);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyFeeds_ageFrom", this.filter.ageFrom);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyFeeds_ageTo", this.filter.ageTo);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyFeeds_distance", this.filter.distance);

        } else {
            this.filter = new NearbyFilterDialog.NearbyFilter();

            // A saved 0 counts as unset, so the NearbyFilter default for that field stays in
            // place.
            int gender = UserSharedPreferencesUtil.getInstance().getInt("nearbyFeeds_gender", 0);
            if (gender != 0) {
                this.filter.gender = gender;
            }

            int ageFrom = UserSharedPreferencesUtil.getInstance().getInt("nearbyFeeds_ageFrom", 0);
            if (ageFrom != 0) {
                this.filter.ageFrom = ageFrom;
            }

            int ageTo = UserSharedPreferencesUtil.getInstance().getInt("nearbyFeeds_ageTo", 0);
            if (ageTo != 0) {
                this.filter.ageTo = ageTo;
            }

            int distance = UserSharedPreferencesUtil.getInstance().getInt("nearbyFeeds_distance", 0);
            if (distance != 0) {
                this.filter.distance = distance;
            }

            // Only before the gender has ever been saved: a logged-in user whose stored gender is
            // 1 gets a filter gender of 2.
            if (!UserSharedPreferencesUtil.getInstance().contains("nearbyFeeds_gender")) {
                String userID = UserSharedPreferencesUtil.getInstance().getUserID();
                if (!TextUtils.isEmpty(userID)) {
                    Realm realm = Realm.getDefaultInstance();
                    User user = UserHelper.userWithUserID(userID, realm);
                    if (user != null && user.realmGet$gender() == 1) {
                        this.filter.gender = 2;
                    }
                    realm.close();
                }
            }

        }

        // Forced to 0 in both branches; this value is never saved to or read from preferences.
        this.filter.activeAt = 0;

        String genderString = "";
        if (this.filter.gender != 0) {
            genderString += AppUtil.genderStr(this.filter.gender);
        }

        String ageString = this.filter.ageString("");
        if (!TextUtils.isEmpty(ageString)) {
            // When no gender part is present the label starts with a space before the age.
            genderString += " " + ageString + "岁";
        }

        // A distance equal to or above distanceMax adds nothing to the label.
        if (this.filter.distance < NearbyFilterDialog.NearbyFilter.distanceMax) {
            genderString += " " + this.filter.distanceString("");
        }

        if (TextUtils.isEmpty(genderString)) {
            genderString = "不限";
        }

        tvFilter.setText(genderString);
    }

    private void filterAction() {
        // A confirmed dialog saves the new filter and reloads from the first page; dismissing it
        // leaves both the filter and the list unchanged.
        new NearbyFilterDialog(getContext(), filter, new NearbyFilterDialog.FilterActionListener() {
            @Override
            public void onFiltered(NearbyFilterDialog.NearbyFilter filter) {
                updateFilter(filter);
                loadDatas(false);
            }

            @Override
            public void onDismiss() {
            }
        }).show();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        if (!isInitialized) {
            // The banner only shows if the ad_banner config is non-zero; MyReceiver calls the same
            // method again when new config arrives.
            autoShowBannerAd();
            loadDatas(false);

            isInitialized = true;
        } else {
            // Later resumes refetch friends only when that row is still empty.
            autoReLoadUpdatedFriends();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreateView.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }

        // The adapter and all ad views are released here; the ad helper exists only after a banner
        // has been shown.
        feedAdapter.destroy();

        destroyAds();

        if (gdtBannerAdHelper != null) {
            gdtBannerAdHelper.destroy();
        }
    }

    public boolean onBackPressed() {
        // Returns true only when it closed an open popup menu, so the caller can treat the back
        // press as handled.
        boolean result = false;
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.closeAction();
            result = true;
        }
        return result;
    }

    private void tryStartCreateVideoActivity() {
        // Short video needs API level 19 or higher; older devices get an explanatory dialog and
        // the creator is not opened.
        if (Build.VERSION.SDK_INT < 19) {
            new AlertDialog.Builder(getContext())
                    .setMessage("抱歉,你的手机系统版本过低,暂时不能使用短视频功能")
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
            return;
        }

        startActivityForResult(CreateVideoActivity.createIntent(getContext()), REQUEST_CREATE_FEED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from either creator starts an upload.
        if (requestCode == REQUEST_CREATE_FEED && resultCode == Activity.RESULT_OK) {
            tempFeed = (CreateFeedService.TempFeed) MyApplication.getApplication().tempData.get(CreateFeedActivity.KEY_TEMP_FEED);
            // The entry is removed from the application-wide tempData map right after reading, so
            // the same feed can't be posted twice.
            MyApplication.getApplication().tempData.remove(CreateFeedActivity.KEY_TEMP_FEED);

            if (tempFeed != null) {
                post(tempFeed);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            } else {
                startActivityForResult(CreateVideoActivity.createIntent(getContext()), REQUEST_CREATE_FEED);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public void startCreateBtnAnimation() {
        // Ignored while a pop-in is running; the flag is cleared when the settle animation ends.
        if (scaleAnimating) {
            return;
        }

        scaleAnimating = true;

        {
            // The 100 ms delay runs the animation after the button is laid out; the destroyed
            // check skips it if the screen has gone.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (activityDestroyed()) {
                        return;
                    }
                    imgCreateBtn.setVisibility(View.VISIBLE);
                    imgCreateBtn.startAnimation(scaleAnimation);
                }
            }.sendEmptyMessageDelayed(0, 100);
        }
    }

    private void initCreateBtnAnimation() {
        imgCreateBtn.setVisibility(View.INVISIBLE);

        // The four-argument ScaleAnimation pivots at the view's top-left corner; 0.1 to 1.1 over
        // 300 ms overshoots the final size slightly.
        scaleAnimation = new ScaleAnimation(0.1F, 1.1F, 0.1F, 1.1F);
        scaleAnimation.setDuration(300);

        // Settles from 1.1 back to 1.0 over 100 ms; its end is what releases scaleAnimating for
        // the next call.
        final Animation maxAnimation = new ScaleAnimation(1.1F, 1.0F, 1.1F, 1.0F);
        maxAnimation.setDuration(100);

        maxAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scaleAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chaining here makes the two steps run back to back: grow past full size, then
                // settle.
                imgCreateBtn.startAnimation(maxAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void initFun() {
        // Adds a header with three avatar slots and fills them from one tinder request.
        layoutTinder = getActivity().getLayoutInflater().inflate(R.layout.discover_fun_layout_tinder, null);
        contentView.addHeaderView(layoutTinder, null, false);

        layoutTinder.findViewById(R.id.layout_tinder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<DiscoveredUser> users = new ArrayList<>();
                // A copy is handed to the next screen and then the field is cleared, so the same
                // preview users aren't passed twice.
                users.addAll(tinderUsers);
                startActivity(TinderActivity.createIntent(getActivity(), users, tinderOffset));

                tinderUsers.clear();
            }
        });

        tinderAvatars = new ImageView[3];
        tinderAvatars[0] = (ImageView) layoutTinder.findViewById(R.id.avatar_0);
        tinderAvatars[1] = (ImageView) layoutTinder.findViewById(R.id.avatar_1);
        tinderAvatars[2] = (ImageView) layoutTinder.findViewById(R.id.avatar_2);

        loadTinder();
    }

    private void loadTinder() {
        // Runs only once initFun has set up the avatar slots.
        if (tinderAvatars == null || tinderAvatars.length == 0) {
            return;
        }

        // A fresh filter in which only the saved tinder gender is applied; a saved 0 keeps the
        // default.
        NearbyFilterDialog.NearbyFilter filter = new NearbyFilterDialog.NearbyFilter();

        int gender = UserSharedPreferencesUtil.getInstance().getInt("tinder_gender", 0);
        if (gender != 0) {
            filter.gender = gender;
        }

        UsersDiscoverAPI.tinderUsers(filter, "", new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError error) {
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String offset) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tinderOffset = offset;
                        tinderUsers = datas;

                        // The users and cursor are stored even when fewer than three come back,
                        // but the avatars are only filled once there are at least three.
                        if (datas.size() < 3) {
                            return;
                        }

                        // Loops over the three avatar slots, so exactly the first three users are
                        // shown.
                        for (int i = 0; i < tinderAvatars.length; i++) {
                            DiscoveredUser user = datas.get(i);
                            String avatarURL = URLHelper.avatarURL(user.avatarURLString);
                            Glide.with(getActivity()).load(avatarURL).into(tinderAvatars[i]);
                        }
                    }
                });
            }
        });
    }

    private void initUpdatedFriends() {
        // The horizontal row starts hidden and is shown once a first page arrives with at least
        // one user.
        View updatedFriendsLayout = getActivity().getLayoutInflater().inflate(R.layout.updated_friends_layout, null);
        lvFriends = (HorizontalListView) updatedFriendsLayout.findViewById(R.id.lv_friends);
        lvFriends.setVisibility(View.GONE);
        contentView.addHeaderView(updatedFriendsLayout, null, false);

        bindUpdatedFriendsEvent();

        friendsAdapter = new UpdatedFriendsAdapter(getActivity(), new ArrayList<DiscoveredUser>());
        lvFriends.setAdapter(friendsAdapter);
        // setViewpager must have been called before onCreateView for the pager passed here to be
        // non-null.
        lvFriends.setViewPager(viewPager);

        loadUpdatedFriends(false);
    }

    private void bindUpdatedFriendsEvent() {
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null for a non-data position, in which case no activity opens.
                final DiscoveredUser user = (DiscoveredUser) parent.getItemAtPosition(position);

                if (user != null) {
                    startActivity(FeedListActivity.createIntent(getActivity(), user));
                }

                {
                    // The tapped user is removed 600 ms later, after the feed list has started
                    // opening; the row hides when no users remain.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            friendsAdapter.remove(user);
                            if (friendsAdapter.isEmpty()) {
                                lvFriends.setVisibility(View.GONE);
                            }
                        }
                    }.sendEmptyMessageDelayed(0, 600);
                }
            }
        });

        // Near the end of the horizontal row the next page of friends is requested.
        lvFriends.setRunningOutOfDataListener(new HorizontalListView.RunningOutOfDataListener() {
            @Override
            public void onRunningOutOfData() {
                loadUpdatedFriends(true);
            }
        }, 4);
    }

    private void loadUpdatedFriends(final boolean isLoadMore) {
        // Load-more stops once a page has come back empty, while a first-page load always goes
        // through.
        if (isLoadMore) {
            if (noMoreUpdatedFriends) {
                return;
            }
        }

        if (isFetchingFriends) {
            return;
        }

        isFetchingFriends = true;

        // A first-page load resets the cursor and the end marker before the request goes out.
        if (!isLoadMore) {
            friendsOffset = "";
            noMoreUpdatedFriends = false;
        }

        UsersDiscoverAPI.updatedFriends(friendsOffset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetchingFriends = false;
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String offset) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetchingFriends = false;
                        friendsOffset = offset;

                        if (isLoadMore) {
                            friendsAdapter.addAll(datas);
                        } else {
                            // The row is only shown here, and only when the first page has users;
                            // otherwise it stays hidden.
                            if (!datas.isEmpty()) {
                                lvFriends.setVisibility(View.VISIBLE);
                            }
                            // Same cast as the feed list: the API is expected to deliver an
                            // ArrayList.
                            friendsAdapter.replace((ArrayList<DiscoveredUser>) datas);
                            friendsAdapter.notifyDataSetInvalidated();
                            lvFriends.setSelection(0);
                        }

                        // An empty page, first page or later, marks the end so the scroll listener
                        // stops asking for more.
                        noMoreUpdatedFriends = datas.isEmpty();
                    }
                });
            }
        });
    }

    private void autoReLoadUpdatedFriends() {
        // Only logged-in users with an empty friends row get a refetch.
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
            return;
        }

        if (friendsAdapter != null && friendsAdapter.isEmpty()) {
            loadUpdatedFriends(false);
        }
    }

    /**
     * Must be called before the view is created; see initUpdatedFriends.
     */
    public void setViewpager(ViewPager viewpager) {
        this.viewPager = viewpager;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Control
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-checks the ad_banner switch after new config arrives, so a banner can appear
            // without reopening the screen.
            autoShowBannerAd();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ad
    private void initBannerAd() {
        View bannerAdLayout = mView.findViewById(R.id.layout_common_ad_banner);
        // Only set when show_slideshow is 0; autoShowBannerAd uses this holder when it builds the
        // helper.
        holderAdBanner = (ViewGroup) bannerAdLayout.findViewById(R.id.layout_banner);
    }


    private void autoShowBannerAd() {
        // A config value of 0 turns the banner off; the helper is built on first use and reused
        // after that.
        int ad_banner = AppConfig.getInstance().getControl("ad_banner", 0);
        if (ad_banner == 0) {
            return;
        }

        if (gdtBannerAdHelper == null) {
            gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
            gdtBannerAdHelper.setLogTag(TAG);
        }
        gdtBannerAdHelper.show();
    }

    private void initSlideshow() {
        int width = ScreenUtil.screenWidthPixels(getContext());
        // Integer math divides before multiplying: a 1080 px wide screen gives 1080 / 16 = 67,
        // times 9 = 603 px.
        int height = width / 16 * 9;

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height);

        layoutSlideshow = getActivity().getLayoutInflater().inflate(R.layout.layout_slideshow, null);
        layoutSlideshow.setLayoutParams(layoutParams);
        contentView.addHeaderView(layoutSlideshow, null, false);

        recyclerSlideshow = (RecyclerSlideshow) layoutSlideshow.findViewById(R.id.slideshow);
        recyclerSlideshow.setRvBannerData(slideshows);
        recyclerSlideshow.setOnSwitchRvBannerListener(new RecyclerSlideshow.OnSwitchRvBannerListener() {
            @Override
            public void switchBanner(final int position, final AppCompatImageView imageView, TextView title, final FrameLayout adContainer) {
                // Called when a slide's view is bound; normal slides load their image and optional
                // title, ad slides move their mapped ad view into the container.
                final DiscoveredSlideshow slideshow = slideshows.get(position);
                DiscoveredSlideshow.Kind kind = DiscoveredSlideshow.Kind.parse(slideshow.kind);
                if (kind == null) {
                    return;
                }

                if (activityDestroyed()) {
                    return;
                }

                switch (kind) {
                    case Normal: {
                        adContainer.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);

                        String img = URLHelper.imageURL(slideshow.img);
                        RequestOptions requestOptions = new RequestOptions().dontAnimate();
                        Glide.with(imageView.getContext()).load(img).apply(requestOptions).into(imageView);

                        // The title is only set and shown when non-empty; otherwise its visibility
                        // stays as it was.
                        if (!TextUtils.isEmpty(slideshow.title)) {
                            title.setText(slideshow.title);
                            title.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Ad: {
                        imageView.setVisibility(View.GONE);
                        title.setVisibility(View.GONE);
                        adContainer.setVisibility(View.VISIBLE);

                        // An ad slot with no ad view yet leaves the container empty.
                        NativeExpressADView adView = adViewPositionMap.get(position);
                        if (adView != null) {
                            // Nothing to do when this container already holds this ad view.
                            if (adContainer.getChildCount() > 0 && adContainer.getChildAt(0) == adView) {
                                return;
                            }

                            if (adContainer.getChildCount() > 0) {
                                adContainer.removeAllViews();
                            }

                            // A view can only have one parent, so the ad is detached from any
                            // earlier container before addView, which would otherwise throw.
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }

                            adContainer.addView(adView);

                            // Position 0 is rendered here because it is on screen before any
                            // switch happens; the switch listener renders the others.
                            if (position == 0) {
                                adView.render();
                            }
                        }
                    }
                    break;
                }
            }
        });

        // Render the ad view of a page once the slideshow switches to it
        recyclerSlideshow.setOnRvBannerSwitchedListener(new RecyclerSlideshow.OnRvBannerSwitchedListener() {
            @Override
            public void onSwitched(int position) {
                NativeExpressADView adView = adViewPositionMap.get(position);
                if (adView != null) {
                    adView.render();
                }
            }
        });

        recyclerSlideshow.setOnRvBannerClickListener(new RecyclerSlideshow.OnRvBannerClickListener() {
            @Override
            public void onClick(int position) {
                // Ad slides have no handling here; only normal slides open a screen, chosen by
                // pageID.
                DiscoveredSlideshow slideshow = slideshows.get(position);
                DiscoveredSlideshow.Kind kind = DiscoveredSlideshow.Kind.parse(slideshow.kind);
                if (kind == null) {
                    return;
                }

                if (activityDestroyed()) {
                    return;
                }

                switch (kind) {
                    case Normal: {
                        Intent intent = null;

                        // 100 opens the data's url in the web activity, 140 a feed, 142 a circle,
                        // and 143 a circle collection; other ids, or data that fails to parse,
                        // open nothing.
                        switch (slideshow.pageID) {
                            case 100: {
                                String url = slideshow.data.optString("url");
                                if (!TextUtils.isEmpty(url)) {
                                    intent = CommonWebActivity.createIntent(getContext(), url);
                                }
                            }
                            break;
                            case 140: {
                                DiscoveredFeed feed = DiscoveredFeed.parse(slideshow.data);
                                if (feed != null) {
                                    intent = FeedDetailActivity.createIntent(getContext(), feed);
                                }
                            }
                            break;
                            case 142: {
                                DiscoveredCircle circle = DiscoveredCircle.parse(slideshow.data);
                                if (circle != null) {
                                    intent = CircleActivity.createIntent(getContext(), circle);
                                }
                            }
                            break;
                            case 143: {
                                CirclesDiscoverAPI.CircleCollection circleCollection = CirclesDiscoverAPI.CircleCollection.parse(slideshow.data.optJSONObject("collection"));
                                if (circleCollection != null) {
                                    intent = CircleCollectionActivity.createIntent(getContext(), circleCollection);
                                }
                            }
                            break;
                        }

                        if (intent != null) {
                            getActivity().startActivity(intent);
                        }
                    }
                    break;
                }
            }
        });

        // The slides arrive from the server later; until then the widget holds the empty list.
        loadSlideshow();
    }

    private void loadSlideshow() {
        OthersAPI.slideshows(new ResultsCallback<DiscoveredSlideshow>() {
            @Override
            public void onFailure(RequestError error) {
            }

            @Override
            public void onCompletion(final List<DiscoveredSlideshow> datas) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the slideshow simply stays empty.
                        slideshows = datas;
                        autoMakeupSlideshowWithAdsAndShow();
                    }
                });
            }
        });
    }

    private void autoMakeupSlideshowWithAdsAndShow() {
        // Ads are mixed in only when both switches are non-zero; otherwise the plain slides are
        // shown.
        int ad_banner = AppConfig.getInstance().getControl("ad_banner", 0);
        int ad_slideshow = AppConfig.getInstance().getControl("ad_slideshow", 0);

        if (ad_banner == 0 || ad_slideshow == 0) {
            showSlideshowOnce();
            return;
        }

        makeupSlideshowWithAds();
    }

    private void showSlideshowOnce() {
        // Later calls do nothing, so a slow ad response can't reset a slideshow that is already on
        // screen.
        if (slideshowShowed) {
            return;
        }

        recyclerSlideshow.setRvBannerData(slideshows);
        slideshowShowed = true;
    }

    private void makeupSlideshowWithAds() {
        // Gives each original slide an ad slot before it. Example with 3 slides: the loop visits i
        // = 0, 2, 4 and stops at i = 6 with n = 6, giving ad, s0, ad, s1, ad, s2 once every slot
        // is filled.
        List<Integer> emptyPositions = new ArrayList<>();
        // An ad slot every other position; the bound grows to account for inserted ad items
        for (int i = 0, n = slideshows.size(); i < n; i += 2, n++) {
            NativeExpressADView adView = null;
            if (!availableAdViews.isEmpty()) {
                adView = availableAdViews.get(0);
                availableAdViews.remove(0);
            }
            // A null value is stored too, marking the slot for the ad response to fill.
            adViewPositionMap.put(i, adView);

            if (adView != null) {
                addAdItem(i);
            } else {
                emptyPositions.add(i);
            }
        }

        // If every slot got a spare ad view the slides are shown at once; otherwise showing waits
        // for the ad request.
        if (!emptyPositions.isEmpty()) {
            tryLoadAdAndShow(emptyPositions);
        } else {
            showSlideshowOnce();
        }
    }

    private void tryLoadAdAndShow(List<Integer> emptyPositions) {
        allEmptyPositions = emptyPositions;

        // A second call while a request is in flight only updates allEmptyPositions, so the
        // running response fills the latest slots.
        if (isAdRequesting) {
            LogUtil.d(TAG, "tryLoadAdAndShow, But isAdRequesting");
            return;
        }
        isAdRequesting = true;

        LogUtil.d(TAG, "tryLoadAdAndShow");
        int screenWidth = ScreenUtil.screenWidthPixels(getContext());
        // The ad size is given in dp: screen width in px converted to dp, with the height from
        // integer 16:9 math.
        int adWidth = ScreenUtil.px2dip(getContext(), screenWidth);
        int adHeight = adWidth / 16 * 9;

        ADSize adSize = new ADSize(adWidth, adHeight);
        nativeExpressAD = new NativeExpressAD(getContext(), adSize, "YOUR_GDT_APP_ID", "YOUR_GDT_NATIVE_POS_ID", new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError error) {
                LogUtil.d(TAG, "adError: " + error.getErrorMsg());
                // Cleared before the destroyed check so a later call can request again; the slides
                // are then shown without ads.
                isAdRequesting = false;

                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSlideshowOnce();
                    }
                });
            }

            @Override
            public void onADLoaded(final List<NativeExpressADView> adList) {
                LogUtil.d(TAG, "Loaded Ad size: " + adList.size());
                isAdRequesting = false;

                if (activityDestroyed()) {
                    return;
                }

                // An empty response shows the slides without ads.
                if (adList.isEmpty()) {
                    showSlideshowOnce();
                    return;
                }

                // Shuffling varies which loaded ad goes into which slot.
                Collections.shuffle(adList);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Slots are filled in list order until the loaded ads run out; unfilled
                        // slots keep their null entry and get no ad item.
                        for (Integer position : allEmptyPositions) {
                            if (!adList.isEmpty()) {
                                adViewPositionMap.put(position, adList.get(0));
                                adList.remove(0);

                                addAdItem(position);
                            }
                        }

                        showSlideshowOnce();
                        // Leftover ads become spares for the next makeupSlideshowWithAds.
                        availableAdViews.addAll(adList);
                    }
                });

            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                LogUtil.d(TAG, "onRenderFail");
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
                LogUtil.d(TAG, "onRenderSuccess");
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {
                LogUtil.d(TAG, "onADExposure");
            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
                LogUtil.d(TAG, "onADClicked");
            }

            @Override
            public void onADClosed(final NativeExpressADView nativeExpressADView) {
                LogUtil.d(TAG, "onADClosed");

                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Finds the slot holding the closed ad, removes that slide, re-keys the
                        // position map and shows the shorter list.
                        for (Map.Entry<Integer, NativeExpressADView> entry : adViewPositionMap.entrySet()) {
                            NativeExpressADView adView = entry.getValue();
                            if (nativeExpressADView == adView) {
                                int position = entry.getKey();
                                // position is an int, so this removes by index, not by object.
                                slideshows.remove(position);

                                // The map is replaced with the result of
                                // CommonUtil.positionsAfterRemoval for the removed index; the loop
                                // keeps iterating the old map's entries and stops at the break.
                                adViewPositionMap = CommonUtil.positionsAfterRemoval(adViewPositionMap, position);
                                nativeExpressADView.destroy();

                                recyclerSlideshow.setRvBannerData(slideshows);
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView adView) {
                LogUtil.d(TAG, "onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView adView) {
            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {
            }
        });

        nativeExpressAD.setBrowserType(BrowserType.Inner);
        // Asks for 10 ads with one request.
        nativeExpressAD.loadAD(AD_ITEMS_PER * 10);
    }

    private void addAdItem(int position) {
        // Inserts only at an existing index; an index equal to the size is refused, so an ad can't
        // be appended at the end.
        if (position >= 0 && position < slideshows.size()) {
            DiscoveredSlideshow slideshow = new DiscoveredSlideshow();
            slideshow.kind = DiscoveredSlideshow.Kind.Ad.value;
            slideshows.add(position, slideshow);
        }
    }

    private void destroyAds() {
        // Both the placed ad views and the spare ones are destroyed; null slots are skipped.
        for (Map.Entry<Integer, NativeExpressADView> entry : adViewPositionMap.entrySet()) {
            NativeExpressADView adView = entry.getValue();
            if (adView != null) {
                adView.destroy();
            }
        }
        for (NativeExpressADView adView : availableAdViews) {
            adView.destroy();
        }
    }

    private void preLoadSlideshowAds() {
        int ad_banner = AppConfig.getInstance().getControl("ad_banner", 0);
        if (ad_banner == 0) {
            return;
        }

        // With no slots to fill, every loaded ad goes to the spare pool and showSlideshowOnce
        // runs.
        List<Integer> emptyPositions = new ArrayList<>();
        tryLoadAdAndShow(emptyPositions);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Post
    private void post(CreateFeedService.TempFeed tempFeed) {
        LogUtil.d(TAG, "tempFeed: " + tempFeed.content);

        // Only the first attachment is previewed in the posting row.
        if (tempFeed.attachments != null && tempFeed.attachments.size() > 0) {
            String filePath = tempFeed.attachments.get(0).filePath;
            // Both caches are skipped so the preview reads the local file as it is now.
            RequestOptions requestOptions = new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(getActivity()).load(filePath).apply(requestOptions).into(imgPicture);
        }
        tvInfo.setText(tempFeed.content);

        postError = false;
        makeUpPostingUI();

        // The posting row goes in below the other headers and stays until success or delete.
        contentView.addHeaderView(layoutPosting, null, false);

        createFeedService = new CreateFeedService(tempFeed, new CreateFeedService.CreateFeedCallback() {
            @Override
            public void onProgress(final long currentSize, final long totalSize) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Long arithmetic before the int cast: 512 of 2048 bytes gives 512 * 100 /
                        // 2048 = 25.
                        int p = (int) (currentSize * 100 / totalSize);
                        LogUtil.d(TAG, "progress: " + p);

                        progressBar.setProgress(p);
                    }
                });
            }

            @Override
            public void onSuccess(final JSONObject data) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        postError = false;
                        // Clearing the service releases the one-post-at-a-time gate on the create
                        // button.
                        createFeedService = null;
                        contentView.removeHeaderView(layoutPosting);

                        DiscoveredFeed feed = DiscoveredFeed.parse(data);
                        if (feed != null) {
                            // The new feed is put at the top of the list without a refresh.
                            feedAdapter.add(0, feed);
                        }
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The service is kept so the user can retry or delete it from the action
                        // sheet.
                        postError = true;
                        makeUpPostingUI();
                    }
                });
            }
        });

        createFeedService.start();
    }

    private void makeUpPostingUI() {
        // Error state: red bar filled to 100 and the error icon; sending state: app colour from 0,
        // with the bar shown only for feed kinds that upload in the background.
        if (postError) {
            imgError.setVisibility(View.VISIBLE);
            tvFailure.setText("发送失败");

            // A new left-anchored horizontal ClipDrawable each time, so the bar fills left to
            // right in the chosen colour.
            ClipDrawable errorProgressDrawable = new ClipDrawable(new ColorDrawable(Color.RED), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(errorProgressDrawable);
            progressBar.setProgress(100);
        } else {
            imgError.setVisibility(View.INVISIBLE);
            tvFailure.setText("发送中");

            ClipDrawable errorProgressDrawable = new ClipDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.main)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(errorProgressDrawable);
            progressBar.setProgress(0);

            // Reads the tempFeed field, so it must be non-null whenever the sending state is
            // drawn.
            if (tempFeed.feedKind.needBackgroundUpload()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
