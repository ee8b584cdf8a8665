/*
 * Shows a paged, pull-to-refresh list of users who liked each other to VIP users, and to logged-in
 * non-VIP users a teaser panel of avatars with VIP products to buy. Setup waits for the first
 * onFragmentResume after the view is inflated: initComponent builds the views and the non-VIP
 * panel, bindEvent wires refresh, scroll and taps, and initWallList attaches the adapter and
 * starts the first load. loadDatas pages through a server offset string behind an isFetching
 * guard, and its callbacks stop if the activity is gone and otherwise apply results on the UI
 * thread. A preferences listener and the payment-success dialog each set a flag that autoSwitch
 * checks before swapping from the panel to the list.
 */
package com.miveto.momo.ui.discover;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.Cashier;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.PurchaseAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.helpers.serviceapis.UserLikesAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.adapters.UserAdapter;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragmentMatch extends BaseFragment{
    private View mView;
    private SwipeRefreshLayout refreshView;
    private ListView contentView;
    private View loadingFooterView;

    private UserAdapter userAdapter;

    /**
     * Server paging cursor for the matches request; "" asks for the first page. It is cleared on
     * refresh, replaced by the cursor each response returns, and restored on failure.
     */
    private String offset = "";

    /**
     * Set before each matches request and cleared in both callbacks, so only one request is in
     * flight; refresh or scroll triggers arriving meanwhile are dropped, not queued.
     */
    private boolean isFetching = false;

    /**
     * Reset by every onCreateView so the next resume repeats setup against the newly inflated
     * layout.
     */
    private boolean isInitialized = false;

    private View layoutEmpty;
    private TextView tvEmpty;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.mView = inflater.inflate(R.layout.discover_fragment_match, container, false);
        this.isInitialized = false;
        return this.mView;
    }

    private void initComponent() {
        this.refreshView = (SwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        this.contentView = (ListView) mView.findViewById(R.id.content_view);
        // Inflated without a parent and kept INVISIBLE, not GONE, so only its visibility changes
        // during load-more.
        this.loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        this.loadingFooterView.setVisibility(View.INVISIBLE);
        // The footer has null data and is not selectable, so getItemAtPosition returns null for
        // it, which the click handler checks.
        this.contentView.addFooterView(this.loadingFooterView, null, false);

        this.layoutEmpty = this.mView.findViewById(R.id.layout_empty);
        this.tvEmpty = (TextView) this.layoutEmpty.findViewById(R.id.tv_empty);

        String tip = "";
        // Login state is read once here; the empty-list text is not updated if the user logs in
        // later.
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
            tip = "相互有好感的人会出现在这里" + " ,请先登录";
        } else {
            tip = "相互有好感的人会出现在这里";
        }
        this.tvEmpty.setText(tip);
        // The ListView swaps in layoutEmpty whenever the adapter has no users, which covers the
        // time before the first response.
        this.contentView.setEmptyView(this.layoutEmpty);

        // Runs last because it needs mView and may hide refreshView in favour of the non-VIP
        // panel.
        this.initNoVIP();
    }

    private void bindEvent() {
        this.refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDatas(false);
            }
        });
        this.contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs on every scroll state change, not per frame. getCount includes the footer,
                // so with 20 users the count is 21 and the load starts once position 20 (the
                // footer) is visible.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadDatas(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        this.contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the footer yields null here, so nothing opens.
                DiscoveredUser user = (DiscoveredUser)parent.getItemAtPosition(position);
                if (user != null) {
                    startActivity(ProfileActivity.createIntent(getContext(), user.userID));
                }
            }
        });
    }

    private void initWallList() {
        ArrayList<DiscoveredUser> users = new ArrayList<>();
        this.userAdapter = new UserAdapter(getActivity(), users);
        this.contentView.setAdapter(this.userAdapter);
        // The adapter starts empty and is filled or replaced only in loadDatas' completion
        // callback.
        this.loadDatas(false);
    }

    private void loadDatas(final boolean isLoadMore) {

        // Non-VIP users get no request; the posted call stops any spinner the swipe gesture
        // started, and returns before isFetching is set.
        if (!isVIP()) {
            refreshView.post(new Runnable() {
                public void run() {
                    refreshView.setRefreshing(false);
                }
            });
            return;
        }

        if (isFetching) {
            return;
        }
        isFetching = true;
        // Saved so a failed request can restore the cursor; a failed refresh would otherwise leave
        // it at "" and the next load-more would fetch the first page again.
        final String previousOffset = offset;
        if (!isLoadMore) {
            this.offset = "";
            // Posted to the view's queue rather than called directly, like the other spinner
            // changes here.
            this.refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            this.loadingFooterView.setVisibility(View.VISIBLE);
        }

        // Sends "" on refresh and the current cursor on load-more.
        UserLikesAPI.matches(this.offset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError e) {
                // Returns before getActivity is used; nothing else then resets isFetching, the
                // footer or the spinner.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        offset = previousOffset;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // Built inside the runOnUiThread block, so this Handler uses the main
                        // thread's looper; it hides the spinner 600 ms later.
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

            @Override
            public void onCompletion(final List<DiscoveredUser> users, final String offset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The spinner is stopped right away and again by the Handler after 500 ms.
                        refreshView.setRefreshing(false);
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);
                        // Qualified because the callback parameter named offset shadows the field.
                        DiscoverFragmentMatch.this.offset = offset;
                        // isLoadMore is captured from the original call: load-more appends,
                        // refresh replaces the list and scrolls back to the top.
                        if (isLoadMore) {
                            userAdapter.addAll(users);
                        } else {
                            userAdapter.replace((ArrayList<DiscoveredUser>)users);
                            userAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }
        });


    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        if (!isInitialized) {
            this.isInitialized = true;
            initComponent();
            bindEvent();
            this.initWallList();
        } else {
            autoSwitch(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is held by the shared preferences singleton until removed here, and it
        // calls back into this fragment.
        if (prefChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(prefChangedListener);
        }
    }

    private boolean isVIP() {
        return UserSharedPreferencesUtil.getInstance().isVIP();
    }
    /**
     * needUpdate is set by onVipChanged; confirmed is set when the payment-success dialog is
     * dismissed and is never reset.
     */
    private boolean needUpdate = false;
    private boolean confirmed = false;
    /**
     * With isConfirmedCheck true, both flags are required; false (from resume) requires only
     * needUpdate. If onVipChanged arrives before the dialog is dismissed, confirmed is false, so
     * it returns and keeps needUpdate; pressing the button then completes the switch. If the user
     * is no longer VIP, needUpdate is cleared and the panel stays.
     */
    private void autoSwitch(boolean isConfirmedCheck) {
        if (!needUpdate) {
            return;
        }
        if (isConfirmedCheck) {
            if (!confirmed) {
                return;
            }
        }
        if (isVIP()) {
            this.refreshView.setVisibility(View.VISIBLE);
            this.layout_novip.setVisibility(View.GONE);
            this.loadDatas(false);
        }
        needUpdate = false;
    }
    private View layout_novip;

    private LinearLayout layout_avatar_container;
    private TextView tv_info_1;
    private TextView tv_info_2;
    private TextView tv_vip_title;
    private LinearLayout layout_vip_container;

    /**
     * Of its callbacks only onVipChanged acts; the rest are empty.
     */
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {
        @Override
        public void onSetAccessToken(String accessToken) {

        }

        @Override
        public void onVipChanged(boolean is_vip) {
            // The is_vip argument is ignored; autoSwitch reads the current value from preferences.
            // runOnUiThread moves the flag change and view work onto the UI thread.
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    needUpdate = true;
                    autoSwitch(true);
                }
            });
        }

        @Override
        public void onSetNickname(String nickname) {

        }

        @Override
        public void onSetEmail(String email) {

        }

        @Override
        public void onSetMobile(String mobile) {

        }

        @Override
        public void onSetIntroduction(String introduction) {

        }

        @Override
        public void onSetAvatarUrl(String avatarUrl) {

        }

        @Override
        public void onSetLocationName(String locationName) {

        }

        @Override
        public void onSetDCoin(int dcoin) {

        }

        @Override
        public void onSetPusherID(String pusherID) {

        }

        @Override
        public void onSetLatitude(double latitude) {

        }

        @Override
        public void onSetLongitude(double longitude) {

        }
    }
    /**
     * The panel views are always bound and titled, but the listener, teaser request, cashier and
     * product list are set up only for a logged-in non-VIP user when the server control show_novip
     * is not 0 (a missing value counts as 0). Otherwise cashier stays null and no product rows
     * exist to call payAction.
     */
    private void initNoVIP() {
        this.layout_novip = mView.findViewById(R.id.layout_novip);
        this.layout_avatar_container = (LinearLayout) this.layout_novip.findViewById(R.id.layout_avatar_container);
        this.tv_info_1 = (TextView) this.layout_novip.findViewById(R.id.tv_info_1);
        this.tv_info_2 = (TextView) this.layout_novip.findViewById(R.id.tv_info_2);
        this.tv_vip_title = (TextView) this.layout_novip.findViewById(R.id.tv_vip_title);
        this.layout_vip_container = (LinearLayout) this.layout_novip.findViewById(R.id.layout_vip_container);
        this.tv_vip_title.setText("限时优惠, 开通会员查看相互喜欢的人");

        if (isVIP()) {
            return;
        }
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
            return;
        }
        if (0 == AppConfig.getInstance().getControl("show_novip", 0)) {
            return;
        }
        // Drops a listener from an earlier view so the singleton never holds two for this
        // fragment.
        if (this.prefChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(this.prefChangedListener);
        }
        this.prefChangedListener = new PrefChangedListener();
        UserSharedPreferencesUtil.getInstance().addListener(this.prefChangedListener);

        UserLikesAPI.matchesNoVip(new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(final JSONObject data) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray results = data.optJSONArray("results");
                        JSONArray infos = data.optJSONArray("infos");
                        // The panel replaces the list only when the teaser has at least one user;
                        // an empty result or a failure leaves the list and its empty view visible.
                        if (results != null && results.length() != 0) {
                            refreshView.setVisibility(View.GONE);
                            layout_novip.setVisibility(View.VISIBLE);

                            DiscoverFragmentMatch.this.assignNoVip(results, infos);
                        }
                    }
                });
            }
            @Override
            public void onFailure(RequestError requestError) {

            }
        });

        // On success the user's info is synced after 1500 ms and a dialog is shown whose button
        // sets confirmed and tries autoSwitch; a failure shows the message it returned.
        this.cashier = new Cashier(this, new Cashier.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, String message) {
                if (!isSuccess) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            UserAPI.syncMyInfoAndDoFurtherAction(null);
                        }
                    }.sendEmptyMessageDelayed(0, 1500);
                    new AlertDialog.Builder(getContext())
                            .setMessage("支付成功")
                            .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmed = true;
                                    autoSwitch(true);
                                }
                            })
                            .show();
                }
            }
        });
        getVipProductsAndAssign();
    }
    /**
     * Rebuilds the avatar strip from scratch, one inflated item per parsed user, each image loaded
     * with rounded corners of radius 3 and margin 0.
     */
    private void assignNoVip(JSONArray results, JSONArray infos) {

        this.layout_avatar_container.removeAllViews();
        List<DiscoveredUser> us = DiscoveredUser.parseDatas(results);
        for (DiscoveredUser user : us) {

            View item = getActivity().getLayoutInflater().inflate(R.layout.more_layout_novip_avatar_item, null);
            ImageView ivAvatar = (ImageView) item.findViewById(R.id.img_avatar);

            String avatarURL = URLHelper.avatarURL(user.avatarURLString);
            Glide.with(getActivity())
                    .load(avatarURL)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(3, 0, RoundedCornersTransformation.CornerType.ALL)))
                    .into(ivAvatar);


            this.layout_avatar_container.addView(item);
        }

        String info1 = "";
        String info2 = "";
        // Only the first two strings are used; extra entries are ignored and missing ones leave
        // "". For example, ["a"] gives info1 "a" and info2 "", and both views are still made
        // visible.
        if (infos != null && infos.length() > 0) {
            for (int i = 0; i < infos.length(); i++) {
                String tmp = infos.optString(i);
                if (i == 0) {
                    info1 = tmp;
                }
                if (i == 1) {
                    info2 = tmp;
                }
            }
        }

        this.tv_info_1.setText(info1);
        this.tv_info_1.setVisibility(View.VISIBLE);
        this.tv_info_2.setText(info2);
        this.tv_info_2.setVisibility(View.VISIBLE);
    }
    private Cashier cashier;
    private PrefChangedListener prefChangedListener;

    private void getVipProductsAndAssign() {
        PurchaseAPI.vipProducts(new ResultsCallback<PurchaseAPI.ProductItem>() {
            @Override
            public void onFailure(RequestError e) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<PurchaseAPI.ProductItem> datas) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DiscoverFragmentMatch.this.assignVips(datas);
                    }
                });
            }
        });
    }

    /**
     * One row per product with its name, intro and price; the separator is hidden on the last row,
     * and an empty list leaves the container empty.
     */
    private void assignVips(List<PurchaseAPI.ProductItem> data) {

        this.layout_vip_container.removeAllViews();

        int len = data.size();
        for (int i = 0; i < len; i++) {
            final PurchaseAPI.ProductItem item = data.get(i);

            View view = getActivity().getLayoutInflater().inflate(R.layout.more_layout_purchase_item, null);
            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            TextView tvInfo = (TextView) view.findViewById(R.id.tv_info);
            TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
            View lineView = view.findViewById(R.id.view_line);

            tvName.setText(item.name);
            tvInfo.setText(item.intro);
            String price = CommonUtil.doubleRemove0(item.price);

            // Pads short prices: "9" becomes "￥  9" (two spaces), "199" becomes "￥ 199", and
            // "19.9" gets no space, "￥19.9".
            if (price.length() < 3) {
                tvPrice.setText("￥  " + price);
            } else if (price.length() == 3) {
                tvPrice.setText("￥ " + price);
            } else {
                tvPrice.setText("￥" + price);
            }

            if (i == len - 1) {
                lineView.setVisibility(View.GONE);
            }
            // item is final so the listener passes this row's sku.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    payAction(v, item.sku);
                }
            });
            this.layout_vip_container.addView(view);
        }
    }

    private void payAction(View view, String sku) {
        // Hands the tapped row view, the sku and 1 to the cashier built in initNoVIP; purchase
        // results return through its ResultCallback.
        this.cashier.show(view, sku, 1);
    }
}
