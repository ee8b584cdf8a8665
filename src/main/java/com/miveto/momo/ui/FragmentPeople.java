/*
 * Shows nearby users as a list of cards, paged from UsersDiscoverAPI.nearbyUsers with a server
 * offset cursor: pull-to-refresh restarts from the first page, and scrolling to the bottom fetches
 * the next page. On creation it first shows results cached in a Realm OfflineJSON record, then
 * loads fresh data. It adds list headers for a banner ad and a filter summary, and runs a location
 * permission check. The filter is restored from shared preferences, edited through
 * NearbyFilterDialog, saved back, and then triggers a first-page reload. Network callbacks switch
 * to the UI thread and clear a busy flag, so only one list request runs at a time; a separate flag
 * and cursor do the same for a horizontal strip of updated friends.
 */
package com.miveto.momo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.GdtBannerAdHelper;
import com.miveto.momo.helpers.PermissionLocationHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.helpers.serviceapis.UsersDiscoverAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.adapters.UpdatedFriendsAdapter;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.FeedListActivity;
import com.miveto.momo.ui.more.RadarActivity;
import com.miveto.momo.ui.more.shake.ShakeActivity;
import com.miveto.momo.ui.people.NearbyFilterDialog;
import com.miveto.momo.ui.people.adapter.PeopleCardAdapter;
import com.miveto.momo.ui.widget.HorizontalListView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 附近的人
 */

public class FragmentPeople extends BaseFragment {
    private View mView;

    // 下拉刷新View
    private SwipeRefreshLayout refreshView;
    // 加载更多View
    private View loadingFooterView;
    private boolean isInitialized = false;
    /**
     * Guards loadDatas so a refresh, a filter change and a scroll to the bottom cannot start
     * overlapping requests; it is cleared only inside the UI-thread part of each callback.
     */
    private boolean isFetching = false;
    private PeopleCardAdapter peopleAdapter;
    // ListView
    private ListView contentView;
    private ViewGroup holderAdBanner;

    /**
     * Paging cursor returned by the server with each page. An empty string asks for the first
     * page; refreshes reset it, and a failed request puts back the value it had before.
     */
    private String offset = "";

    /**
     * Sent with every nearby request. It is replaced with a real filter by updateFilter(null)
     * during initComponent, which runs before initWallList starts the first load.
     */
    private NearbyFilterDialog.NearbyFilter filter = null;
    private TextView tvFilter;
    private View layoutFilter;

    // Empty layout
    private RelativeLayout layoutEmpty;

    //最新上传好友 start
    private HorizontalListView lvFriends;
    private UpdatedFriendsAdapter friendsAdapter;
    /**
     * Cursor for the friends strip, kept apart from offset so the two lists page independently.
     */
    private String friendsOffset = "";
    private boolean isFetchingFriends = false;
    // 是否还有更多
    private boolean noMoreUpdatedFriends = false;
    /**
     * Handed to the friends strip when it is built in initUpdatedFriends, so setViewpager must be
     * called before that for the strip to receive it.
     */
    private ViewPager viewPager = null;

