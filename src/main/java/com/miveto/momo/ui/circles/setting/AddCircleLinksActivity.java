/*
 * Lets the user pick one circle to link to a given circle. The user can pick from the circles
 * booked locally in Realm or from a paged keyword search against the server. The circle ID arrives
 * as an intent extra. The already-linked list arrives through the shared MyApplication tempData
 * map, put there by createIntent or by onSaveInstanceState. filter uses both to remove the own
 * circle and the existing links from every list shown. The booked list is built once at startup.
 * Tapping its header search box calls switchPage(1), after which each text edit drives
 * searchAction and loadDatas, which page by offset and allow one fetch at a time through
 * isFetching. Choosing any row stores that circle in tempData under KEY_ADD_CIRCLE and finishes
 * with RESULT_OK.
 */
package com.miveto.momo.ui.circles.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.realms.CircleBooked;
import com.miveto.momo.realms.CircleBookedHelper;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.adapters.CircleAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.widget.MultiSwipeRefreshLayout;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class AddCircleLinksActivity extends BaseActivity {

    /**
     * Keys into the shared tempData map. KEY_LINKS holds the list put by createIntent and is
     * removed once read; KEY_SAVED_LINKS holds the list written by onSaveInstanceState.
     */
    private static final String KEY_CIRCLE_ID = "key_circle_id";
    private static final String KEY_LINKS = "key_links";
    private static final String KEY_SAVED_LINKS = "key_saved_add_links";

    /**
     * Public so the calling screen can read the chosen circle from tempData after receiving
     * RESULT_OK.
     */
    public static final String KEY_ADD_CIRCLE = "key_add_circle";

    private String circleID;
    /**
     * Circles already linked, which filter hides. It starts empty from the constructor and is
     * replaced in onCreate.
     */
    private ArrayList<DiscoveredCircle> existingLinks;

    private ListView bookedListView;
    private CircleAdapter adapter;
    private CircleAdapter searchAdapter;

    private View layoutCommonSearch;
    private EditText edtInput;

    private View layoutSearch;
    private EditText edtSearch;

    private View layoutEmpty;
    private TextView tvEmpty;

    private MultiSwipeRefreshLayout refreshView;
    private ListView contentView;
    private View loadingFooterView;

    /**
     * Paging cursor for the search. "" asks for the first page; it is replaced by nextOffset after
     * each page whose keyword still matches.
     */
    protected String offset = "";
    /**
     * Text last taken from edtSearch. loadDatas compares it with the keyword a page was requested
     * for.
     */
    private String keyword = "";

    /**
     * Set by loadDatas and cleared when its callback runs on the UI thread. While it is true,
     * further loadDatas calls return at once.
     */
    private boolean isFetching = false;

    public AddCircleLinksActivity() {
        existingLinks = new ArrayList<DiscoveredCircle>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_activity_addlinks);

        circleID = getIntent().getStringExtra(KEY_CIRCLE_ID);

        // On re-creation the saved list wins; it is read with get, so it stays in tempData.
        // Otherwise the handoff list is used and removed. With neither, a toast shows and the
        // screen closes before any view is built.
        if (savedInstanceState != null && MyApplication.getApplication().tempData.containsKey(KEY_SAVED_LINKS)) {
            existingLinks = (ArrayList<DiscoveredCircle>) MyApplication.getApplication().tempData.get(KEY_SAVED_LINKS);
        } else if (MyApplication.getApplication().tempData.containsKey(KEY_LINKS)) {
            existingLinks = (ArrayList<DiscoveredCircle>) MyApplication.getApplication().tempData.get(KEY_LINKS);
            MyApplication.getApplication().tempData.remove(KEY_LINKS);
        } else {
            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initComponent();
        bindEvent();
        initWallList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts the list object itself under KEY_SAVED_LINKS, so onCreate can restore it when the
        // activity is re-created.
        MyApplication.getApplication().tempData.put(KEY_SAVED_LINKS, existingLinks);
    }

    public static Intent createIntent(Context context, String circleID, ArrayList<DiscoveredCircle> existingLinks) {
        Intent intent = new Intent(context, AddCircleLinksActivity.class);
        intent.putExtra(KEY_CIRCLE_ID, circleID);
        // The list travels through tempData rather than the intent; onCreate reads it back under
        // KEY_LINKS.
        MyApplication.getApplication().tempData.put(KEY_LINKS, existingLinks);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("选择频道");

        bookedListView = (ListView) findViewById(R.id.bookedListView);
        // The search box is added as a non-selectable header of the booked list and made
        // non-focusable, so a tap on it only fires the click listener that opens the search page.
        layoutCommonSearch = getActivity().getLayoutInflater().inflate(R.layout.layout_common_search, null);
        edtInput = (EditText) layoutCommonSearch.findViewById(R.id.edt_input);
        edtInput.setFocusable(false);
        bookedListView.addHeaderView(layoutCommonSearch, null, false);

        layoutSearch = findViewById(R.id.layout_search);
        edtSearch = (EditText) findViewById(R.id.edt_search);

        refreshView = (MultiSwipeRefreshLayout) findViewById(R.id.refresh_view);
        contentView = (ListView) findViewById(R.id.content_view);
        // Footer of the search list, shown only while a load-more request runs.
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        contentView.addFooterView(loadingFooterView, null, false);
        layoutEmpty = findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        tvEmpty.setText("空空如也");
        // Shown in place of the search list whenever its adapter has no rows.
        contentView.setEmptyView(layoutEmpty);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layoutCommonSearch.findViewById(R.id.edt_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPage(1);
            }
        });
        bookedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiscoveredCircle circle = (DiscoveredCircle) parent.getItemAtPosition(position);
                selectAction(circle);
            }
        });

        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the search bar returns to the navigation bar only while the results list
                // is still hidden, that is, before any filtered page with rows has arrived.
                if (refreshView.getVisibility() == View.INVISIBLE) switchPage(0);
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchPage(0);
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the text becomes empty after a search, keyword is cleared before
                // switchPage(1). Any text-change call caused by its setText("") then finds both
                // values empty and does nothing.
                String key = edtSearch.getText().toString();
                if (TextUtils.isEmpty(key)) {
                    if (!TextUtils.isEmpty(keyword)) {
                        keyword = key;
                        switchPage(1);
                    }
                } else {
                    // Every non-empty edit starts a search. An edit made while a fetch is running
                    // is held back by the isFetching guard in loadDatas and searched when that
                    // fetch's page arrives.
                    keyword = key;
                    searchAction();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the current keyword from its first page.
                loadDatas(false);
            }
        });

        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the loading footer. For example, with 20 results the count is
                // 21, so reaching position 20 when scrolling stops asks for the next page.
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
                DiscoveredCircle circle = (DiscoveredCircle) parent.getItemAtPosition(position);
                selectAction(circle);
            }
        });
    }

    private void initWallList() {
        ArrayList<DiscoveredCircle> datas = new ArrayList<DiscoveredCircle>();
        // Booked circles are read from the default Realm, converted one by one, then filtered
        // against the own ID and the existing links.
        RealmResults<CircleBooked> results = CircleBookedHelper.bookedCirclesInRealm(Realm.getDefaultInstance());
        if (results != null && results.size() > 0) {
            for (CircleBooked circle : results) {
                datas.add(DiscoveredCircle.from(circle));
            }
        }
        ArrayList<DiscoveredCircle> filter = filter(datas);
        adapter = new CircleAdapter(context, filter);
        bookedListView.setAdapter(adapter);
    }

    /**
     * Case 0 shows the navigation bar and hides the search layout. Case 1 opens a fresh search
     * page with an empty adapter, reset keyword and offset, and a forced keyboard. Case 2 reveals
     * the results list.
     */
    private void switchPage(int toIndex) {
        switch (toIndex) {
            case 0:
                layoutNav.setVisibility(View.VISIBLE);
                layoutSearch.setVisibility(View.GONE);
                break;
            case 1:
                layoutNav.setVisibility(View.GONE);
                layoutSearch.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.INVISIBLE);
                // Clearing the text fires the text watcher while keyword still holds its previous
                // value.
                edtSearch.setText("");
                edtSearch.setFocusable(true);
                edtSearch.setFocusableInTouchMode(true);
                edtSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtSearch, InputMethodManager.SHOW_FORCED);

                searchAdapter = new CircleAdapter(context, new ArrayList<DiscoveredCircle>());
                contentView.setAdapter(searchAdapter);

                keyword = "";
                offset = "";
                break;
            case 2:
                refreshView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new list in input order, dropping the own circle and any circle whose id matches an
     * existing link. For example, [A, B, C] with circleID B and links [C] gives [A]. Each
     * rawCircle.id must be non-null, since equals is called on it.
     */
    private ArrayList<DiscoveredCircle> filter(ArrayList<DiscoveredCircle> from) {
        ArrayList<DiscoveredCircle> result = new ArrayList<DiscoveredCircle>();
        for(DiscoveredCircle rawCircle : from){
            boolean isExcept = false;

            if(rawCircle.id.equals(this.circleID)){
                isExcept = true;
                continue;
            }

            for(DiscoveredCircle existingCircle : existingLinks){
                if(rawCircle.id.equals(existingCircle.id)){
                    isExcept = true;
                }
            }

            if(!isExcept){
                result.add(rawCircle);
            }
        }
        return result;
    }

    /**
     * A false argument restarts from the first page under the refresh spinner; true continues from
     * offset under the footer. The keyword is captured at call time so the callback can detect
     * that it changed meanwhile.
     */
    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) return;
        isFetching = true;

        if (!isLoadMore) {
            offset = "";
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        final String searchedKeyword = keyword;
        CirclesAPI.search(keyword, offset, new ResultsOffsetCallback<DiscoveredCircle>() {
            @Override
            public void onFailure(final RequestError error) {
                // Once the activity is destroyed the callback touches nothing. Otherwise all state
                // changes are made on the UI thread.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);

                        // The spinner is stopped after a 600 ms delay through a Handler created on
                        // the UI thread.
                        Handler uiHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        };
                        uiHandler.sendEmptyMessageDelayed(0, 600);
                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredCircle> results, final String nextOffset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The spinner is stopped at once and again after 500 ms.
                        refreshView.setRefreshing(false);

                        Handler uiHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        };
                        uiHandler.sendEmptyMessageDelayed(0, 500);

                        // The keyword changed while this page was on its way: the page is dropped
                        // and the new keyword is searched from its first page.
                        if (!searchedKeyword.equals(keyword)) {
                            searchAction();
                            return;
                        }

                        // The offset advances only for pages that match the current keyword, so
                        // load-more continues the right search.
                        offset = nextOffset;

                        ArrayList<DiscoveredCircle> filter = filter((ArrayList<DiscoveredCircle>) results);

                        // Only a page with rows left after filtering reveals the list. A page
                        // whose rows were all filtered out leaves the list hidden on a fresh
                        // search page.
                        if (filter.size() > 0) switchPage(2);
                        // Load-more appends to the list; a first page replaces it and scrolls back
                        // to the top.
                        if (isLoadMore) {
                            searchAdapter.addAll(filter);
                        } else {
                            searchAdapter.replace(filter);
                            searchAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }
        });
    }

    /**
     * The result intent carries no data; the chosen circle goes through tempData under
     * KEY_ADD_CIRCLE instead.
     */
    private void selectAction(DiscoveredCircle circle) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);

        MyApplication.getApplication().tempData.put(KEY_ADD_CIRCLE, circle);
        finish();
    }

    /**
     * An empty keyword sends no request.
     */
    private void searchAction() {
        if (TextUtils.isEmpty(keyword)) return;
        loadDatas(false);
    }

}
