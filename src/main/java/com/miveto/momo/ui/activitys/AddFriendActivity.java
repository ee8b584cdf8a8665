/*
 * Runs a user search screen with three display states: 1 shows the recommendation layout, 2 the
 * search layout with the cancel button, 3 the results. Focusing the input moves to state 2. Each
 * text change or keyboard search action starts a fresh first-page search through UsersAPI.
 * Scrolling to the bottom asks for the next page with the offset returned by the last accepted
 * reply. searchSeq and searchPending are shared between search and its callbacks, so replies to
 * superseded terms are dropped and only one page request runs at a time. Back returns to state 1;
 * cancel closes the screen.
 */
package com.miveto.momo.ui.activitys;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.helpers.serviceapis.UsersAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.adapters.SimpleUserAdapter;
import com.miveto.momo.ui.base.BaseActivity;

import java.util.List;

public class AddFriendActivity extends BaseActivity {

    private EditText edt_input;

    private TextView tv_search_cancel_btn;

    private LinearLayout layout_user_recommend;

    private LinearLayout layout_user_search;

    private LinearLayout layout_user_search_result;

    private RelativeLayout layout_search_empty;

    /**
     * Current display state used by the focus listener and the back key; switchPageState shows any
     * value other than 2 or 3 the same way as 1.
     */
    private int pageState = 1;

    private ListView listview_search;

    private SimpleUserAdapter userAdapter;

    /**
     * Paging cursor from the last accepted reply; each first-page search resets it to empty, and
     * every request sends it.
     */
    private String searchOffset;

    /**
     * Trimmed term captured by a first-page search; load-more requests reuse it instead of
     * re-reading the input, so paging stays on the term that produced the listed rows.
     */
    private String keyword;

    /**
     * Incremented by every first-page search; responses carrying an older value are dropped.
     */
    private int searchSeq;

    /**
     * True while a request for the current term is outstanding; load-more waits for it.
     */
    private boolean searchPending;

    private ImageView img_type_text;

    private ImageView img_type_image;

