/*
 * Lists the users the current account has blocked, and lets a long press unblock one. Pages come
 * from BlacklistAPI.blockedUsers, driven by an opaque offset token. The first load resets the
 * token; the scroll listener asks for more when the list is idle at its end, the loading footer is
 * hidden and a non-empty token is held. The footer's visibility doubles as the "request in flight"
 * flag. A confirmed unblock calls the server, removes the row and clears the blocked flag on the
 * local Realm copy of that user.
 */
package com.miveto.momo.ui.more.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.BlacklistAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.adapters.SimpleUserAdapter;
import com.miveto.momo.ui.base.BaseActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BlacklistActivity extends BaseActivity {

    private ListView listView;
    private View loadingFooterView;
    /**
     * Paging token: "" for the first page, then whatever the server returned. A null or empty
     * value stops further load-more requests.
     */
    private String offset;

    private SimpleUserAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_blacklist);

        initComponent();
        bindEvent();
        initListView();
    }


    // 页面初始化
    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("黑名单");

        listView = (ListView) findViewById(R.id.listView);

        // Footer
        loadingFooterView = getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        // The footer is added with isSelectable false, so it takes no clicks. It stays in the list
        // and is only toggled between VISIBLE and INVISIBLE.
        listView.addFooterView(loadingFooterView, null, false);
    }


    // 绑定事件
    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 长按解除黑名单
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final DiscoveredUser user = (DiscoveredUser) parent.getItemAtPosition(position);
                new AlertDialog.Builder(context)
                        .setMessage("确定要解除黑名单?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 调用接口解除黑名单
                                unblockUser(user.userID, position);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Returning true consumes the long press, so no ordinary item click fires after
                // it.
                return true;
            }
        });

        // 滑到底部加载更多
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // All four checks must hold. getCount includes the footer: with 20 users the count
                // is 21, so reaching position 20 counts as the end. A visible footer means a
                // request is already running. An empty offset means there is no next page.
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() >= view.getCount() - 1
                        && loadingFooterView.getVisibility() != View.VISIBLE
                        && offset != null && !offset.isEmpty()) {
                    loadDatas(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }


    // Adapter
    private void initListView() {
        adapter = new SimpleUserAdapter(context, new ArrayList<DiscoveredUser>());
        listView.setAdapter(adapter);

        loadDatas(false);
    }


    // 加载数据
    private void loadDatas(final boolean isLoadMore) {
        // A fresh load drops the token, so the server returns the first page.
        if (!isLoadMore) offset = "";
        // Marks a request as in flight; the scroll listener will not start another until a
        // callback hides the footer.
        loadingFooterView.setVisibility(View.VISIBLE);

        BlacklistAPI.blockedUsers(offset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError error) {
                // Callbacks are ignored once the activity is destroyed. Otherwise UI work is
                // posted to the main thread before any view is touched.
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // INVISIBLE rather than GONE, so the footer keeps its space and clears the
                        // busy flag.
                        loadingFooterView.setVisibility(View.INVISIBLE);

                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String newOffset) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooterView.setVisibility(View.INVISIBLE);

                        // Stored before the list is updated. The next scroll-to-end uses this
                        // token, and an empty or null one ends paging.
                        offset = newOffset;

                        if (isLoadMore) {
                            adapter.addAll(datas);
                        } else {
                            // A first-page load replaces the adapter instead of appending, so a
                            // reload never doubles rows.
                            adapter = new SimpleUserAdapter(context, datas);
                            listView.setAdapter(adapter);
                        }
                    }
                });
            }
        });
    }


    // 解除黑名单
    private void unblockUser(final String userID, final int index) {
        // Passing false to blockUser asks the server to unblock this user.
        BlacklistAPI.blockUser(userID, false, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonData) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.remove(index);

                        // The local Realm copy is updated inside a transaction so other screens
                        // reading it see the user as unblocked. The instance is closed after use.
                        // If the user is not stored locally, only the list row is removed.
                        Realm realm = Realm.getDefaultInstance();
                        User user = UserHelper.userWithUserID(userID, realm);
                        if (user != null) {
                            realm.beginTransaction();
                            user.blocked = false;
                            realm.commitTransaction();
                        }
                        realm.close();
                    }
                });
            }
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }



}
