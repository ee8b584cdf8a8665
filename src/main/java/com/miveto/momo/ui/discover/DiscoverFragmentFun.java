/*
 * Shows an "entertainment mode" discover screen: a pull-to-refresh grid of discovered users, a
 * header that previews three avatars and opens the swipe screen, and an optional banner ad. Setup
 * waits for the first onFragmentResume, which runs initComponent, then bindEvent, then
 * initWallList; the later two need the views that initComponent looks up. The grid first shows
 * users cached in Realm, then loadDatas replaces them from the network. Scrolling to the end pages
 * in more using the offset cursor from the previous response, and isFetching keeps refresh and
 * paging from overlapping.
 */
package com.miveto.momo.ui.discover;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.GdtBannerAdHelper;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.helpers.serviceapis.UsersDiscoverAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.adapters.DiscoveredPeopleAdapter;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.people.NearbyFilterDialog;
import com.miveto.momo.ui.widget.HeaderFooterGridView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Discover Fragment
 * 「娱乐模式」
 */
public class DiscoverFragmentFun extends BaseFragment {
    private View mView;
    private HeaderFooterGridView contentView;
    private SwipeRefreshLayout refreshView;
    private DiscoveredPeopleAdapter peopleAdapter;
    private RelativeLayout layoutEmpty;

    /**
     * Paging cursor: a full refresh resets it to empty, and each successful response replaces it
     * with the offset the server returned.
     */
    protected String offset = "";
    /**
     * Set while a grid request is in flight, so loadDatas ignores further calls; cleared on the UI
     * thread by both callbacks.
     */
    private boolean isFetching = false;
    /**
     * Lets onFragmentResume run the setup only once per fragment instance.
     */
    private boolean isInitialized = false;

    //广点通横幅广告
    private ViewGroup holderAdBanner;
    private GdtBannerAdHelper gdtBannerAdHelper;

    /**
     * Header view with the three avatar previews; tinderUsers and tinderOffset hold its last fetch
     * so they can be handed to TinderActivity.
     */
    private View layoutTinder;
    private ImageView[] tinderAvatars;
    private String tinderOffset = "";
    private List<DiscoveredUser> tinderUsers = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are only inflated here; they are looked up on first resume in initComponent.
        mView = inflater.inflate(R.layout.discover_fragment_fun, container, false);