    PermissionLocationHelper permissionLocationHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initComponent adds the footer and headers before initWallList calls setAdapter, which is
        // the order older ListView versions require.
        this.mView = inflater.inflate(R.layout.fragment_people, container, false);
        this.initComponent();
        this.bindEvent();
        this.initWallList();
        // The helper decides when onLocationCheck is invoked; when it is, the application starts
        // location.
        permissionLocationHelper = new PermissionLocationHelper(getActivity(),new PermissionLocationHelper.Callback(){
            @Override
            public void onLocationCheck() {
                MyApplication.getApplication().startLocation();
            }
        });
        permissionLocationHelper.doWithCheckLocationPermission();
        return this.mView;
    }

    private void initComponent() {
        TextView tvNavTitle = mView.findViewById(R.id.tvNavTitle);
        tvNavTitle.setText(R.string.app_name);
        tvNavTitle.setTextSize(18);
        TextView tvNavLeft = mView.findViewById(R.id.tvNavLeft);
        TextView tvNavRight = mView.findViewById(R.id.tvNavRight);
        // These labels are wired in bindEvent to open the shake and radar screens.
        tvNavLeft.setText("摇一摇");
        tvNavRight.setText("雷达");

        refreshView = mView.findViewById(R.id.refresh_view);
        contentView = mView.findViewById(R.id.content_view);

        //初始化ListView及footview
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        loadingFooterView.setVisibility(View.INVISIBLE);
        contentView.addFooterView(loadingFooterView, null, false);

        // ListView shows headers in the order they are added, so the banner sits above the filter
        // bar.
        initBannerAd();
        initFilter();
    }

    private void bindEvent() {
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDatas(false);
            }
        });
        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Fires on every scroll state change. getCount includes headers and the footer:
                // with two headers, ten cards and the footer it is 13, so the next page is
                // requested once position 12, the footer, is visible. Repeat calls are dropped by
                // the isFetching guard.
                if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
                    loadDatas(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the header-wrapped adapter, so the position,
                // which counts headers, maps to the right card. Cards whose user is null do
                // nothing on tap.
                PeopleCardAdapter.PeopleCard peopleCard = (PeopleCardAdapter.PeopleCard) parent.getItemAtPosition(position);
                if (peopleCard.user != null) {
                    startActivity(ProfileActivity.createIntent(getContext(), peopleCard.user.userID));
                }
            }
        });
        mView.findViewById(R.id.tvNavLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 摇一摇
                startActivity(new Intent(getContext(), ShakeActivity.class));
            }
        });
        mView.findViewById(R.id.tvNavRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 雷达
                startActivity(new Intent(getContext(), RadarActivity.class));
            }
        });
    }

    //初始化广告
    private void initBannerAd(){
        // The holder becomes a non-selectable list header, and holderAdBanner is the container the
        // banner helper draws into.
        View holder = getActivity().getLayoutInflater().inflate(R.layout.layout_common_ad_banner, null);
        holderAdBanner = holder.findViewById(R.id.layout_banner);
        contentView.addHeaderView(holder, null, false);

        /**
         *
         *  Automatically displays banner-ad
         */
        autoShowBannerAd();

    }

    /**
     * Builds the friends strip as one more list header. It stays GONE until a first page with at
     * least one user arrives.
     */
    private void initUpdatedFriends() {
        View updatedFriendsView = getActivity().getLayoutInflater().inflate(R.layout.updated_friends_layout, null);
        lvFriends = updatedFriendsView.findViewById(R.id.lv_friends);
        lvFriends.setVisibility(View.GONE);

        contentView.addHeaderView(updatedFriendsView, null, false);

        bindUpdatedFriendsEvent();

        // The adapter starts empty and is filled by loadUpdatedFriends(false).
        friendsAdapter = new UpdatedFriendsAdapter(getActivity(), new ArrayList<DiscoveredUser>());
        lvFriends.setAdapter(friendsAdapter);
        lvFriends.setViewPager(viewPager);
        loadUpdatedFriends(false);
    }

    private void initWallList() {
        // The Realm instance is closed once the JSON has been read; only the parsed JSONObject is
        // used afterwards.
        Realm realm = Realm.getDefaultInstance();
        OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.DiscoverUsersNearby, realm);
        JSONObject jsonObject = null;
        if (null != offlineJSON) { jsonObject = offlineJSON.JSON(); }
        realm.close();

        ArrayList<DiscoveredUser> datas = new ArrayList<>();
        // A missing or empty cache leaves an empty card list and keeps offset as "".
        if (null != jsonObject && jsonObject.length() > 0) {
            datas = DiscoveredUser.parseDatas(jsonObject.optJSONArray("results"));
            offset = jsonObject.optString("offset");
        }

        peopleAdapter = new PeopleCardAdapter(getActivity(), PeopleCardAdapter.PeopleCard.from(datas));
        contentView.setAdapter(peopleAdapter);
        // Cached cards appear at once, while this first-page load replaces them when it completes.
        loadDatas(false);
    }

    /**
     * A refresh (isLoadMore false) clears the cursor and shows the pull spinner, while a load-more
     * shows the footer. Both end in one callback that either restores the old cursor on failure or
     * stores the new cursor and then replaces or appends cards.
     */
    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) { return; }
        this.isFetching = true;
        // Kept so a failed request leaves the position of the cards already shown.
        final String previousOffset = offset;

        if (!isLoadMore) {
            offset = "";
            // Posted so the spinner is set from the UI queue after the current pass, which also
            // covers calls made while onCreateView is still running.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        UsersDiscoverAPI.nearbyUsers(filter, offset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError rror) {
                // Once the host activity is gone, the results are dropped, because the UI updates
                // below need getActivity().
                if (activityDestroyed()) { return; }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        // Example: after loading up to cursor "40", a refresh sets offset to ""
                        // and then fails. Restoring "40" makes the next load-more continue after
                        // the cards still on screen instead of fetching page one again.
                        offset = previousOffset;
                        loadingFooterView.setVisibility(View.INVISIBLE);

                        // Created inside the UI-thread runnable, so the Handler uses the main
                        // looper; the spinner is cleared 600 ms later rather than at once.
                        new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 600);
                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String newOffset) {
                if (activityDestroyed()) { return; }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The spinner is cleared at once and again 500 ms later.
                        refreshView.setRefreshing(false);
                        new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0,500);

                        // Stored only on success, so the next load-more asks for the page after
                        // this one.
                        offset = newOffset;
                        if (isLoadMore) {
                            peopleAdapter.addAll(PeopleCardAdapter.PeopleCard.from(datas));
                        } else {
                            // A refresh replaces every card, invalidates the old views and jumps
                            // to the top, so the new first page is not shown at the old scroll
                            // position.
                            peopleAdapter.replace((ArrayList) PeopleCardAdapter.PeopleCard.from(datas));
                            peopleAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }

                        // 显示广告
                        peopleAdapter.showPageFeedAd(isLoadMore);
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the location helper can finish its check and call onLocationCheck
        // if it goes on.
        permissionLocationHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != peopleAdapter) { peopleAdapter.destroy(); }
        // The banner helper exists only if autoShowBannerAd got past the ad_banner control check,
        // so it may still be null here.
        if (null != gdtBannerAdHelper) { gdtBannerAdHelper.destroy(); }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        if (!this.isInitialized) {
            this.isInitialized = true;
        }
    }

    // 过滤器
    private void initFilter() {
        layoutFilter = getActivity().getLayoutInflater().inflate(R.layout.nearby_layout_filter, null);
        tvFilter = layoutFilter.findViewById(R.id.tv_filter);
        contentView.addHeaderView(layoutFilter, null, false);
        layoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterAction();
            }
        });
        updateFilter(null);
    }

    /**
     * With a non-null filter, that filter is adopted and each field is saved as an int, with
     * activeAt cast. With null, a default filter is built and saved non-zero values are laid over
     * it. Both paths then rebuild the summary text on tvFilter.
     */
    private void updateFilter(NearbyFilterDialog.NearbyFilter filter) {
        String filterString = "";
        if (filter != null) {
            this.filter = filter;
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_gender", this.filter.gender);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_active", (int) this.filter.activeAt);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_ageFrom", this.filter.ageFrom);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_ageTo", this.filter.ageTo);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_distance", this.filter.distance);
        } else {
            this.filter = new NearbyFilterDialog.NearbyFilter();
            int value = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_gender", 0);
            // 0 means "not saved", so the filter keeps its own default for that value.
            if (value != 0) {
                this.filter.gender = value;
            }
            // A field that was saved as 0 reads back the same as one never saved, so the default
            // stays in both cases.
            value = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_active", 0);
            if (value != 0) {
                this.filter.activeAt = value;
            }
            value = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_ageFrom", 0);
            if (value != 0) {
                this.filter.ageFrom = value;
            }
            value = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_ageTo", 0);
            if (value != 0) {
                this.filter.ageTo = value;
            }
            value = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_distance", 0);
            if (value != 0) {
                this.filter.distance = value;
            }

            // 默认筛选
            if (! UserSharedPreferencesUtil.getInstance().contains("nearbyPeople_gender")) {
                String userID = UserSharedPreferencesUtil.getInstance().getUserID();
                if (!TextUtils.isEmpty(userID)) {
                    Realm realm = Realm.getDefaultInstance();
                    User user = UserHelper.userWithUserID(userID, realm);
                    if (null != user && user.realmGet$gender() == 1) {
                        this.filter.gender = 2;
                    }
                    realm.close();
                }
            }
        }

        // The summary is built from optional parts joined by spaces. A gender of 0 adds no text.
        if (this.filter.gender != 0) {
            filterString = AppUtil.genderStr(this.filter.gender);
        }

        // Age
        String ageStr = this.filter.ageString("");
        if (!TextUtils.isEmpty(ageStr)) {
            filterString = filterString + " " + ageStr + "岁";
        }

        // ActivityAt
        if (this.filter.activeAt < NearbyFilterDialog.NearbyFilter.activeAtData[NearbyFilterDialog.NearbyFilter.activeAtData.length - 1]) {
            filterString = filterString + " " + "最近活跃";
        }

        // Distance
        if (this.filter.distance < NearbyFilterDialog.NearbyFilter.distanceMax) {
            filterString = filterString + " " + this.filter.distanceString("");
        }

        if (TextUtils.isEmpty(filterString)) {
            filterString = "不限";
        }
        tvFilter.setText(filterString);
    }

    private void filterAction() {
        // The dialog is seeded with the current filter. On confirm, the choice is saved and the
        // list reloads from the first page.
        NearbyFilterDialog filterDialog = new NearbyFilterDialog(getContext(), filter, new NearbyFilterDialog.FilterActionListener() {
            @Override
            public void onFiltered(NearbyFilterDialog.NearbyFilter filter) {
                updateFilter(filter);
                loadDatas(false);
            }

            @Override
            public void onDismiss() {

            }
        });
        filterDialog.show();
    }

    // 最新上传好友 start
    private void bindUpdatedFriendsEvent() {
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The feed screen opens first, and the tapped user is removed from the strip 600
                // ms later. The strip hides once its last user is gone.
                final DiscoveredUser user = (DiscoveredUser) parent.getItemAtPosition(position);
                if (user != null) {
                    startActivity(FeedListActivity.createIntent(getActivity(), user));
                }

                new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        friendsAdapter.remove(user);
                        if (friendsAdapter.isEmpty()) {
                            lvFriends.setVisibility(View.GONE);
                        }
                    }
                }.sendEmptyMessageDelayed(0, 600);
            }
        });
        // 4 is the threshold passed to the strip for deciding when it is running out of items,
        // which triggers a load-more.
        lvFriends.setRunningOutOfDataListener(new HorizontalListView.RunningOutOfDataListener() {
            @Override
            public void onRunningOutOfData() {
                loadUpdatedFriends(true);
            }
        }, 4);
    }

    private void loadUpdatedFriends(final boolean isLoadMore) {
        // Load-more stops once an empty page has marked the end. A refresh is always allowed and
        // clears the mark together with the cursor.
        if (isLoadMore && noMoreUpdatedFriends) { return; }
        if (isFetchingFriends) { return; }
        isFetchingFriends = true;

        if (! isLoadMore) {
            friendsOffset = "";
            noMoreUpdatedFriends = false;
        }
        UsersDiscoverAPI.updatedFriends(friendsOffset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError rror) {
                if (activityDestroyed()) { return; }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetchingFriends = false;
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String offset) {
                if (activityDestroyed()) { return; }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetchingFriends = false;
                        friendsOffset = offset;
                        if (isLoadMore) {
                            friendsAdapter.addAll(datas);
                        } else {
                            // The strip becomes visible only when the first page has users; an
                            // empty first page leaves its visibility unchanged.
                            if (!datas.isEmpty()) {
                                lvFriends.setVisibility(View.VISIBLE);
                            }
                            friendsAdapter.replace((ArrayList) datas);
                            friendsAdapter.notifyDataSetInvalidated();
                            lvFriends.setSelection(0);
                        }

                        // Any empty page, whether a first page or an appended one, marks the end
                        // of the data.
                        noMoreUpdatedFriends = datas.isEmpty();
                    }
                });
            }
        });
    }

    private void autoReLoadUpdatedFriends() { // 自动重新加载最新上传好友
        if (! UserSharedPreferencesUtil.getInstance().isLogined()) { return; }
        // friendsAdapter is null until initUpdatedFriends runs, so the reload happens only for a
        // logged-in user whose strip exists and is empty.
        if (null != friendsAdapter && friendsAdapter.isEmpty()) { loadUpdatedFriends(false); }
    }
    // 最新上传好友 end

    public void setViewpager(ViewPager viewPager) {
        // Must be called before initUpdatedFriends for the strip to receive the pager.
        this.viewPager = viewPager;
    }

    // GDT banner start
    private GdtBannerAdHelper gdtBannerAdHelper;
    /**
     * Shows the banner only when the app config control ad_banner is non-zero. The helper is
     * created once, tagged with TAG, and reused; show is called every time this runs.
     */
    private void autoShowBannerAd() {
        // 是否显示【腾讯广告】
        int bannerCtrl = AppConfig.getInstance().getControl("ad_banner", 0);
        if (0 == bannerCtrl) { return; }

        if (null == gdtBannerAdHelper) {
            gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "GDT_APP_ID", "GDT_BANNER_POS_ID");
            gdtBannerAdHelper.setLogTag(TAG);
        }
        gdtBannerAdHelper.show();
    }
    // GDT banner end
}
