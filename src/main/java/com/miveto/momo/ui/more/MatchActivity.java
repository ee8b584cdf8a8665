/*
 * Shows the current user's matches as a paged list that loads more through an offset cursor on
 * pull-to-refresh and when scrolled to the end. For non-VIP users, loadDatas only stops the
 * refresh spinner. initNoVIP can instead fill a teaser panel with avatars, two info lines and VIP
 * products bought through a Cashier. A preference listener and the payment dialog's confirm flag
 * together drive autoSwitch, which hides the teaser and loads the list once the user is VIP.
 * Opening the screen also resets the new-matches counter and broadcasts that change.
 */
package com.miveto.momo.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.LogUtil;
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
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchActivity extends BaseActivity
{
    /**
     * Paging cursor returned by the matches API. The empty string requests the first page. It is
     * replaced by the server's newOffset on success and restored on failure.
     */
    private String offset = "";
    /**
     * Guards against overlapping requests. It is set before a request starts and cleared on the UI
     * thread in either callback, so scroll events that fire mid-request are dropped.
     */
    private boolean isFetching = false;
    private UserAdapter userAdapter;
    private SwipeRefreshLayout refreshView;
    private ListView contentView;
    private View loadingFooterView;
    private View layoutEmpty;
    private TextView tvEmpty;

    private View layout_novip;
    private LinearLayout layout_avatar_container;
    private TextView tv_info_1;
    private TextView tv_info_2;
    private TextView tv_vip_title;
    private LinearLayout layout_vip_container;
    /**
     * Stays null unless initNoVIP reaches its non-VIP branch, which is why onDestroy checks it
     * before unregistering.
     */
    private PrefChangedListener prefChangedListener;
    /**
     * needUpdate records that a VIP change was seen. confirmed records that the user tapped OK on
     * the payment-success dialog. autoSwitch(true) acts only once both are true.
     */
    private boolean needUpdate = false;
    private boolean confirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: initComponent finds the views that bindEvent and initWallList use, and
        // the adapter must be set before loadDatas fills it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_match);
        initComponent();
        bindEvent();
        initWallList();
        markRead();
    }

    private void initComponent()
    {
        initNavigationBar();
        tvNavTitle.setText("配对成功");

        refreshView = findViewById(R.id.refresh_view);
        contentView = findViewById(R.id.content_view);
        // The footer spinner is hidden until a load-more request. Passing false as isSelectable
        // keeps it from taking item clicks.
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        loadingFooterView.setVisibility(View.INVISIBLE);
        contentView.addFooterView(loadingFooterView, null, false);
        layoutEmpty = findViewById(R.id.layout_empty);
        tvEmpty = layoutEmpty.findViewById(R.id.tv_empty);
        String text = UserSharedPreferencesUtil.getInstance().isLogined()
                ? "相互有好感的人会出现在这里"
                : "相互有好感的人会出现在这里" + " ,登录后可以查看";
        tvEmpty.setText(text);
        // The ListView shows layoutEmpty whenever the adapter has no rows. The footer alone does
        // not count as content.
        contentView.setEmptyView(layoutEmpty);
        initNoVIP();
    }

    private void bindEvent()
    {
        ivNavLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadDatas(false);
            }
        });

        contentView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // getCount includes the footer. With 20 users the count is 21, so the footer at
                // position 20 being visible triggers a load-more. This runs only on scroll-state
                // changes, and isFetching drops repeats.
                if (view.getLastVisiblePosition() == view.getCount() - 1)
                {
                    loadDatas(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisiableItem, int visiableItemCount, int totalItemCount)
            {
            }
        });

        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                DiscoveredUser user = (DiscoveredUser) adapterView.getItemAtPosition(position);
                // Null data is skipped, so a position that has no DiscoveredUser attached opens
                // nothing.
                if (user != null)
                {
                    startActivity(ProfileActivity.createIntent(context, user.userID));
                }
            }
        });
    }

    private void initWallList()
    {
        userAdapter = new UserAdapter(getActivity(), new ArrayList<DiscoveredUser>());
        contentView.setAdapter(userAdapter);
        // Starts the first page right away. For non-VIP users this only resets the spinner.
        loadDatas(false);
    }

    /**
     * isLoadMore true appends the next page using the stored offset. False resets the offset,
     * shows the refresh spinner and replaces the whole list.
     */
    private void loadDatas(final boolean isLoadMore)
    {
        // Non-VIP users never fetch. The spinner is cleared through post so it runs on the UI
        // thread after a swipe has already turned it on.
        if(!isVIP()){
            refreshView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshView.setRefreshing(false);
                }
            });
            return;
        }

        if (isFetching)
        {
            return;
        }

        isFetching = true;
        // Kept so a failed request can put the cursor back. A failed refresh would otherwise leave
        // it reset to the first page.
        final String previousOffset = offset;

        if (!isLoadMore)
        {
            offset = "";
            refreshView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshView.setRefreshing(true);
                }
            });
        } else
        {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        UserLikesAPI.matches(offset, new ResultsOffsetCallback<DiscoveredUser>()
        {
            @Override
            public void onFailure(RequestError error)
            {
                // Callbacks check that the activity is still alive, then move to the UI thread
                // with runOnUiThread before touching fields or views.
                if (activityDestroyed())
                {
                    return;
                }

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isFetching = false;
                        offset = previousOffset;
                        loadingFooterView.setVisibility(View.INVISIBLE);

                        // The Handler is created on the UI thread, so the spinner is turned off
                        // there after 600 ms.
                        new android.os.Handler()
                        {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 600);

                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> datas, final String newOffset)
            {
                if (activityDestroyed())
                {
                    return;
                }

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The spinner is cleared at once and again after 500 ms. The second call
                        // covers a setRefreshing(true) posted earlier that runs late.
                        refreshView.setRefreshing(false);

                        new android.os.Handler()
                        {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        // Stored before the list update so the next scroll-to-end asks for the
                        // page after this one.
                        offset = newOffset;

                        if (isLoadMore)
                        {
                            userAdapter.addAll(datas);
                        } else
                        {
                            // The callback must deliver an ArrayList, or this cast throws
                            // ClassCastException. After replacing the rows, the list scrolls back
                            // to the top.
                            userAdapter.replace((ArrayList<DiscoveredUser>) datas);
                            userAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }
        });
    }

    private void markRead()
    {
        // Resets the stored new-matches count to 0 and broadcasts the update action so any
        // receiver of it can refresh its display.
        UserSharedPreferencesUtil.getInstance().setInt("new_matches", 0);
        Intent intent = new Intent("android.intent.action.BROADCAST_TRENDS_UPDATED");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_TRENDS_UPDATED");

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering stops onVipChanged from reaching this activity after it is gone.
        if(prefChangedListener != null)
            UserSharedPreferencesUtil.getInstance().removeListener(prefChangedListener);
    }


    private boolean isVIP() {
        return UserSharedPreferencesUtil.getInstance().isVIP();
    }

    /**
     * Both callers pass true, so the switch needs needUpdate and confirmed in either order. If the
     * VIP change arrives first, it returns on confirmed, and the dialog's OK later performs the
     * switch. If OK comes first, it returns on needUpdate, and the VIP change later performs it.
     * If the user is still not VIP, needUpdate is simply cleared.
     */
    private void autoSwitch(boolean afterPayment)
    {
        if (!needUpdate) return;
        if (afterPayment && !confirmed) return;

        if (isVIP()) {
            refreshView.setVisibility(View.VISIBLE);
            layout_novip.setVisibility(View.GONE);
            loadDatas(false);
        }

        needUpdate = false;
    }


    private void initNoVIP()
    {
        // The views are looked up for every user, because autoSwitch later hides layout_novip even
        // for users who were never shown the teaser.
        layout_novip = findViewById(R.id.layout_novip);
        layout_avatar_container = layout_novip.findViewById(R.id.layout_avatar_container);
        tv_info_1 = layout_novip.findViewById(R.id.tv_info_1);
        tv_info_2 = layout_novip.findViewById(R.id.tv_info_2);
        tv_vip_title = layout_novip.findViewById(R.id.tv_vip_title);
        layout_vip_container = layout_novip.findViewById(R.id.layout_vip_container);
        tv_vip_title.setText("限时优惠, 开通会员查看配对成功的人");
        // The teaser is built only for logged-in non-VIP users, and only when the remote control
        // "show_novip" is nonzero. A missing control reads as 0 and disables it.
        if (!isVIP())
        {
            if (!UserSharedPreferencesUtil.getInstance().isLogined())
            {
                return;
            }

            if (AppConfig.getInstance().getControl("show_novip", 0) == 0)
            {
                return;
            }

            prefChangedListener = new PrefChangedListener();
            UserSharedPreferencesUtil.getInstance().addListener(prefChangedListener);

            UserLikesAPI.matchesNoVip(new ApiRequest.RequestCallback()
            {
                @Override
                public void onSuccess(final JSONObject data)
                {
                    if(activityDestroyed()) return;
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JSONArray array = data.optJSONArray("results");
                            JSONArray infos = data.optJSONArray("infos");
                            // An empty or missing results array leaves the list visible and the
                            // teaser hidden.
                            if (array == null || array.length() == 0)
                            {
                                return;
                            }
                            refreshView.setVisibility(View.GONE);
                            layout_novip.setVisibility(View.VISIBLE);
                            assignNoVip(array, infos);
                        }
                    });
                }

                @Override
                public void onFailure(RequestError error)
                {
                }
            });

            // A failed payment toasts the cashier's message. On success, the user's info is synced
            // after 1.5 s and a dialog is shown whose OK button marks confirmed and tries
            // autoSwitch.
            cashier = new Cashier(this, new Cashier.ResultCallback() {
                @Override
                public void onResult(boolean success, String msg) {
                    if (!success){
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            UserAPI.syncMyInfoAndDoFurtherAction(null);
                        }
                    }.sendEmptyMessageDelayed(0, 1500);
                    new AlertDialog.Builder(context)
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
            });

            getVipProductsAndAssign();
        }
    }

    /**
     * Clears any earlier avatars, then inflates one rounded-corner image (radius 3, no margin) per
     * parsed user.
     */
    private void assignNoVip(JSONArray array, JSONArray infos)
    {
        layout_avatar_container.removeAllViews();

        for (DiscoveredUser user : DiscoveredUser.parseDatas(array))
        {
            View view = getActivity().getLayoutInflater().inflate(R.layout.more_layout_novip_avatar_item, null);
            ImageView imageView = view.findViewById(R.id.img_avatar);
            String avatarURL = URLHelper.avatarURL(user.avatarURLString);
            Glide.with(getActivity())
                    .load(avatarURL)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(3, 0, RoundedCornersTransformation.CornerType.ALL)))
                    .into(imageView);
            layout_avatar_container.addView(view);
        }

        String tv1_content = "";
        String tv2_content = "";
        // Only the first two entries are used. For example, infos ["a"] gives tv_info_1 "a" and
        // tv_info_2 "". Both views are shown even when empty.
        if (infos != null && infos.length() > 0)
        {
            for (int i = 0; i < infos.length(); i++)
            {
                String info = infos.optString(i);
                if (i == 0)
                {
                    tv1_content = info;
                }
                if (i == 1)
                {
                    tv2_content = info;
                }
            }
        }
        tv_info_1.setText(tv1_content);
        tv_info_1.setVisibility(View.VISIBLE);
        tv_info_2.setText(tv2_content);
        tv_info_2.setVisibility(View.VISIBLE);
    }

    private void getVipProductsAndAssign()
    {
        PurchaseAPI.vipProducts(new ResultsCallback<PurchaseAPI.ProductItem>()
        {
            @Override
            public void onFailure(RequestError error)
            {
                // Each result is dropped if the activity is gone. Otherwise it moves to the UI
                // thread.
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<PurchaseAPI.ProductItem> datas)
            {
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        assignVips(datas);
                    }
                });
            }
        });
    }

    private void assignVips(List<PurchaseAPI.ProductItem> products)
    {
        // Rebuilds the product rows from scratch, one per product in list order.
        layout_vip_container.removeAllViews();
        final int size = products.size();
        for (int idx = 0; idx < size; idx++)
        {
            final PurchaseAPI.ProductItem product = products.get(idx);
            View row = getActivity().getLayoutInflater().inflate(R.layout.more_layout_purchase_item, null);
            TextView tv_name = row.findViewById(R.id.tv_name);
            TextView tv_info = row.findViewById(R.id.tv_info);
            TextView tv_price = row.findViewById(R.id.tv_price);
            View view_line = row.findViewById(R.id.view_line);
            tv_name.setText(product.name);
            tv_info.setText(product.intro);

            // Shorter prices get more spaces after the symbol. "30" becomes "￥  30", "198" becomes
            // "￥ 198" and "1998" becomes "￥1998".
            String price = CommonUtil.doubleRemove0(product.price);
            if(price.length() < 3){
                price = "￥  " + price;
            } else if(price.length() == 3){
                price = "￥ " + price;
            } else {
                price = "￥" + price;
            }
            tv_price.setText(price);

            // Only the last row hides its divider line.
            if (idx == size - 1)
            {
                view_line.setVisibility(View.GONE);
            }

            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    payAction(v, product.sku);
                }
            });

            layout_vip_container.addView(row);
        }
    }

    /**
     * Created only in initNoVIP's non-VIP branch, before the product rows that call payAction
     * exist, so it is always set by the time a row is tapped.
     */
    private Cashier cashier;
    private void payAction(View rowView, String sku)
    {
        cashier.show(rowView, sku, 1);
    }


    /**
     * Only onVipChanged does anything. Every other preference callback is left empty.
     */
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {
        @Override
        public void onSetPusherID(String newValue) {

        }

        @Override
        public void onSetAccessToken(String newValue) {

        }

        @Override
        public void onSetEmail(String newValue) {

        }

        @Override
        public void onSetNickname(String newValue) {

        }

        @Override
        public void onSetMobile(String newValue) {
        }

        @Override
        public void onSetIntroduction(String newValue) {

        }

        @Override
        public void onSetAvatarUrl(String newValue) {

        }

        @Override
        public void onSetLongitude(double longitude) {

        }

        @Override
        public void onSetLatitude(double latitude) {

        }

        @Override
        public void onSetLocationName(String locationName) {

        }

        @Override
        public void onSetDCoin(int DCoin) {

        }

        @Override
        public void onVipChanged(boolean vip) {
            if (activityDestroyed()) return;
            // needUpdate is set whatever the new value is. autoSwitch then checks isVIP itself.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    needUpdate = true;
                    autoSwitch(true);
                }
            });
        }
    }
}
