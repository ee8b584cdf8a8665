/*
 * Shows the users who liked the current user as a pull-to-refresh list that loads further pages by
 * an offset cursor, but only fetches while the user is VIP. The first onFragmentResume runs
 * initComponent, bindEvent and initWallList, and the last of these starts the first load through
 * loadDatas. Each network callback checks activityDestroyed and then moves its work to the UI
 * thread. For logged-in non-VIP users, initNoVIP registers a preference listener, loads a liker
 * teaser and VIP products, and handles purchases through a Cashier. A later VIP change sets
 * needUpdate, and autoSwitch swaps the teaser for the list once its gates pass.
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

/**
 * Lists the users who liked the current user. Views are found and wired on the first
 * onFragmentResume after each onCreateView, not in onCreateView. Logged-in non-VIP users may instead see a teaser with
 * liker avatars and VIP products.
 */
public class DiscoverFragmentLikeMe extends BaseFragment {

    /**
     * Root view from onCreateView. Every findViewById lookup runs against it, so no init method
     * may run before onCreateView.
     */
    private View mView;
    /**
     * Footer shown only while a load-more request is in flight. It also counts as the last list
     * position, which the scroll check relies on.
     */
    private View loadingFooterView;
    private SwipeRefreshLayout refreshView;
    private ListView contentView;
    private View layoutEmpty;
    private TextView tvEmpty;

    private UserAdapter userAdapter;

    /**
     * Paging cursor returned by the server. An empty string asks for the first page; loadDatas
     * restores the previous value if a request fails.
     */
    private String offset = "";
    /**
     * Set before each request and cleared on the UI thread in both callbacks, so overlapping
     * refresh and load-more calls are dropped.
     */
    private boolean isFetching = false;

