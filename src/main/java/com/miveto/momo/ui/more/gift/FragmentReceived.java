/*
 * Shows the gifts the user has received as a paged list with pull-to-refresh and scroll-to-end
 * loading, and resets the stored new-gift count as soon as the view is built. onCreateView finds
 * the views, attaches listeners, installs an empty adapter and starts the first request, then
 * markRead clears the count and broadcasts the change. loadDatas handles both a full refresh and
 * loading the next page. It is gated by isFetching and pages with the cursor string held in
 * offset. Its callback switches to the UI thread to replace or extend the adapter's contents, and
 * on failure it restores the previous cursor so the same page is requested again.
 */
package com.miveto.momo.ui.more.gift;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.GiftsAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentReceived extends BaseFragment {
    private View mView;
    private SwipeRefreshLayout refreshView;
    private View loadingFooterView;
    private ListView contentView;
    private View layoutEmpty;
    private TextView tvEmpty;

    private UserGiftAdapter adapter;
    /**
     * Paging cursor sent with each request; cleared on every refresh and replaced by the server's
     * newOffset after each successful page.
     */
    private String offset = "";
    /**
     * True while a request is outstanding; loadDatas returns at once while it is set, so refresh
     * and load-more never run together, and both callbacks clear it on the UI thread.
     */
    private boolean isFetching = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.gift_gifts_fragment_received, container, false);

        initComponent();
        bindEvent();

        // Must follow initComponent, because it sets the adapter on contentView and the first load
        // touches refreshView and the footer.
        initWallList();
        markRead();

        return mView;
    }

    private void initComponent() {
        refreshView = (SwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (ListView) mView.findViewById(R.id.content_view);
        // The footer stays in the list but INVISIBLE between loads, so only its visibility changes
        // and the list's row count stays the same.
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        loadingFooterView.setVisibility(View.INVISIBLE);
        // Because the footer is a row, view.getCount() includes it; with 20 gifts the count is 21
        // and the load-more check matches when position 20, the footer, is the last one visible.
        contentView.addFooterView(loadingFooterView, null, false);

        layoutEmpty = mView.findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        tvEmpty.setText("暂时还没有人送礼物给你哦");
        contentView.setEmptyView(layoutEmpty);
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
                // Runs on every scroll-state change, not only when scrolling ends, so this can
                // call loadDatas several times; the isFetching guard drops the repeats.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadDatas(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void initWallList() {
        // true makes the adapter label each row with the "from" wording.
        adapter = new UserGiftAdapter(getActivity(), new ArrayList<UserGift>(), true);
        contentView.setAdapter(adapter);
        loadDatas(false);
    }

    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) {
            return;
        }
        isFetching = true;
        // Kept so the failure path can put the cursor back, since a refresh clears offset before
        // the request.
        final String previousOffset = offset;
        if (!isLoadMore) {
            offset = "";
            // Posted to the view's message queue so the spinner is set after the view is attached,
            // which covers the first load started from onCreateView.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        GiftsAPI.receivedGifts(offset, new ResultsOffsetCallback<UserGift>() {

            @Override
            public void onFailure(RequestError error) {
                // Stops here once the activity is gone, since the next step calls getActivity().
                if (activityDestroyed()) return;
                // runOnUiThread runs the block at once on the UI thread or posts it there
                // otherwise, so view and field updates stay on that thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        offset = previousOffset;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // A Handler made on the UI thread binds to its looper; the spinner is
                        // stopped 600 ms later, so even a fast failure shows it briefly.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        };
                        handler.sendEmptyMessageDelayed(0, 600);
                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<UserGift> datas, final String newOffset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // Stops the spinner at once, and the Handler below stops it again 500 ms
                        // later.
                        refreshView.setRefreshing(false);
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        };
                        handler.sendEmptyMessageDelayed(0, 500);
                        // Set before the rows are applied so the next load-more asks for the page
                        // after this one.
                        offset = newOffset;

                        if (isLoadMore) {
                            adapter.addAll(datas);
                        } else {
                            // replace takes an ArrayList, so the callback's list must be one or
                            // this cast throws; after a refresh the list is scrolled back to the
                            // top.
                            adapter.replace((ArrayList<UserGift>) datas);
                            adapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }

        });

    }

    private void markRead() {
        // Resets the stored "new_gifts" count to 0 and then sends the broadcast action so
        // registered receivers learn of the change.
        UserSharedPreferencesUtil.getInstance().setInt("new_gifts", 0);
        Intent intent = new Intent("android.intent.action.BROADCAST_TRENDS_UPDATED");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_TRENDS_UPDATED");
    }
}
