/*
 * Shows recommended circles on the discover tab, first from a JSON copy cached in Realm and then
 * from the server. initWallList parses the cached DiscoverRecommendCircles JSON into the adapter,
 * so the list has content before any request is made. The first resume and each pull-to-refresh
 * call loadDatas, which asks CirclesDiscoverAPI for fresh recommendations and replaces the rows.
 * isFetching allows one request at a time and is cleared on both success and failure. A header row
 * opens circle creation, and tapping a non-title row opens that circle.
 */
package com.miveto.momo.ui.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.CirclesDiscoverAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.CircleActivity;
import com.miveto.momo.ui.circles.adapters.RecommendCirclesAdapter;
import com.miveto.momo.ui.circles.adapters.RecommendCirclesAdapter.RecommendItem;
import com.miveto.momo.ui.circles.newcircle.CreateCircleActivity;
import com.miveto.momo.ui.widget.MultiSwipeRefreshLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsFragmentDiscover extends BaseFragment {
    private View mView;
    private MultiSwipeRefreshLayout refreshView;
    private ListView contentView;
    private View layoutEmpty;
    private TextView tvEmpty;
    private TextView tv_create_circle;
    private TextView tvFootExploreMore;

    private RecommendCirclesAdapter recommendAdapter;

    /**
     * Set when a request starts and cleared in both callbacks; while set, loadDatas returns at
     * once.
     */
    private boolean isFetching = false;
    private boolean isInitialized = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.feeds_fragment_discover, container, false);

        initComponent();
        bindEvent();
        initWallList();

        return mView;
    }

    private void initComponent() {
        refreshView = (MultiSwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (ListView) mView.findViewById(R.id.content_view);
        layoutEmpty = mView.findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        tvEmpty.setText("这里还没有动态，快来发出第一条吧");
        contentView.setEmptyView(layoutEmpty);

        // The header is added as a non-selectable row, so list positions of adapter items are
        // shifted down by one.
        LinearLayout headerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.feeds_fragment_discover_header, null);
        tv_create_circle = (TextView) headerView.findViewById(R.id.tv_create_circle);
        contentView.addHeaderView(headerView, null, false);

        //发现更多
        LinearLayout footerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.circles_discover_recommend_footer, null);
        tvFootExploreMore = (TextView) footerView.findViewById(R.id.tv_foot_explore_more);
        contentView.addFooterView(footerView, null, false);
        // The footer is added but set to GONE, so it takes no space in the list.
        footerView.setVisibility(View.GONE);
    }

    private void bindEvent() {
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDatas(false);
            }
        });
        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition accounts for the header offset; title rows are labels in the
                // same adapter and open nothing.
                RecommendItem recommendItem = (RecommendItem) parent.getItemAtPosition(position);
                if (!recommendItem.isTitle) {
                    startActivity(CircleActivity.createIntent(getContext(), recommendItem.circle));
                }
            }
        });
        tv_create_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), CreateCircleActivity.class));
            }
        });
    }

    private void initWallList() {
        // The Realm is closed as soon as the cached JSON has been read out, so parsing works on
        // the plain JSONObject rather than on a Realm object.
        Realm realm = Realm.getDefaultInstance();
        OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.DiscoverRecommendCircles, realm);
        JSONObject jsonObject = offlineJSON != null ? offlineJSON.JSON() : null;
        realm.close();
        ArrayList<RecommendItem> recommendList = new ArrayList<>();
        // A missing or empty cache gives an empty list, so the empty view shows until the first
        // request returns.
        if (jsonObject != null && jsonObject.length() > 0) {
            JSONArray recommendsJsonArray = jsonObject.optJSONArray("results");
            // The cached object keeps its items under "results".
            recommendList = CirclesDiscoverAPI.parseRecommendCirclesFromDatas(recommendsJsonArray);
        }
        recommendAdapter = new RecommendCirclesAdapter(getActivity(), recommendList);
        contentView.setAdapter(recommendAdapter);
    }


    /**
     * Every call in this class passes false, so the spinner is shown and fresh results replace the
     * rows rather than being appended.
     */
    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) {
            return;
        }
        isFetching = true;

        if (!isLoadMore) {
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        }

        CirclesDiscoverAPI.discoverRecommends(new ResultsCallback<RecommendItem>() {
            @Override
            public void onCompletion(final List<RecommendItem> results) {
                // Nothing is updated once the activity is gone; view changes are posted through
                // runOnUiThread.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        // Clears the spinner now and again after 500 ms.
                        refreshView.setRefreshing(false);
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        if (isLoadMore) {
                            recommendAdapter.addAll(results);
                        } else {
                            recommendAdapter.replace((ArrayList) results);
                            recommendAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing isFetching lets the next pull-to-refresh retry; the spinner
                        // stops after 600 ms and a short toast reports the error.
                        isFetching = false;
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
        if (!isInitialized) {
            // The server request runs on the first resume only; later refreshes come from
            // pull-to-refresh.
            loadDatas(false);
            isInitialized = true;
        }
    }

}
