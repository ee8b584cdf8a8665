/*
 * Shows a scrollable, paged list of one user's feed posts, with pull-to-refresh and load-more when
 * the end is reached. Callers build the launch intent with createIntent. The variant that passes
 * already fetched posts parks them in the application's tempData map, and onCreate takes them out
 * and removes them before the list is built. Every fetch goes through loadDatas, which sends the
 * current offset cursor to FeedsAPI.feedsOfUser and, back on the UI thread, stores the returned
 * offset for the next page. The isLoading flag and the refresh spinner keep the scroll listener
 * from starting a second page request while one is running.
 */
package com.miveto.momo.ui.circles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.helpers.serviceapis.UsersDiscoverAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.adapters.FeedAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;

import java.util.ArrayList;
import java.util.List;

public class FeedListActivity extends BaseActivity {

    /**
     * Intent extra keys, except KEY_FEEDS, which is the key into the application-wide tempData map
     * because the post list is not put in the intent.
     */
    private static final String KEY_UID = "key_uid";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_OFFSET = "key_offset";
    private static final String KEY_FEEDS = "key_feeds";

    private RelativeLayout layoutEmpty;
    private SwipeRefreshLayout refreshView;
    private ListView contentView;
    private View loadingFooterView;
    private FeedAdapter feedAdapter;

    private String userID;
    private String title;
    /**
     * Paging cursor sent with each request; an empty string asks for the first page, and each
     * successful response replaces it with the server's next cursor.
     */
    protected String offset = "";
    private boolean isLoading = false;
    private List<DiscoveredFeed> feeds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feeds_activity_feed_list);

        Intent intent = this.getIntent();
        userID = intent.getStringExtra(KEY_UID);
        title = intent.getStringExtra(KEY_TITLE);
        // Only the four-argument createIntent sets this extra, so it is null otherwise;
        // loadDatas(false) then resets it to empty before it is used.
        offset = intent.getStringExtra(KEY_OFFSET);
        // The entry is removed right after it is read, so a later launch without prefetched posts
        // cannot pick up this list.
        if (MyApplication.getApplication().tempData.containsKey(KEY_FEEDS)) {
            feeds = (List<DiscoveredFeed>) MyApplication.getApplication().tempData.get(KEY_FEEDS);
            MyApplication.getApplication().tempData.remove(KEY_FEEDS);
        }

        initComponent();
        bindEvent();
        initWallList();

        // The server is told the friend's posts were seen only when the list belongs to a user
        // other than the signed-in one.
        if (!TextUtils.isEmpty(userID) && !userID.equals(UserSharedPreferencesUtil.getInstance().getUserID())) {
            UsersDiscoverAPI.viewedFriendUpdate(userID);//请求服务器刷新该好友状态为已看
        }

    }

    public static Intent createIntent(Context ctx, DiscoveredUser user) {

        Intent intent = new Intent(ctx, FeedListActivity.class);
        intent.putExtra(KEY_UID, user.userID);
        intent.putExtra(KEY_TITLE, user.nickname + " 的动态");

        return intent;
    }

    /**
     * Passes prefetched posts and the cursor after them, so the screen opens with those posts and
     * continues paging from that point instead of reloading them.
     */
    public static Intent createIntent(Context ctx, DiscoveredUser user, List<DiscoveredFeed> feeds, String offset) {

        Intent intent = new Intent(ctx, FeedListActivity.class);
        intent.putExtra(KEY_UID, user.userID);
        intent.putExtra(KEY_TITLE, user.nickname + " 的动态");
        intent.putExtra(KEY_OFFSET, offset);

        MyApplication.getApplication().tempData.put(KEY_FEEDS, feeds);

        return intent;
    }

    private void initComponent() {

        initNavigationBar();
        tvNavTitle.setText(title);

        refreshView = (SwipeRefreshLayout) findViewById(R.id.refresh_view);
        contentView = (ListView) findViewById(R.id.content_view);

        loadingFooterView = getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        // Passing null data and false makes the footer unselectable, and getItemAtPosition returns
        // null for it, which the item click handler checks for.
        contentView.addFooterView(loadingFooterView, null, false);
    }

    private void bindEvent() {

        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                FeedListActivity.this.finish();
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
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                // getCount includes the footer, so this fires when the loading footer is the last
                // visible row; the two guards block a new request during a page load or a refresh.
                if (!isLoading && !refreshView.isRefreshing()
                        && absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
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

                DiscoveredFeed feed = (DiscoveredFeed) parent.getItemAtPosition(position);
                if (feed != null) {
                    startActivity(FeedDetailActivity.createIntent(context, feed));
                }
            }
        });
    }

    private void initWallList() {

        feedAdapter = new FeedAdapter(getActivity(), feeds);
        contentView.setAdapter(feedAdapter);

        // With prefetched posts, the first call fetches the page after the passed offset; with
        // none, it does a full refresh from an empty offset.
        boolean isLoadMore = !feeds.isEmpty();
        loadDatas(isLoadMore);
    }

    private void loadDatas(final boolean isLoadMore) {
        // Saved so a failed request can restore the cursor; without this, a failed refresh would
        // leave the offset empty and the next load-more would fetch the first page again.
        final String previousOffset = offset;
        if (!isLoadMore) {
            offset = "";
        }
        isLoading = true;
        loadingFooterView.setVisibility(View.VISIBLE);
        FeedsAPI.feedsOfUser(userID, offset, new ResultsOffsetCallback<DiscoveredFeed>() {
            @Override
            public void onFailure(RequestError error) {
                // Responses that arrive after the activity is destroyed are dropped before any
                // view is touched.
                if (activityDestroyed()) return;
                // The view and adapter updates are posted to the main thread, because Android
                // views may only be changed there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        refreshView.setRefreshing(false);
                        isLoading = false;
                        offset = previousOffset;
                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredFeed> feeds, final String newOffset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        refreshView.setRefreshing(false);
                        isLoading = false;
                        offset = newOffset;
                        // A refresh replaces the list, while a load-more appends to it; for
                        // example, a refresh returning 10 posts while 30 are shown leaves 10.
                        if (!isLoadMore) {
                            feedAdapter.clear();
                        }
                        feedAdapter.addAll(feeds);
                        feedAdapter.showPageFeedAd(isLoadMore);//加载完数据之后
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The adapter is released after the activity tears down; onCreate always creates it
        // through initWallList.
        feedAdapter.destroy();
    }
}
