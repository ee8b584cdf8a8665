/*
 * Shows the user's booked circles from a live Realm query in a paged ListView, twenty rows at a
 * time. A pull-to-refresh or the first resume runs refresh(), which syncs the bookings through
 * CirclesAPI, refreshes the Realm and then reads the first page. Scrolling to the footer runs
 * loadDatas(true), which reads the next page from the same local results without a network call.
 * Both paths go through loadOnePage, which after a 500 ms delay slices the results between
 * displayedRange.location and the size snapshot held in lastTimeCount. isFetching lets one load
 * run at a time, and a broadcast receiver rebuilds or redraws the list when bookings change.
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

import com.miveto.momo.R;
import com.miveto.momo.core.CommonRange;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.realms.CircleBooked;
import com.miveto.momo.realms.CircleBookedHelper;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.CircleActivity;
import com.miveto.momo.ui.circles.adapters.CircleBookedAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.widget.MultiSwipeRefreshLayout;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class FeedsFragmentCircle extends BaseFragment {
    private View mView;
    private MultiSwipeRefreshLayout refreshView;
    private ListView contentView;
    private View layoutEmpty;
    private TextView tvEmpty;
    private View loadingFooterView;

    private CircleBookedAdapter adapter;
    private MyReceiver mReceiver;
    private Realm realm;
    private RealmResults<CircleBooked> realmBookedCircles;


    /**
     * Page size: loadOnePage reads at most this many rows per call.
     */
    protected final int bunchCount = 20;
    /**
     * location is the index of the next row to read from realmBookedCircles; each page adds its
     * row count to both location and length, and every reset replaces the range with a fresh one
     * before the first page is read.
     */
    protected CommonRange displayedRange = new CommonRange();
    /**
     * Size of realmBookedCircles taken when the list is reset or synced; loadOnePage pages only up
     * to this count, so rows that appear later in the live results are not read until the next
     * reset.
     */
    protected int lastTimeCount = 0;
    private boolean isInitialized = false;
    /**
     * Set at the start of refresh() or loadDatas() and cleared in their completion callbacks;
     * while it is set, further calls return at once.
     */
    private boolean isFetching = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.feeds_fragment_hot, container, false);
        // onCreateView can run again for the same fragment when its view is rebuilt, so the Realm
        // opened last time is closed before a new one is opened.
        if (realm != null) {
            realm.close();
        }
        realm = Realm.getDefaultInstance();
        // The query results are tied to this Realm instance and are read by pageOfBookedChannels
        // on the UI thread.
        realmBookedCircles = CircleBookedHelper.bookedCirclesInRealm(realm);

        initComponent();
        bindEvent();
        initWallList();

        // A receiver registered for an earlier view is removed before a new one is registered, so
        // only one registration is active at a time.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BROADCAST_CIRCLE_BOOK_CHANGED");
        filter.addAction("android.intent.action.BROADCAST_CIRCLE_BOOK_MARK_AS_READ");
        getActivity().registerReceiver(mReceiver, filter);
        return mView;
    }

    private void initComponent() {
        refreshView = (MultiSwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (ListView) mView.findViewById(R.id.content_view);

        // The loading footer is added as a non-selectable row; loadDatas(true) shows it and each
        // completion hides it.
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        contentView.addFooterView(loadingFooterView, null, false);

        layoutEmpty = mView.findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        tvEmpty.setText("你还没有关注圈子，去\"发现\"找一些吧");
        // The ListView shows layoutEmpty in place of the rows whenever the adapter holds no items.
        contentView.setEmptyView(layoutEmpty);
    }

    private void bindEvent() {
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount() includes the footer, so this fires when the footer row is the last
                // visible one at any scroll-state change; loadDatas ignores it while a load is
                // running, and past the last row loadOnePage delivers an empty page.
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
                // Guards against positions that yield no booked circle before building the circle
                // screen's intent.
                CircleBooked bookedCircle = (CircleBooked) parent.getItemAtPosition(position);
                if (bookedCircle != null) {
                    startActivity(CircleActivity.createIntent(getContext(), DiscoveredCircle.from(bookedCircle)));
                }
            }
        });
        contentView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so it does not also count as a click.
                return true;
            }
        });
    }

    /**
     * Resets paging and installs an empty adapter; rows appear only after loadDatas or refresh
     * reads a page.
     */
    private void initWallList() {
        displayedRange = new CommonRange();
        lastTimeCount = realmBookedCircles.size();
        adapter = new CircleBookedAdapter(getContext(), new ArrayList<CircleBooked>());
        contentView.setAdapter(adapter);
    }

    // 滑动到该 fragment 的逻辑
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The server sync runs on the first resume only; later updates come from pull-to-refresh
        // and the broadcasts.
        if (!isInitialized) {
            isInitialized = true;
            refresh();
        }
    }

    // 获取一页的 circleBookeds
    // 从当前已经展示的位置开始往后取
    private List<CircleBooked> pageOfBookedChannels(int count) {
        // Copies count rows starting at displayedRange.location; the caller must keep location +
        // count within the results, which loadOnePage does by capping count at lastTimeCount.
        List<CircleBooked> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            result.add(realmBookedCircles.get(displayedRange.location + i));
        }
        return result;
    }

    /**
     * Pages from the local Realm results only: with isLoadMore false it restarts from the first
     * row and re-snapshots the size, with true it continues after the rows already shown.
     */
    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) {
            return;
        }
        isFetching = true;

        if (!isLoadMore) {
            displayedRange = new CommonRange();
            lastTimeCount = realmBookedCircles.size();

            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        loadOnePage(new ResultsCallback<CircleBooked>() {
            @Override
            public void onCompletion(final List<CircleBooked> results) {
                // The delayed page can finish after the fragment is detached, when getActivity()
                // returns null.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        refreshView.setRefreshing(false);
                        // Clears the spinner a second time 500 ms later, in addition to the call
                        // just above.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);
                        // Load-more appends the page below the existing rows; a reset replaces
                        // them and scrolls back to the top.
                        if (isLoadMore) {
                            adapter.addAll(results);
                        } else {
                            adapter.replace((ArrayList) results);
                            adapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {

            }
        });
    }

    // 从服务器请求最新的关注的圈子列表
    private void refresh() {
        if (isFetching) {
            return;
        }
        isFetching = true;

        displayedRange = new CommonRange();
        // The range and snapshot are reset before the sync starts; the snapshot is taken again
        // once the synced rows are visible.
        lastTimeCount = realmBookedCircles.size();

        refreshView.post(new Runnable() {
            @Override
            public void run() {
                refreshView.setRefreshing(true);
            }
        });


        // The first page is read only inside this FurtherAction, after the sync has finished.
        CirclesAPI.syncMyBookedCirclesAndDoFurtherAction(new FurtherAction() {
            @Override
            public void execute() {
                // The sync can finish after the screen is gone, so nothing is touched then.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (realm != null) {
                            // This brings the UI thread's realm up to date with the rows just
                            // synced before the first page is read, and the synced size caps
                            // this page.
                            realm.refresh();
                        }
                        // Re-snapshot after realm.refresh() so the synced rows are included in
                        // paging.
                        lastTimeCount = realmBookedCircles.size();
                        loadOnePage(new ResultsCallback<CircleBooked>() {
                            @Override
                            public void onCompletion(final List<CircleBooked> results) {
                                // loadOnePage's Handler is created on the UI thread here, so this
                                // callback already runs on that thread and can touch views
                                // directly.
                                isFetching = false;
                                loadingFooterView.setVisibility(View.INVISIBLE);
                                refreshView.setRefreshing(false);
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        refreshView.setRefreshing(false);
                                    }
                                }.sendEmptyMessageDelayed(0, 500);
                                adapter.replace((ArrayList) results);
                                adapter.notifyDataSetInvalidated();
                                contentView.setSelection(0);
                            }

                            @Override
                            public void onFailure(RequestError error) {

                            }
                        });
                    }
                });
            }
        });
    }

    // 请求一页
    private void loadOnePage(final ResultsCallback<CircleBooked> callback) {
        // Takes a full page unless fewer rows remain before lastTimeCount. Example: with location
        // 40 and lastTimeCount 45, 40 + 20 >= 45 so 45 - 40 = 5 rows are read; with location 0 and
        // 45 rows, 20 are read; once location reaches 45 the count is 0 and an empty page is
        // delivered.
        int newCount = (displayedRange.location + bunchCount) >= lastTimeCount ? (lastTimeCount - displayedRange.location) : bunchCount;

        final int finalNewCount = newCount;
        // A Handler built with no Looper argument binds to the calling thread's Looper, and every
        // caller in this class runs on the UI thread, so the page is read there after 500 ms.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Drops the page without calling back once the activity is gone.
                if (activityDestroyed()) return;
                List<CircleBooked> results = new ArrayList<CircleBooked>();
                if (finalNewCount > 0) {
                    results = pageOfBookedChannels(finalNewCount);
                    // Both fields advance by the page size so the next call continues right after
                    // these rows.
                    displayedRange.location += finalNewCount;
                    displayedRange.length += finalNewCount;
                }
                if (callback != null) {
                    callback.onCompletion(results);
                }
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the Realm and the broadcast receiver opened in onCreateView.
        if (realm != null) {
            realm.close();
        }
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    /**
     * Handles the two booking broadcasts registered in onCreateView.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "android.intent.action.BROADCAST_CIRCLE_BOOK_CHANGED":
                    // A booking change discards the shown rows and pages again from the local
                    // results, without a server sync.
                    initWallList();
                    loadDatas(false);

                    break;
                case "android.intent.action.BROADCAST_CIRCLE_BOOK_MARK_AS_READ":
                    if (adapter != null) {
                        // Mark-as-read only redraws the rows already shown, without reloading
                        // them.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void deleteAction(final CircleBooked bookedCircle) {
    }

    private void stickAction(final CircleBooked bookedCircle) {
    }

}
