/*
 * Shows a swipe-refreshable, paged list of hot feeds, first filled from a JSON snapshot cached in
 * Realm so the list has content before the network answers. onCreateView builds the views, wires
 * the listeners and fills the adapter from that cache. The first onFragmentResume then shows the
 * banner and starts a full reload. loadDatas is the only caller of the feed API: pull-to-refresh
 * clears the offset and replaces the list, while reaching the last row appends the next page using
 * the offset the server returned last. The shared isFetching flag keeps at most one feed request
 * in flight.
 */
package com.miveto.momo.ui.feeds;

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
import com.miveto.momo.helpers.GdtBannerAdHelper;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.FeedDetailActivity;
import com.miveto.momo.ui.circles.adapters.FeedAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.widget.MultiSwipeRefreshLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsFragmentHot extends BaseFragment {
    private MultiSwipeRefreshLayout refreshView;
    private ListView contentView;

    private View layoutEmpty;
    private TextView tvEmpty;

    private View mView;
    /**
     * Paging cursor sent with each request; "" asks for the first page. A success replaces it with
     * the server's next offset, and a failure restores the value it had before the request.
     */
    private String offset = "";
    private FeedAdapter feedAdapter;
    /**
     * Set when a request starts and cleared on the UI thread in either callback; while it is set,
     * loadDatas returns at once, so a refresh started during a load-more is dropped, not queued.
     */
    private boolean isFetching = false;
    private View loadingFooterView;
    /**
     * Lets the first resume load the banner and the feeds once per fragment instance.
     */
    private boolean isInitialized = false;

    private ViewGroup holderAdBanner;
    private GdtBannerAdHelper gdtBannerAdHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.feeds_fragment_hot, container, false);
        initComponent();
        bindEvent();
        initWallList();
        return mView;
    }

    private void initComponent() {
        refreshView = (MultiSwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (ListView) mView.findViewById(R.id.content_view);
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        loadingFooterView.setVisibility(View.INVISIBLE);
        // The footer is added before initWallList calls setAdapter, the order older ListView
        // versions require. It is not selectable and carries null data.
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
                // The count includes the footer row, so this holds once the footer is visible:
                // with 20 feeds the count is 21 and the last visible position must be 20. It fires
                // on every scroll-state change there, and isFetching absorbs the repeats.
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
                // The footer row has null data, so a tap on it lands here and is ignored.
                if (feed == null) return;
                startActivity(FeedDetailActivity.createIntent(getContext(), feed));
            }
        });
    }

    private void initWallList() {
        // The Realm instance is opened only for this read; the JSON is taken out of the cached
        // record before the instance is closed.
        Realm realm = Realm.getDefaultInstance();
        OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.DiscoverFeedsHot, realm);
        JSONObject jsonObject = null;
        if (offlineJSON != null) jsonObject = offlineJSON.JSON();
        realm.close();

        ArrayList<DiscoveredFeed> feeds = new ArrayList<>();
        // A missing or empty snapshot leaves the adapter with an empty list; only the "results"
        // array is parsed.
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
        // Kept so a failure can undo the reset below: with offset "abc", a refresh sets "", and if
        // it fails offset returns to "abc", so load-more keeps paging from where it was.
        final String previousOffset = offset;
        if (!isLoadMore) {
            offset = "";
            // Posted to the view's queue rather than called directly, so the spinner is turned on
            // after any pending layout of the refresh view.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        FeedsAPI.hot(offset, new ResultsOffsetCallback<DiscoveredFeed>() {
            @Override
            public void onCompletion(final List<DiscoveredFeed> results, final String newOffset) {
                // The reply can arrive after the activity is gone, and getActivity() is
                // dereferenced next, so the callback stops here.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        refreshView.setRefreshing(false);
                        // Clears the spinner once more after 500 ms, so it ends off even if
                        // another setRefreshing(true) runs in the meantime.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        // Stored before the adapter changes, so the next load-more asks for the
                        // page after this one.
                        offset = newOffset;
                        if (isLoadMore) {
                            feedAdapter.addAll(results);
                        } else {
                            // The cast needs the API to deliver an ArrayList.
                            feedAdapter.replace((ArrayList<DiscoveredFeed>) results);
                            feedAdapter.notifyDataSetInvalidated();
                            // After a refresh the list jumps back to its first row.
                            contentView.setSelection(0);
                        }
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
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // Restores the cursor saved before the request.
                        offset = previousOffset;

                        // On failure the spinner is cleared only through this delayed message, 600
                        // ms later.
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
        // Later resumes change nothing here; the list keeps its content and the banner is not
        // checked again.
        if (!isInitialized) {
            initBannerAd();
            loadDatas(false);
            isInitialized = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needs onCreateView to have run, since feedAdapter is used without a null check.
        feedAdapter.destroy();
        if (gdtBannerAdHelper != null) gdtBannerAdHelper.destroy();
    }

    private void initBannerAd() {
        View layoutAdBanner = mView.findViewById(R.id.layout_common_ad_banner);
        holderAdBanner = (ViewGroup) layoutAdBanner.findViewById(R.id.layout_banner);
        autoShowBannerAd();
    }

    private void autoShowBannerAd() {
        // The "ad_banner" control defaults to 0 when absent; 0 leaves the banner off and any other
        // value shows it. The helper is built once and show() is called on each enabled check.
        int adBanner = AppConfig.getInstance().getControl("ad_banner", 0);
        if (adBanner == 0) return;
        if (gdtBannerAdHelper == null) {
            gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "YOUR_GDT_APP_ID", "YOUR_GDT_HOT_BANNER_POS_ID");
            gdtBannerAdHelper.setLogTag(TAG);
        }
        gdtBannerAdHelper.show();
    }

}
