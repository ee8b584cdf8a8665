/*
 * Shows a paged list of users fetched from an endpoint URL passed in the intent. The first load
 * and pull-to-refresh request the first page with an empty offset; scrolling to the footer while
 * the server's last offset is non-empty requests the next page. isFetching allows one request at a
 * time. Each reply is parsed into DiscoveredUser objects that replace the adapter contents or are
 * appended, and tapping a row opens that user's profile.
 */
package com.miveto.momo.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.adapters.SimpleUserAdapter;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.MultiSwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUserListActivity extends BaseActivity {
    private String url = "";
    private String title = "";
    /**
     * Set while a request is in flight; loadDatas returns immediately while it is true.
     */
    private boolean isFetching = false;

    private MultiSwipeRefreshLayout refreshView;
    private ListView contentView;

    private static String KEY_URL = "key_url";
    private static String KEY_TITLE = "key_title";

    /**
     * Paging cursor from the last reply; an empty value stops further load-more requests from the
     * scroll listener.
     */
    private String offset;

    private View loadingFooterView;

    private SimpleUserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_users);
        url = getIntent().getStringExtra(KEY_URL);
        title = getIntent().getStringExtra(KEY_TITLE);
        // Without an endpoint there is nothing to load, so a toast is shown and the screen closes.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "操作异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initComponent();
        bindEvent();
        initWallList();
    }

    /**
     * 创建intent
     *
     * @param context 上下文
     * @param url     用户列表接口地址
     * @param title   标题
     * @return 启动本页面的intent
     */
    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, CommonUserListActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText(title);
        refreshView = (MultiSwipeRefreshLayout) findViewById(R.id.refresh_view);
        contentView = (ListView) findViewById(R.id.content_view);
        loadingFooterView = this.getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        // The footer is added as non-selectable and counts in the list's item count, so the scroll
        // check triggers when the footer row comes into view.
        contentView.addFooterView(loadingFooterView, null, false);

        View emptyView = findViewById(R.id.layout_empty);
        contentView.setEmptyView(emptyView);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDatas(false);
            }
        });

        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // getCount includes the footer: with 20 users it is 21, so the next page loads
                // when position 20, the footer, is visible and an offset exists.
                if (absListView.getLastVisiblePosition() == absListView.getCount() - 1
                        && !TextUtils.isEmpty(offset)) {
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
                DiscoveredUser user = (DiscoveredUser) parent.getItemAtPosition(position);
                startActivity(ProfileActivity.createIntent(context, user.userID));
            }
        });
    }

    private void initWallList() {
        adapter = new SimpleUserAdapter(context, new ArrayList<DiscoveredUser>());
        this.contentView.setAdapter(adapter);
        loadDatas(false);
    }


    private void loadDatas(final boolean isLoadMore) {
        // A refresh swiped during a load-more is dropped here; its spinner is cleared by the
        // running request's callback.
        if (isFetching)
            return;
        isFetching = true;

        if (!isLoadMore) {
            offset = "";
            // Posting defers showing the spinner to a later pass of the main loop, which matters
            // when this runs from onCreate before layout.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });


        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        RequestParams params = new RequestParams();
        // An empty offset requests the first page; otherwise the cursor from the previous reply is
        // sent.
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // This Handler is created on the UI thread, so the spinner is hidden on
                        // the main looper 600 ms after the failure.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 600);

                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (activityDestroyed()) return;
                final JSONObject object = jsonObject;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The spinner is hidden now and again after 500 ms, which also covers a
                        // refreshing state set by a post that runs after this reply.
                        refreshView.setRefreshing(false);
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        JSONArray array = object.optJSONArray("results");
                        // optString yields an empty string when the reply has no offset, which
                        // ends paging.
                        offset = object.optString("offset");

                        ArrayList<DiscoveredUser> datas = DiscoveredUser.parseDatas(array);
                        if (isLoadMore) {
                            adapter.addAll(datas);
                        } else {
                            // A first page replaces all rows, invalidates the old views and
                            // scrolls back to the top.
                            adapter.replace(datas);
                            adapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }
        });
    }
}
