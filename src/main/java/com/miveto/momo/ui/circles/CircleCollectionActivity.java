/*
 * Lists the circles of one discover collection in a paged list that loads more as it is scrolled
 * to the end, and opens a circle's page on tap. The collection arrives through the application's
 * tempData map from createIntent, and onSaveInstanceState writes it back under a second key so a
 * recreated activity can read it. loadDatas fetches one page at a time using a server-supplied
 * offset string: a fresh load clears the offset and the adapter, while a load-more appends. The
 * footer's visibility doubles as the in-flight flag that the scroll listener checks.
 */
package com.miveto.momo.ui.circles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.CirclesDiscoverAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.adapters.CircleAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子集合
 */
public class CircleCollectionActivity extends BaseActivity {
    private static final String KEY_COLLECTION = "key_collection";
    /**
     * Key used for state saving; onCreate reads it but, unlike KEY_COLLECTION, never removes it.
     */
    private static final String KEY_SAVED_COLLECTION = "key_saved_collection";
    private CirclesDiscoverAPI.CircleCollection collection;

    // components
    private ListView contentView;
    private View     loadingFooterView;

    // adapters
    private CircleAdapter circleAdapter;
    /**
     * Opaque cursor from the server. An empty value requests the first page, and each completion
     * stores the returned newOffset for the next request.
     */
    protected String offset = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.circles_activity_collection);

        // On recreation the saved copy is used; otherwise the one-shot entry from createIntent is
        // read and removed.
        if (savedInstanceState != null) {
            collection = (CirclesDiscoverAPI.CircleCollection) MyApplication.getApplication().tempData.get(KEY_SAVED_COLLECTION);
        } else if (MyApplication.getApplication().tempData.containsKey(KEY_COLLECTION)) {
            collection = (CirclesDiscoverAPI.CircleCollection) MyApplication.getApplication()
                                                                            .tempData
                                                                            .get(KEY_COLLECTION);
            MyApplication.getApplication().tempData.remove(KEY_COLLECTION);
        }

        // Without a collection there is nothing to title or load, so the activity shows a toast
        // and closes.
        if (collection == null) {
            // 数据异常
            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initComponent();
        initWallList();
    }

    public static Intent createIntent(Context context,
                                      CirclesDiscoverAPI.CircleCollection collection) {
        Intent intent = new Intent(context, CircleCollectionActivity.class);
        // The collection waits in tempData until onCreate removes it.
        MyApplication.getApplication().tempData.put(KEY_COLLECTION, collection);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (collection != null) {
            // Written on every save, so a recreation gets the collection this instance held.
            MyApplication.getApplication().tempData.put(KEY_SAVED_COLLECTION, collection);
        }
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText(collection.name);

        contentView = (ListView) findViewById(R.id.content_view);
        loadingFooterView = getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        // The footer is added as unselectable. It is VISIBLE while a request runs and INVISIBLE
        // afterwards.
        contentView.addFooterView(loadingFooterView, null, false);

        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Requests the next page on any scroll-state change while the last row, the
                // footer, is visible and no load is running. This includes reaching idle.
                if (view.getLastVisiblePosition() == view.getCount() - 1
                        && loadingFooterView.getVisibility() != View.VISIBLE) {
                    loadDatas(true);
                }
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is unselectable, so clicks only reach this handler for circle rows.
                DiscoveredCircle circle = (DiscoveredCircle) (parent.getItemAtPosition(position));
                startActivity(CircleActivity.createIntent(context, circle));
            }
        });
    }

    private void initWallList() {
        // Starts empty; the first page is loaded with isLoadMore false, which also clears the
        // offset.
        circleAdapter = new CircleAdapter(getActivity(), new ArrayList<DiscoveredCircle>());
        contentView.setAdapter(circleAdapter);

        loadDatas(false);
    }

    private void loadDatas(final boolean isLoadMore) {
        if (!isLoadMore) {
            offset = "";
        }

        // Showing the footer blocks further load-more triggers from the scroll listener until one
        // of the callbacks hides it again.
        loadingFooterView.setVisibility(View.VISIBLE);
        CirclesDiscoverAPI.collection(
                collection,
                offset,
                0,
                new ResultsOffsetCallback<DiscoveredCircle>() {
                    @Override
                    public void onFailure(RequestError e) {
                        // A callback after destroy touches no views.
                        if (activityDestroyed()) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failure only hides the footer and shows a toast. The offset
                                // stays unchanged, so the next load-more requests the same page
                                // again.
                                loadingFooterView.setVisibility(View.INVISIBLE);
                                Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onCompletion(final List<DiscoveredCircle> circles,
                                             final String newOffset) {
                        if (activityDestroyed()) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingFooterView.setVisibility(View.INVISIBLE);
                                // Example: the first load sends "" and stores the returned cursor.
                                // Reaching the footer sends that cursor and appends the rows. A
                                // non-load-more call resets to "" and the clear below drops the
                                // old rows.
                                offset = newOffset;
                                if (!isLoadMore) {
                                    circleAdapter.clear();
                                }
                                circleAdapter.addAll(circles);
                            }
                        });
                    }
                });
    }
}