    private ImageView img_type_audio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend_width_search);
        initComponent();
        bindEvent();
        initKindWall();
    }

    private void initComponent() {
        //search:
        edt_input = (EditText) findViewById(R.id.edt_input);
        tv_search_cancel_btn = (TextView) findViewById(R.id.tv_search_cancel_btn);

        layout_user_recommend = (LinearLayout) findViewById(R.id.layout_user_recommend);
        layout_user_search = (LinearLayout) findViewById(R.id.layout_user_search);
        layout_user_search_result = (LinearLayout) findViewById(R.id.layout_user_search_result);

        layout_search_empty = (RelativeLayout) findViewById(R.id.layout_search_empty);

        listview_search = (ListView) findViewById(R.id.listView);
    }

    private void bindEvent() {
        //searchEvent
        edt_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus matters; losing focus leaves the state alone, and the inner
                // check avoids re-applying state 2.
                if (hasFocus) {
                    if (pageState != 2) {
                        switchPageState(2);
                    }
                }
            }
        });

        tv_search_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the activity outright; returning to state 1 is done only by the
                // back key.
                finish();
            }
        });

        edt_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every change triggers a new first-page search, so typing "ab" sends two
                // requests; the second bumps searchSeq, so the reply for "a" is discarded when it
                // arrives.
                search(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edt_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // true is returned for every editor action, so all of them are consumed, not only
                // search.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt_input.getWindowToken(), 0);
                    search(false);
                }
                return true;

            }
        });

        listview_search.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                DiscoveredUser userInfo = (DiscoveredUser) adapterView.getItemAtPosition(i);
                if (userInfo != null) {
                    startActivity(ProfileActivity.createIntent(context, userInfo.userID));
                }
            }
        });
        listview_search.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Fires on any scroll-state change while the last row is visible; search(true)
                // itself ignores the call while a request is pending.
                if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                    search(true);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //back to state 1
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // In state 2 or 3 back is consumed and resets the screen; clearing the text fires
            // onTextChanged, whose search(false) bumps searchSeq so an in-flight reply is ignored,
            // then stops on the empty term. In state 1 default back handling runs.
            if (pageState != 1) {
                switchPageState(1);
                edt_input.setText("");
                keyword = "";
                edt_input.clearFocus();
                // clearFocus can hand focus to the first focusable view, possibly the input again,
                // which would switch back to state 2; requesting focus on the recommendation
                // layout moves it there instead.
                layout_user_recommend.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏软键盘
                imm.hideSoftInputFromWindow(edt_input.getWindowToken(), 0);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets pageState and shows exactly one of the three content layouts; the cancel button is
     * visible only in states 2 and 3.
     */
    private void switchPageState(int state) {
        this.pageState = state;
        switch (pageState) {
            case 1:
                tv_search_cancel_btn.setVisibility(View.GONE);
                layout_user_search.setVisibility(View.GONE);
                layout_user_search_result.setVisibility(View.GONE);
                layout_user_recommend.setVisibility(View.VISIBLE);
                break;
            case 2:
                layout_user_search_result.setVisibility(View.GONE);
                layout_user_recommend.setVisibility(View.GONE);
                layout_user_search.setVisibility(View.VISIBLE);
                tv_search_cancel_btn.setVisibility(View.VISIBLE);
                break;
            case 3:
                layout_user_recommend.setVisibility(View.GONE);
                layout_user_search.setVisibility(View.GONE);
                layout_user_search_result.setVisibility(View.VISIBLE);
                tv_search_cancel_btn.setVisibility(View.VISIBLE);
                break;
            default:
                tv_search_cancel_btn.setVisibility(View.GONE);
                layout_user_search.setVisibility(View.GONE);
                layout_user_search_result.setVisibility(View.GONE);
                layout_user_recommend.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * isLoadMore false starts a new search for the current input text; true fetches the next page
     * of the current keyword with searchOffset.
     */
    private void search(boolean isLoadMore) {
        if (!isLoadMore) {
            // The new sequence number invalidates replies to every earlier request, and clearing
            // the pending flag lets this request go out even if an older one is still in flight.
            searchSeq++;
            searchPending = false;
            searchOffset = "";
            keyword = edt_input.getText().toString().trim();
            // An empty term sends nothing but still bumps the sequence, so earlier replies are
            // dropped and whatever was on screen stays.
            if ("".equals(keyword))
                return;
        } else if (searchPending) {
            // While a request is pending, repeated scroll events at the bottom send nothing, so
            // page requests go out one at a time.
            return;
        }
        searchPending = true;
        // Captured so the callbacks can tell whether this request is still the newest search when
        // they run.
        final int seq = searchSeq;

        UsersAPI.searchUsersByQ(searchOffset, keyword, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(final RequestError error) {
                // Replies are skipped once the activity is gone; otherwise work is posted to the
                // UI thread before views or shared fields are touched.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply whose sequence is stale leaves searchPending, the offset and the
                        // list untouched.
                        if (seq != searchSeq) return;
                        searchPending = false;
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String offset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (seq != searchSeq) return;
                        searchPending = false;
                        // The new offset is kept even for an empty page, so the next load-more
                        // continues from it.
                        searchOffset = offset;
                        if (datas.size() > 0) {
                            // Load-more appends to the adapter built by the first page; an empty
                            // load-more page changes nothing on screen.
                            if (isLoadMore) {
                                userAdapter.addAll(datas);
                            } else {
                                // A first page replaces the adapter rather than clearing it, then
                                // shows results and switches to state 3.
                                userAdapter = new SimpleUserAdapter(context, datas);
                                listview_search.setAdapter(userAdapter);

                                listview_search.setVisibility(View.VISIBLE);
                                layout_search_empty.setVisibility(View.GONE);

                                switchPageState(3);
                            }
                        } else if (!isLoadMore) {
                            //empty
                            listview_search.setVisibility(View.GONE);
                            // An empty first page shows the empty layout in state 3 instead of the
                            // list.
                            layout_search_empty.setVisibility(View.VISIBLE);
                            switchPageState(3);
                        }
                    }
                });
            }
        });
    }

    private void initKindWall() {
    }
}
