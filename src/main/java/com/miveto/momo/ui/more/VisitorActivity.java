/*
 * Shows the list of users who visited the current user's profile, filled from VisitorsAPI only
 * when the user is VIP, and clears the stored new_visitors counter on open. For a logged-in
 * non-VIP user with the show_novip control on, it instead fetches a teaser of visitor avatars with
 * info lines, plus a list of VIP products; tapping a product opens a Cashier payment. After a
 * successful payment, the needUpdate and confirmed flags hold the switch back until a VIP change
 * has been reported and the success dialog is dismissed. Then the teaser is hidden and the list
 * loads.
 */
package com.miveto.momo.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.helpers.serviceapis.VisitorsAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.models.Visitor;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.adapters.VisitorAdapter;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorActivity extends BaseActivity {

    private ListView listView;
    private VisitorAdapter visiterAdapter;
    private View loadingFooterView;
    /**
     * Reset to an empty string whenever a load starts from the top.
     */
    protected String offset = "";

    private View layout_novip;
    private LinearLayout layout_avatar_container;
    private TextView tv_info_1;
    private TextView tv_info_2;
    private TextView tv_vip_title;
    private LinearLayout layout_vip_container;
    private Cashier cashier;

    private PrefChangedListener prefChangedListener;
    /**
     * Set by the preferences listener on a VIP change, and cleared at the end of autoSwitch.
     */
    private boolean needUpdate = false;
    /**
     * Set when the payment success dialog is dismissed; it is not cleared afterwards in this
     * class.
     */
    private boolean confirmed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_visitor);

        initComponent();
        bindEvent();
        initWallList();
        markRead();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("谁看过我");
        listView = (ListView) findViewById(R.id.listView);
        loadingFooterView = getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        // The footer is added before the adapter is set, as older ListView versions require.
        // Passing false keeps it from being selectable, so item clicks only reach visitor rows.
        listView.addFooterView(loadingFooterView, null, false);
        // Finds the teaser views; for a VIP user it returns right after that.
        initNoVIP();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                view.getLastVisiblePosition();
                view.getCount();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Entries whose visitor user is null are listed but ignore taps.
                Visitor v = (Visitor) adapterView.getItemAtPosition(position);
                if (v.visitor != null) {
                    startActivity(ProfileActivity.createIntent(context, v.visitor.userID));
                }
            }
        });
    }

    private void initWallList() {
        visiterAdapter = new VisitorAdapter(context, new ArrayList<Visitor>());
        listView.setAdapter(visiterAdapter);
        loadDatas(false);
    }

    private void loadDatas(final boolean loadMore) {
        // Non-VIP users never request the list; the loading footer is hidden so no spinner is left
        // showing.
        if (!isVIP()) {
            loadingFooterView.setVisibility(View.GONE);
            return;
        }
        if (!loadMore) offset = "";
        loadingFooterView.setVisibility(View.VISIBLE);
        VisitorsAPI.visitors("", new ApiRequest.RequestCallback() {
            @Override public void onFailure(RequestError e) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        loadingFooterView.setVisibility(View.GONE);
                        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override public void onSuccess(final JSONObject data) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        loadingFooterView.setVisibility(View.GONE);
                        // Null or empty objects, and entries that Visitor.parse turns into null,
                        // are skipped, so the adapter only gets parsed visitors. A missing or
                        // empty results array yields an empty list.
                        JSONArray results = data.optJSONArray("results");
                        data.optString("offset");
                        List<Visitor> visitors = new ArrayList<>();
                        if (results != null && results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject v = results.optJSONObject(i);
                                if (v != null && v.length() > 0) {
                                    Visitor visitor = Visitor.parse(v);
                                    if (visitor != null) visitors.add(visitor);
                                }
                            }
                        }
                        // A fresh load replaces the rows and a load-more appends. The clear
                        // happens only after the response arrives, so the old rows stay on screen
                        // while loading.
                        if (!loadMore) visiterAdapter.clear();
                        visiterAdapter.addAll(visitors);
                    }
                });
            }
        });
    }

    private void markRead() {
        // Zeroes the stored new_visitors count and broadcasts the trends-updated action through
        // the application context, so receivers registered for that action learn the count
        // changed.
        UserSharedPreferencesUtil.getInstance().setInt("new_visitors", 0);
        Intent intent = new Intent("android.intent.action.BROADCAST_TRENDS_UPDATED");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_TRENDS_UPDATED");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // prefChangedListener is null unless initNoVIP reached its registration, hence the check.
        if (prefChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(prefChangedListener);
        }
    }

    private boolean isVIP() {
        return UserSharedPreferencesUtil.getInstance().isVIP();
    }

    /**
     * Redraws only when a VIP change is pending and, with check true, the payment is confirmed. If
     * the user is VIP by then, the teaser is swapped for the list and a fresh load starts.
     * Otherwise nothing changes on screen, yet needUpdate is still cleared, so a later VIP change
     * must set it again.
     */
    private void autoSwitch(boolean check) {
        if (!needUpdate) return;
        if (check && !confirmed) return;
        if (isVIP()) {
            listView.setVisibility(View.VISIBLE);
            layout_novip.setVisibility(View.GONE);
            loadDatas(false);
        }
        needUpdate = false;
    }

    private void initNoVIP() {
        layout_novip = findViewById(R.id.layout_novip);
        layout_avatar_container = (LinearLayout) layout_novip.findViewById(R.id.layout_avatar_container);
        tv_info_1 = (TextView) layout_novip.findViewById(R.id.tv_info_1);
        tv_info_2 = (TextView) layout_novip.findViewById(R.id.tv_info_2);
        tv_vip_title = (TextView) layout_novip.findViewById(R.id.tv_vip_title);
        layout_vip_container = (LinearLayout) layout_novip.findViewById(R.id.layout_vip_container);
        // The title is set even when the method returns early below.
        tv_vip_title.setText("限时优惠, 开通会员查看谁看过我");

        // There are three early exits: VIP users, users not logged in, and a missing or 0
        // show_novip control. On each exit no listener is registered and no Cashier or product
        // rows are created, so payAction can't be reached from this screen.
        if (isVIP()) return;
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) return;
        if (AppConfig.getInstance().getControl("show_novip", 0) == 0) return;

        // Registered only on the teaser path; onDestroy removes it.
        prefChangedListener = new PrefChangedListener();
        UserSharedPreferencesUtil.getInstance().addListener(prefChangedListener);

        VisitorsAPI.visitorsNoVip(new ApiRequest.RequestCallback() {
            @Override public void onSuccess(final JSONObject data) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        JSONArray results = data.optJSONArray("results");
                        JSONArray infos = data.optJSONArray("infos");
                        // With no teaser visitors, the layout is left as it is and the info lines
                        // are not filled.
                        if (results == null || results.length() == 0) return;
                        listView.setVisibility(View.GONE);
                        layout_novip.setVisibility(View.VISIBLE);
                        assignNoVip(results, infos);
                    }
                });
            }
            // A failed teaser request is dropped without a message.
            @Override public void onFailure(RequestError e) { }
        });

        // Failures toast the Cashier's message. Success schedules a user info resync 1500 ms later
        // on a Handler and shows a dialog whose button confirms the payment and tries the switch.
        cashier = new Cashier(this, new Cashier.ResultCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (!success) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    return;
                }
                new Handler() {
                    @Override public void handleMessage(Message msg) {
                        UserAPI.syncMyInfoAndDoFurtherAction(null);
                    }
                }.sendEmptyMessageDelayed(0, 1500);
                // If onVipChanged already ran, this tap performs the switch; otherwise the switch
                // waits for that callback.
                new AlertDialog.Builder(getActivity())
                    .setMessage("支付成功")
                    .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            confirmed = true;
                            autoSwitch(true);
                        }
                    })
                    .show();
            }
        });
        // Products are fetched alongside the teaser request, so their rows may fill before or
        // after the teaser appears.
        getVipProductsAndAssign();
    }

    private void assignNoVip(JSONArray results, JSONArray infos) {
        layout_avatar_container.removeAllViews();
        // The avatar row is rebuilt from scratch, with one inflated image per parsed user.
        List<DiscoveredUser> discoveredUsers = DiscoveredUser.parseDatas(results);
        for (DiscoveredUser u : discoveredUsers) {
            View v = getActivity().getLayoutInflater().inflate(
                R.layout.more_layout_novip_avatar_item, null);
            ImageView imgAvatar = v.findViewById(R.id.img_avatar);
            String url = URLHelper.avatarURL(u.avatarURLString);
            // Avatars get all four corners rounded with radius 3 and margin 0.
            Glide.with(getActivity()).load(url)
                .apply(RequestOptions.bitmapTransform(
                    new RoundedCornersTransformation(3, 0,
                        RoundedCornersTransformation.CornerType.ALL)))
                .into(imgAvatar);
            layout_avatar_container.addView(v);
        }
        String firstInfo = "";
        String secondInfo = "";
        // Entries beyond the second are ignored. With infos ["a"], firstInfo is "a" and secondInfo is "", and
        // both views are still made visible.
        if (infos != null && infos.length() > 0) {
            for (int i = 0; i < infos.length(); i++) {
                String str = infos.optString(i);
                if (i == 0) firstInfo = str;
                if (i == 1) secondInfo = str;
            }
        }
        tv_info_1.setText(firstInfo);
        tv_info_1.setVisibility(View.VISIBLE);
        tv_info_2.setText(secondInfo);
        tv_info_2.setVisibility(View.VISIBLE);
    }

    private void getVipProductsAndAssign() {
        // This fetch does not check show_novip itself, because its only caller, initNoVIP, has
        // already checked it.
        PurchaseAPI.vipProducts(new ResultsCallback<PurchaseAPI.ProductItem>() {
            @Override public void onFailure(RequestError e) {
                // Both callbacks ignore results after destruction and move onto the main thread
                // before touching views.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(getActivity(), R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override public void onCompletion(final List<PurchaseAPI.ProductItem> datas) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        assignVips(datas);
                    }
                });
            }
        });
    }

    private void assignVips(List<PurchaseAPI.ProductItem> items) {
        layout_vip_container.removeAllViews();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            final PurchaseAPI.ProductItem it = items.get(i);
            View v = getActivity().getLayoutInflater().inflate(
                R.layout.more_layout_purchase_item, null);
            TextView tvName = v.findViewById(R.id.tv_name);
            TextView tvInfo = v.findViewById(R.id.tv_info);
            TextView tvPrice = v.findViewById(R.id.tv_price);
            View viewLine = v.findViewById(R.id.view_line);
            tvName.setText(it.name);
            tvInfo.setText(it.intro);
            String priceStr = CommonUtil.doubleRemove0(it.price);
            // Pads the price after the sign by its length: under 3 characters gets two spaces,
            // exactly 3 gets one, longer gets none. For example 98 gets two spaces and 1288 gets
            // none.
            tvPrice.setText(
                priceStr.length() < 3 ? ("￥  " + priceStr)
                    : priceStr.length() == 3 ? "￥ " + priceStr
                    : "￥" + priceStr);
            // Only the last row hides its divider.
            if (i == size - 1) viewLine.setVisibility(View.GONE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { payAction(view, it.sku); }
            });
            layout_vip_container.addView(v);
        }
    }

    private void payAction(View view, String productIdentifier) {
        cashier.show(view, productIdentifier, 1);
    }

    /**
     * Listens only for VIP changes; the flag passed in is logged but not used, since autoSwitch
     * checks isVIP itself.
     */
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {
        @Override
        public void onVipChanged(final boolean vip) {
            // Skips work after destruction and runs the flag update on the main thread, where the
            // dialog click also runs.
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    LogUtil.d(TAG, "onVipChanged: " + vip);
                    needUpdate = true;
                    autoSwitch(true);
                }
            });
        }
        @Override public void onSetAccessToken(String accessToken) {}
        @Override public void onSetPusherID(String pusher_id) {}
        @Override public void onSetAvatarUrl(String avatarUrl) {}
        @Override public void onSetNickname(String nickname) {}
        @Override public void onSetLongitude(double longitude) {}
        @Override public void onSetLatitude(double latitude) {}
        @Override public void onSetMobile(String mobile) {}
        @Override public void onSetEmail(String email) {}
        @Override public void onSetIntroduction(String introduction) {}
        @Override public void onSetLocationName(String locationName) {}
        @Override public void onSetDCoin(int dCoin) {}
    }
}