    private View layout_novip;
    private LinearLayout layout_avatar_container;
    private LinearLayout layout_vip_container;
    private TextView tv_info_1;
    private TextView tv_info_2;
    private TextView tv_vip_title;
    private PrefChangedListener prefChangedListener;
    private Cashier cashier;
    /**
     * Reset in onCreateView so that a recreated view gets its views and listeners wired again on
     * the next resume.
     */
    private boolean isInitialized = false;
    /**
     * Set by onVipChanged. autoSwitch clears it once it gets past its confirmation gate.
     */
    private boolean needUpdate = false;
    /**
     * Set when the user dismisses the payment-success dialog. autoSwitch(true) waits on it.
     */
    private boolean confirmed = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only inflates here. refreshView, contentView and the other views stay unset for this view
        // until the next onFragmentResume.
        mView = inflater.inflate(R.layout.discover_fragment_match, container, false);
        isInitialized = false;
        return mView;
    }

    private void initComponent() {
        refreshView = (SwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (ListView) mView.findViewById(R.id.content_view);

        // The footer is added here, before initWallList sets the adapter. Older Android ListView
        // versions require footers to be added before setAdapter.
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        loadingFooterView.setVisibility(View.INVISIBLE);
        // Passing false for isSelectable keeps the footer out of selection and item clicks.
        contentView.addFooterView(loadingFooterView, null, false);

        layoutEmpty = mView.findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        String tip_empty;
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
            tip_empty = "喜欢你的人会出现在这里" + " ,登录后可以查看";
        } else {
            tip_empty = "喜欢你的人会出现在这里";
        }
        tvEmpty.setText(tip_empty);
        contentView.setEmptyView(layoutEmpty);

        // Runs on every view creation, so the teaser views are looked up again for the new mView.
        initNoVIP();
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
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Fires on a scroll state change when the last visible row is the footer. For
                // example, 20 users plus the footer give getCount 21, so load-more starts only
                // when position 20 is visible.
                if(absListView.getLastVisiblePosition() == absListView.getCount() - 1){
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
                // A null item, such as the footer's null data, opens no profile.
                DiscoveredUser user = (DiscoveredUser)parent.getItemAtPosition(position);
                if( user != null ){
                    startActivity(ProfileActivity.createIntent(getContext(), user.userID));
                }
            }
        });
    }

    private void initWallList() {
        userAdapter = new UserAdapter(getActivity(), new ArrayList<DiscoveredUser>());
        contentView.setAdapter(userAdapter);

        loadDatas(false);
    }

    /**
     * Refreshes from the first page, or with isLoadMore appends the next page using the current
     * offset.
     */
    private void loadDatas(final boolean isLoadMore) {
        if( ! isVIP() ){
            // Non-VIP users get no request. The spinner is still cleared so a swipe gesture
            // doesn't leave it spinning.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(false);
                }
            });
            return;
        }
        if( isFetching ){
            return;
        }
        isFetching = true;
        // Kept so a failed request restores the cursor. A failed refresh therefore leaves
        // load-more continuing from the last good page instead of restarting.
        final String previousOffset = offset;
        if( ! isLoadMore ){
            offset = "";
            // setRefreshing is posted to the view's queue, so it runs after the current UI pass
            // rather than inside it.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        }else{
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        UserLikesAPI.likeMeUsers(offset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError error) {
                // Returns early when activityDestroyed() is true, so getActivity() and the views
                // aren't touched afterwards.
                if( activityDestroyed() ) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        offset = previousOffset;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // A Handler created on the UI thread uses the main looper. The spinner is
                        // hidden 600 ms later, after the failure toast appears.
                        Handler handler = new Handler(){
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
            public void onCompletion(final List<DiscoveredUser> datas, final String newOffset) {
                if( activityDestroyed() ) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // Hidden at once and again after 500 ms, so the spinner also ends up off
                        // if it was turned on by a posted call that ran later.
                        refreshView.setRefreshing(false);
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        };
                        handler.sendEmptyMessageDelayed(0, 500);

                        // The server's cursor becomes the offset that the next load-more sends.
                        offset = newOffset;

                        // Load-more appends the page. A refresh replaces the whole list,
                        // invalidates it and scrolls back to the top.
                        if( isLoadMore ){
                            userAdapter.addAll(datas);
                        }else{
                            userAdapter.replace((ArrayList)datas);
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

        // The first resume after a view is created builds views, listeners and the first load. Later resumes only apply a
        // VIP change recorded by onVipChanged.
        if (!isInitialized) {
            isInitialized = true;

            initComponent();
            bindEvent();
            initWallList();
        }else{
            // Passes false, which skips the confirmation gate, so a pending VIP change is applied
            // on return even if the payment dialog was never confirmed.
            autoSwitch(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the listener added in initNoVIP, so later VIP changes don't call back into
        // this fragment.
        if( prefChangedListener != null ){
            UserSharedPreferencesUtil.getInstance().removeListener(prefChangedListener);
        }
    }
    /**
     * Read from the shared preferences on every call rather than cached, so checks always see the
     * latest status.
     */
    private boolean isVIP(){
        return UserSharedPreferencesUtil.getInstance().isVIP();
    }

    /**
     * Applies a recorded VIP change. With isShowConfirmedDialog true and no confirmation yet it
     * returns and leaves needUpdate set, so a later dialog tap or resume can finish the switch. If
     * the user isn't VIP, needUpdate is cleared and the views are left unchanged.
     */
    private void autoSwitch(boolean isShowConfirmedDialog){
        if( ! needUpdate ) return;

        if( isShowConfirmedDialog && ! confirmed ){
            return;
        }

        if( isVIP() ){
            refreshView.setVisibility(View.VISIBLE);
            layout_novip.setVisibility(View.GONE);

            loadDatas(false);
        }

        needUpdate = false;
    }

    private void initNoVIP() {
        layout_novip = mView.findViewById(R.id.layout_novip);
        layout_avatar_container = (LinearLayout) layout_novip.findViewById(R.id.layout_avatar_container);
        tv_info_1 = (TextView) layout_novip.findViewById(R.id.tv_info_1);
        tv_info_2 = (TextView) layout_novip.findViewById(R.id.tv_info_2);
        tv_vip_title = (TextView) layout_novip.findViewById(R.id.tv_vip_title);
        layout_vip_container = (LinearLayout) layout_novip.findViewById(R.id.layout_vip_container);

        // Set before the gates below, so the title is present whichever path is taken.
        tv_vip_title.setText("限时优惠, 开通会员查看谁喜欢我");

        // The listener, teaser request, Cashier and product list are set up only for a logged-in
        // non-VIP user while the server control show_novip is nonzero. Otherwise cashier stays
        // null.
        if( isVIP() ) return;

        if( ! UserSharedPreferencesUtil.getInstance().isLogined()) return;
        if( AppConfig.getInstance().getControl("show_novip", 0) == 0 ) return;

        // initNoVIP runs again for each new view, so any previous listener is removed first to
        // avoid duplicate callbacks.
        if( this.prefChangedListener != null ){
            UserSharedPreferencesUtil.getInstance().removeListener(this.prefChangedListener);
        }
        this.prefChangedListener = new PrefChangedListener();
        UserSharedPreferencesUtil.getInstance().addListener(this.prefChangedListener);

        UserLikesAPI.likersNoVip(new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(final JSONObject data) {
                if( activityDestroyed() ) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray results = data.optJSONArray("results");
                        JSONArray infos = data.optJSONArray("infos");
                        // With no likers the teaser stays hidden and the list, with its empty
                        // view, stays visible.
                        if( results == null || results.length() == 0 ) return;

                        refreshView.setVisibility(View.GONE);
                        layout_novip.setVisibility(View.VISIBLE);
                        assignNoVip(results, infos);
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {

            }
        });

        // On a failed purchase the error message is toasted. On success, the user's info is synced
        // after 1.5 s and a success dialog is shown. The list switch waits for both the VIP-change
        // callback and the dialog tap.
        cashier = new Cashier(this, new Cashier.ResultCallback() {
            @Override
            public void onResult(boolean status, String errorMessage) {
                if(!status){
                    Toast.makeText(DiscoverFragmentLikeMe.this.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }else{
                    Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            UserAPI.syncMyInfoAndDoFurtherAction(null);
                        }
                    };
                    handler.sendEmptyMessageDelayed(0, 1500);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("支付成功")
                            .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Whichever of the dialog tap or onVipChanged comes second
                                    // completes the switch. For example, if the tap comes first,
                                    // needUpdate is still false and nothing happens, and the later
                                    // onVipChanged then finds confirmed already true.
                                    confirmed = true;
                                    autoSwitch(true);
                                }
                            }).show();
                }
            }
        });

        getVipProductsAndAssign();
    }

    private void assignNoVip(JSONArray results, JSONArray infos) {
        // Cleared first so that repeated teaser responses don't stack avatars.
        layout_avatar_container.removeAllViews();

        List<DiscoveredUser> users = DiscoveredUser.parseDatas(results);
        for(DiscoveredUser user : users){

            View view_avatar_item = getActivity().getLayoutInflater().inflate(R.layout.more_layout_novip_avatar_item, null);
            ImageView img_avatar = (ImageView) view_avatar_item.findViewById(R.id.img_avatar);

            String avatar_url = URLHelper.avatarURL(user.avatarURLString);

            // Each avatar gets a rounded-corner transform with radius 3 and margin 0 on all
            // corners.
            Glide.with(getActivity()).load(avatar_url).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(3, 0, RoundedCornersTransformation.CornerType.ALL))).into(img_avatar);
            layout_avatar_container.addView(view_avatar_item);
        }

        String infoStr1 = "";
        String infoStr2 = "";
        if(infos != null && infos.length() > 0){
            // Only the first two entries are used. With infos ["a"], tv_info_1 shows "a" and
            // tv_info_2 is shown empty.
            for(int i = 0; i < infos.length(); i++){
                String info = infos.optString(i);
                if(i == 0) {
                    infoStr1 = info;
                }
                if(i == 1) {
                    infoStr2 = info;
                }
            }
        }

        tv_info_1.setText(infoStr1);
        tv_info_1.setVisibility(View.VISIBLE);

        tv_info_2.setText(infoStr2);
        tv_info_2.setVisibility(View.VISIBLE);
    }

    private void getVipProductsAndAssign() {
        PurchaseAPI.vipProducts(new ResultsCallback<PurchaseAPI.ProductItem>() {
            @Override
            public void onFailure(RequestError error) {
                if( activityDestroyed() ) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DiscoverFragmentLikeMe.this.getContext(), R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<PurchaseAPI.ProductItem> datas) {
                if( activityDestroyed() ) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        assignVips(datas);
                    }
                });
            }
        });
    }

    /**
     * Builds one clickable row per product, clearing old rows first.
     */
    private void assignVips(List<PurchaseAPI.ProductItem> datas){
        layout_vip_container.removeAllViews();
        int size = datas.size();
        for(int i = 0; i < size; i++){
            PurchaseAPI.ProductItem data = datas.get(i);

            View view_item = getActivity().getLayoutInflater().inflate(R.layout.more_layout_purchase_item, null);
            TextView tv_name = (TextView) view_item.findViewById(R.id.tv_name);
            TextView tv_info = (TextView) view_item.findViewById(R.id.tv_info);
            TextView tv_price = (TextView) view_item.findViewById(R.id.tv_price);
            View view_line = view_item.findViewById(R.id.view_line);

            tv_name.setText(data.name);
            tv_info.setText(data.intro);
            final String price = CommonUtil.doubleRemove0(data.price);
            String showPrice = price;
            // Shorter prices get extra spaces after the currency sign: "30" becomes "￥  30", "198"
            // becomes "￥ 198" and "1998" becomes "￥1998".
            if(price.length() < 3){
                showPrice = "￥" + "  " + price;
            }else if(price.length() == 3){
                showPrice = "￥" + " " + price;
            }else{
                showPrice = "￥" + price;
            }
            tv_price.setText(showPrice);
            // The divider is hidden only on the last row.
            if(i == size - 1){
                view_line.setVisibility(View.GONE);
            }

            // Captured so each row's listener buys its own product's sku.
            final PurchaseAPI.ProductItem item = data;
            view_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    payAction(v, item.sku);
                }
            });

            layout_vip_container.addView(view_item);
        }
    }


    /**
     * Passes the tapped view and sku to the Cashier built in initNoVIP. It is reached only from
     * product rows, which exist only on the path that creates the Cashier.
     */
    private void payAction(View v, String sku) {
        cashier.show(v, sku, 1);
    }

    /**
     * Only onVipChanged acts. The other preference callbacks are intentionally empty.
     */
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener{

        @Override
        public void onSetAccessToken(String value) {

        }

        @Override
        public void onSetDCoin(int dCoin) {

        }

        @Override
        public void onSetMobile(String value) {

        }

        @Override
        public void onSetAvatarUrl(String value) {

        }

        @Override
        public void onSetIntroduction(String value) {

        }

        @Override
        public void onSetNickname(String value) {

        }

        @Override
        public void onSetLongitude(double value) {

        }

        @Override
        public void onSetLatitude(double value) {

        }

        @Override
        public void onSetLocationName(String value) {

        }

        @Override
        public void onSetPusherID(String value) {

        }

        @Override
        public void onSetEmail(String value) {

        }

        @Override
        public void onVipChanged(boolean isVip) {
            // Returns early when activityDestroyed() is true, so a VIP change arriving after
            // teardown doesn't reach getActivity().
            if( activityDestroyed() ) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because autoSwitch touches views. Passing true makes
                    // the switch wait for the payment dialog tap.
                    DiscoverFragmentLikeMe.this.needUpdate = true;
                    DiscoverFragmentLikeMe.this.autoSwitch(true);
                }
            });
        }
    }
}