        return mView;
    }

    private void initComponent() {
        refreshView = (SwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (HeaderFooterGridView) mView.findViewById(R.id.contentView);

        initFun();

        initBannerAd();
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
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires on any scroll-state change while the last position is visible; repeated
                // calls are dropped by the isFetching guard in loadDatas.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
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
                // A null item skips navigation; otherwise the user's ID opens their profile.
                DiscoveredUser user = (DiscoveredUser) parent.getItemAtPosition(position);
                if (user != null) startActivity(ProfileActivity.createIntent(getContext(), user.userID));
            }
        });
    }

    private void initWallList() {
        // The JSON is read out before realm.close(), because Realm-managed objects cannot be used
        // once their Realm is closed.
        Realm realm = Realm.getDefaultInstance();
        OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.DiscoverUsersMoments, realm);
        JSONObject jsonObject = null;
        if (offlineJSON != null) jsonObject = offlineJSON.JSON();
        realm.close();

        // A missing or empty cache gives an empty list, so the adapter always has a list; cached
        // "results" show at once until loadDatas(false) replaces them.
        ArrayList<DiscoveredUser> discoveredUsers = jsonObject != null && jsonObject.length() > 0
                ? DiscoveredUser.parseDatas(jsonObject.optJSONArray("results"))
                : new ArrayList<DiscoveredUser>();
        peopleAdapter = new DiscoveredPeopleAdapter(getContext(), discoveredUsers);
        contentView.setAdapter(peopleAdapter);
        loadDatas(false);
    }

    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) return;
        isFetching = true;
        // Saved so a failed request restores the cursor: a refresh clears offset to empty, and on
        // failure the earlier value returns so load-more continues where it was.
        final String previousOffset = offset;
        if (!isLoadMore) {
            this.offset = "";
            // The spinner is turned on through post, so it runs from the view's message queue.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        }
        UsersDiscoverAPI.discoverUsersMomentsWithOffset(this.offset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError error) {
                // Callbacks arriving after the activity is gone are dropped, since getActivity()
                // is needed to reach the UI thread.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        offset = previousOffset;
                        // The spinner is hidden 600 ms later through a Handler on the UI thread.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 600);
                        Toast.makeText(getContext(), R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String offset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        refreshView.setRefreshing(false);
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);
                        // Qualified with the outer class because the callback parameter named
                        // offset hides the field.
                        DiscoverFragmentFun.this.offset = offset;
                        // Load-more appends the page; a refresh swaps in the new list, invalidates
                        // the grid and scrolls back to the top.
                        if (isLoadMore) {
                            peopleAdapter.addAll(datas);
                        } else {
                            peopleAdapter.replace((ArrayList<DiscoveredUser>) datas);
                            peopleAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        if (!isInitialized) {
            isInitialized = true;
            initComponent();
            bindEvent();
            initWallList();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The helper exists only if autoShowBannerAd found the banner enabled.
        if (gdtBannerAdHelper != null) {
            gdtBannerAdHelper.destroy();
        }
    }

    private void initFun() {
        // Tinder
        layoutTinder = getActivity().getLayoutInflater().inflate(R.layout.discover_fun_layout_tinder, null);
        // The third argument false makes the header non-selectable, so it is not treated as a user
        // item.
        contentView.addHeaderView(layoutTinder, null, false);
        layoutTinder.findViewById(R.id.layout_tinder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is copied before tinderUsers.clear(), so the intent keeps the users;
                // later clicks pass an empty list until tinderUsers is replaced.
                List<DiscoveredUser> prevUsers = new ArrayList<>();
                prevUsers.addAll(tinderUsers);
                startActivity(TinderActivity.createIntent(getActivity(), prevUsers, tinderOffset));
                tinderUsers.clear();
            }
        });
        tinderAvatars = new ImageView[]{((ImageView) layoutTinder.findViewById(R.id.avatar_0)), ((ImageView) layoutTinder.findViewById(R.id.avatar_1)), ((ImageView) layoutTinder.findViewById(R.id.avatar_2))};
        loadTinder();
    }

    private void loadTinder() {
        if (tinderAvatars == null || tinderAvatars.length == 0) return;
        NearbyFilterDialog.NearbyFilter filter = new NearbyFilterDialog.NearbyFilter();
        // The saved "tinder_gender" preference narrows the filter; 0, the default, leaves the
        // filter's gender unset.
        int genderCode = UserSharedPreferencesUtil.getInstance().getInt("tinder_gender", 0);
        if (genderCode != 0) {
            filter.gender = genderCode;
        }
        // Always asks for the first page with an empty offset; the returned offset is kept for
        // TinderActivity.
        UsersDiscoverAPI.tinderUsers(filter, "", new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String offset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tinderOffset = offset;
                        tinderUsers = datas;
                        // Users and offset are stored even when fewer than three come back, but
                        // then the avatars stay unchanged; with three or more, avatar i shows user
                        // i for each of the three image views.
                        if (datas.size() < 3) return;
                        for (int i = 0; i < tinderAvatars.length; i++) {
                            String avatarURL = URLHelper.avatarURL(datas.get(i).avatarURLString);
                            Glide.with(getActivity()).load(avatarURL).into(tinderAvatars[i]);
                        }
                    }
                });
            }

            // Failures are ignored, so the header keeps whatever avatars it had.
            @Override
            public void onFailure(RequestError error) {

            }
        });
    }

    private void initBannerAd() {
        // The banner holder sits inside the shared ad banner layout.
        ViewGroup containerBanner = (ViewGroup) mView.findViewById(R.id.layout_common_ad_banner);
        holderAdBanner = (ViewGroup) containerBanner.findViewById(R.id.layout_banner);
        autoShowBannerAd();
    }

    private void autoShowBannerAd() {
        // The remote "ad_banner" control, default 0, turns the banner off; any other value shows
        // it, creating the helper once and reusing it.
        if (AppConfig.getInstance().getControl("ad_banner", 0) == 0) return;
        if (gdtBannerAdHelper == null) {
            gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
            gdtBannerAdHelper.setLogTag(TAG);
        }
        gdtBannerAdHelper.show();
    }

}
