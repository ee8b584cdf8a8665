/*
 * Shows the same paged, swipe-refreshable feed list as the hot fragment, but its network pages
 * come from the personal feeds endpoint. The banner is built directly as the ad SDK's BannerView.
 * onCreateView builds the views, fills the list from the cached snapshot and registers a broadcast
 * receiver on the activity that re-checks the banner when the online config changes; onDestroy
 * unregisters it. Each resume that has a view re-runs the banner check, while the first full
 * reload happens only once. Paging, the isFetching guard and the refresh and load-more split work
 * as in loadDatas below, with the offset restored only by a success.
 */
package com.miveto.momo.ui.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.FeedDetailActivity;
import com.miveto.momo.ui.circles.adapters.FeedAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.widget.MultiSwipeRefreshLayout;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.comm.util.AdError;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsFragmentPersonal extends BaseFragment {
    private MultiSwipeRefreshLayout refreshView;
    private ListView contentView;

    private View layoutEmpty;
    private TextView tvEmpty;

    private View mView;
    /**
     * Paging cursor: "" requests the first page; a refresh sets it to "" and each successful reply
     * replaces it with the server's next offset.
     */
    private String offset = "";
    private FeedAdapter feedAdapter;
    /**
     * Set when a request starts and cleared in either callback on the UI thread; while set,
     * loadDatas returns immediately, so overlapping refreshes and load-mores are dropped.
     */
    private boolean isFetching = false;
    private View loadingFooterView;
    /**
     * Guards only the first full reload; the banner check in onFragmentResume is not guarded by
     * it.
     */
    private boolean isInitialized = false;
    private View layoutAdBanner;
    private ViewGroup holderAdBanner;
    /**
     * Created at most once, on the first check that finds the banner enabled, and added to
     * holderAdBanner at that moment.
     */
    private com.qq.e.ads.banner.BannerView bannerView;
    private MyReceiver mReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.feeds_fragment_hot, container, false);
        initComponent();
        bindEvent();
        initWallList();

        // A receiver from an earlier onCreateView of this fragment instance is unregistered first,
        // so the activity holds a single registration from this fragment.
        if (mReceiver != null) getActivity().unregisterReceiver(mReceiver);
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is received; MyReceiver re-runs the banner check on it.
        intentFilter.addAction("android.intent.action.BROADCAST_ONLINE_CONFIG");
        getActivity().registerReceiver(mReceiver, intentFilter);

        return mView;
    }

    private void initComponent() {
        refreshView = (MultiSwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (ListView) mView.findViewById(R.id.content_view);

        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        loadingFooterView.setVisibility(View.INVISIBLE);
        // Added before initWallList sets the adapter, as older ListView versions require;
        // non-selectable and with null data.
        contentView.addFooterView(loadingFooterView, null, false);

        layoutEmpty = mView.findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        tvEmpty.setText("这里还没有动态，快来发出第一条吧");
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
                // The count includes the footer, so with 20 feeds this fires when position 20, the
                // footer, is the last visible row; isFetching filters the repeated triggers.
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
                DiscoveredFeed feed = (DiscoveredFeed) parent.getItemAtPosition(position);
                // A tap on the footer gives null data and is ignored.
                if (feed == null) return;
                startActivity(FeedDetailActivity.createIntent(getContext(), feed));
            }
        });
    }

    private void initWallList() {
        Realm realm = Realm.getDefaultInstance();
        OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.DiscoverFeedsHot, realm);
        JSONObject jsonObject = null;
        if (offlineJSON != null) jsonObject = offlineJSON.JSON();
        // The cached JSON is pulled out before the Realm instance is closed.
        realm.close();

        ArrayList<DiscoveredFeed> feeds = new ArrayList<>();
        // With no cached record or an empty one the list starts empty.
        if (jsonObject != null && jsonObject.length() > 0) {
            JSONArray jsonArray = jsonObject.optJSONArray("results");
            feeds = DiscoveredFeed.parseDatas(jsonArray);
        }

        feedAdapter = new FeedAdapter(getActivity(), feeds);
        contentView.setAdapter(feedAdapter);
    }

    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) return;
        isFetching = true;
        if (!isLoadMore) {
            offset = "";
            // Posted so the spinner is switched on after any pending layout of the refresh view.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        FeedsAPI.personalFeeds(offset, new ResultsOffsetCallback<DiscoveredFeed>() {
            @Override
            public void onCompletion(final List<DiscoveredFeed> results, final String newOffset) {
                // Nothing is done if the activity has been destroyed, since getActivity() is used
                // next.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        refreshView.setRefreshing(false);
                        // A second clear after 500 ms keeps the spinner off even if another
                        // setRefreshing(true) runs in between.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        offset = newOffset;
                        if (isLoadMore) {
                            feedAdapter.addAll(results);
                        } else {
                            // The cast needs the API to return an ArrayList; after replacing, the
                            // list scrolls back to its first row.
                            feedAdapter.replace((ArrayList<DiscoveredFeed>) results);
                            feedAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                        // Tells the adapter whether this page was appended or replaced the list.
                        feedAdapter.showPageFeedAd(isLoadMore);
                    }
                });
            }

            @Override
            public void onFailure(RequestError requestError) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // offset is not touched on failure, so it keeps the value loadDatas gave
                        // it before the request.
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);

                        // The spinner is cleared only by this message, 600 ms after the failure.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 600);

                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // A resume can come before onCreateView has run; then the views do not exist yet, and
        // since isInitialized stays false the first resume that has a view still starts the full
        // reload.
        if (mView == null) return;
        // Runs on every resume that has a view: once bannerView exists, each call only asks it for
        // a new ad.
        initBannerAd();
        if (!isInitialized) {
            loadDatas(false);
            isInitialized = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        if (mReceiver != null) getActivity().unregisterReceiver(mReceiver);
        if (feedAdapter != null) feedAdapter.destroy();
    }

    private void initBannerAd() {
        layoutAdBanner = mView.findViewById(R.id.layout_common_ad_banner);
        holderAdBanner = (ViewGroup) layoutAdBanner.findViewById(R.id.layout_banner);
        autoShowBannerAd();
    }

    private void autoShowBannerAd() {
        // The "ad_banner" control defaults to 0; 0 leaves the banner off, any other value turns it
        // on.
        int adBanner = AppConfig.getInstance().getControl("ad_banner", 0);
        if (adBanner == 0) return;

        if (bannerView == null) {
            bannerView = new com.qq.e.ads.banner.BannerView(
                    getActivity(),
                    ADSize.BANNER,
                    "YOUR_GDT_APP_ID",
                    "YOUR_GDT_PERSONAL_BANNER_POS_ID"
            );
            // Sets the SDK's automatic refresh interval to 30, and setShowClose(true) asks it to
            // show a close button on the banner.
            bannerView.setRefresh(30);
            bannerView.setShowClose(true);
            // Both no-ad and ad-received events are ignored, so the holder keeps its layout either
            // way.
            bannerView.setADListener(new AbstractBannerADListener() {

                @Override
                public void onNoAD(AdError adError) {
                }

                @Override
                public void onADReceiv() {
                }
            });
            // The view is added once, together with its creation, so repeated checks never add a
            // second banner.
            holderAdBanner.addView(bannerView);
        }

        // loadAD runs on each enabled check, that is on every resume with a view and on every
        // config broadcast received after the holder is known.
        if (bannerView != null) {
            bannerView.loadAD();
        }
    }

    // Re-evaluates the banner when the online config is refreshed
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered this way runs on the main thread, so the view changes in
            // autoShowBannerAd are allowed here. Before the first resume the holder is not
            // looked up yet, and the resume evaluates the banner instead.
            if (holderAdBanner != null) autoShowBannerAd();
        }
    }

}
