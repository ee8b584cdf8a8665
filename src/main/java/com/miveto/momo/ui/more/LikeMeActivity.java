/*
 * Shows the users who liked the current account. VIP users get a pull-to-refresh list that loads
 * page by page using an offset. Logged-in non-VIP users, when the show_novip control is on,
 * instead see a panel with liker avatars, two info lines and VIP products to buy. onCreate builds
 * both views, wires the events, starts the first list load and clears the new-likers count. The
 * panel replaces the list when the preview request returns users; a VIP change reported by the
 * preferences listener, together with a confirmed payment dialog, swaps back to the list and
 * reloads it. Network callbacks check activityDestroyed() before posting their work to the UI
 * thread.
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

/**
 * 谁喜欢我
 */
public class LikeMeActivity extends BaseActivity {
    private ListView contentView;
    private UserAdapter userAdapter;
    private SwipeRefreshLayout refreshView;
    private View loadingFooterView;
    /**
     * Paging cursor passed to likeMeUsers, where an empty string starts from the first page. It is
     * replaced by the server's newOffset after each success and put back to its earlier value on
     * failure.
     */
    private String offset = "";
    /**
     * Stops list requests from overlapping. It is set before the call and cleared in both
     * callbacks on the UI thread, so scroll and refresh triggers that arrive in between are
     * dropped.
     */
    private boolean isFetching = false;

    // 负责空布局
    private View layoutEmpty;   // 空布局
    private TextView tvEmpty;   // 空布局显示的文字
    /**
     * Panel for non-VIP users; whenever it is shown the refresh layout is hidden, and the reverse.
     */
    private View layout_novip;  // 非VIP
    private LinearLayout layout_avatar_container;
    private LinearLayout layout_vip_container;
    private TextView tv_info_1, tv_info_2;
    private TextView tv_vip_title;
    // VIP 状态变化后自动切换
    private PrefChangedListener prefChangedListener;
    /**
     * Set only by the VIP listener. autoSwitch acts on it once and then clears it.
     */
    private boolean needUpdate = false;      // 如果进行支付了 或 外部修改为vip了
    private Cashier cashier;
    /**
     * Set when the payment-success dialog button is tapped and never reset, so once it is true
     * autoSwitch(true) no longer waits.
     */
    private boolean confirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_match);

        // initComponent must run first because bindEvent and initWallList use the views it looks
        // up. Through initNoVIP it may also start the non-VIP requests before the first list load.
        initComponent();
        bindEvent();
        initWallList();
        // Runs on every open, whether or not the user is VIP or logged in.
        markRead();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("谁喜欢我");

        refreshView = findViewById(R.id.refresh_view);
        contentView = findViewById(R.id.content_view);
        // The footer is inflated with no parent and added as not selectable. It stays invisible
        // except while a load-more request is running.
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        loadingFooterView.setVisibility(View.INVISIBLE);
        contentView.addFooterView(loadingFooterView, null, false);

        layoutEmpty = findViewById(R.id.layout_empty);
        tvEmpty = layoutEmpty.findViewById(R.id.tv_empty);
        String text = "喜欢你的人会出现在这里";
        // The hint is chosen once at creation, so logging in later does not change the text.
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
            text += " ,登录后可以查看";
        }
        tvEmpty.setText(text);
        // The ListView shows layoutEmpty whenever the adapter has no rows: before the first load
        // finishes, and always for non-VIP users, whose list never loads.
        contentView.setEmptyView(layoutEmpty);
        // 初始化vip和novip的视图
        initNoVIP();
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
                // Pull-to-refresh restarts from the first page.
                loadDatas(false);
            }
        });

        // 列表滑动到底部时执行的方法
        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollStatus) {
                // Fires on each scroll-state change (touch, fling, idle) while the last row, which
                // is the loading footer, is visible. One gesture can therefore call
                // loadDatas(true) several times; the VIP check and isFetching in loadDatas filter
                // those calls.
                if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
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
                // The footer row's data object was added as null, so a tap on it yields null and
                // is skipped below.
                DiscoveredUser discoveredUser = (DiscoveredUser) parent.getItemAtPosition(position);
                if (discoveredUser != null) {
                    startActivity(ProfileActivity.createIntent(context, discoveredUser.userID));
                }
            }
        });
    }

    private void initWallList() {
        // The adapter starts empty and is filled by loadDatas.
        userAdapter = new UserAdapter(getActivity(), new ArrayList<DiscoveredUser>());
        contentView.setAdapter(userAdapter);
        loadDatas(false);
    }

    /**
     * false restarts from an empty offset and shows the refresh spinner; true continues from the
     * stored offset and shows the footer spinner. For non-VIP users no request is made and only
     * the spinner is turned off, since pull-to-refresh may have started it.
     */
    private void loadDatas(boolean isLoadMore) {
        if (!isVIP()) {
            // 非vip时会调用一次. 关闭刷新即可.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(false);
                }
            });
            return;
        }
        if (isFetching) return;
        isFetching = true;
        // Kept so that a failure can restore the cursor. A failed refresh therefore leaves offset
        // at its old value X instead of the empty string set just below.
        final String previousOffset = offset;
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

        // Sends "" for a refresh, or the stored cursor when loading more.
        UserLikesAPI.likeMeUsers(offset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError e) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset on the UI thread, the same thread where loadDatas reads
                        // isFetching.
                        isFetching = false;
                        offset = previousOffset;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The Handler is created inside the UI-thread runnable, so it binds to the
                        // main looper and the delayed spinner stop runs on the UI thread.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }     // 延时0.6s左右关闭刷新
                        }.sendEmptyMessageDelayed(0, 600);

                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> results, final String newOffset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The spinner is stopped now and again 500 ms later, both on the main
                        // looper.
                        refreshView.setRefreshing(false);
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        // The new cursor is stored on both paths, so after a refresh, paging
                        // continues from the first page's cursor.
                        offset = newOffset;
                        if (isLoadMore) {
                            userAdapter.addAll(results);
                        } else {
                            // replace takes an ArrayList, so the results are cast to one. A
                            // refresh swaps in all rows, invalidates the list and scrolls back to
                            // the top.
                            userAdapter.replace((ArrayList<DiscoveredUser>) results);
                            userAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }
        });
    }

    private void markRead() {
        // Zeroes the stored new_likers count, then broadcasts the trends-updated action through
        // the application context so that registered receivers learn the count changed.
        UserSharedPreferencesUtil.getInstance().setInt("new_likers", 0);
        Intent intent = new Intent("android.intent.action.BROADCAST_TRENDS_UPDATED");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_TRENDS_UPDATED");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A listener exists only if initNoVIP registered one, which needs a logged-in non-VIP user
        // with show_novip on.
        if (prefChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(prefChangedListener);
        }
    }

    // ---------------------VIP------------------

    private boolean isVIP() {
        // Reads the stored flag on every call, so it reflects any change made since the screen
        // opened.
        return UserSharedPreferencesUtil.getInstance().isVIP();
    }

    private void autoSwitch(boolean abandonPaymentConfirmed) {
        // Applies a pending VIP change once. If the user is now VIP, the panel is hidden and the
        // list is shown and reloaded; otherwise the views stay as they are. needUpdate is cleared
        // either way, so later calls do nothing until the listener sets it again.
        if (!needUpdate) return;
        // After a purchase the listener may fire before the dialog is tapped: needUpdate is true
        // but confirmed is false, so this returns; the tap sets confirmed and calls again, and the
        // switch happens. If the dialog is tapped first, needUpdate is still false here, and the
        // later listener call switches.
        if (abandonPaymentConfirmed && !confirmed) return;  // 需等待支付成功提示被确认
        if (isVIP()) {
            refreshView.setVisibility(View.VISIBLE);
            layout_novip.setVisibility(View.GONE);
            loadDatas(false);
        }
        needUpdate = false;
    }

    // vip, novip 新添加的
    private void initNoVIP() {
        // Looks up the panel views and sets its title. Only for a logged-in non-VIP user with
        // show_novip not 0 does it register the VIP listener, request the liker preview, create
        // the Cashier and load the VIP products; otherwise the panel is left untouched.
        layout_novip = findViewById(R.id.layout_novip);
        layout_avatar_container = layout_novip.findViewById(R.id.layout_avatar_container);
        tv_info_1 = layout_novip.findViewById(R.id.tv_info_1);
        tv_info_2 = layout_novip.findViewById(R.id.tv_info_2);
        tv_vip_title = layout_novip.findViewById(R.id.tv_vip_title);
        layout_vip_container = layout_novip.findViewById(R.id.layout_vip_container);

        String vip_title = "限时优惠, 开通会员查看谁喜欢我";
        tv_vip_title.setText(vip_title);
        if (!isVIP()) {
            if (!UserSharedPreferencesUtil.getInstance().isLogined()) return; // 未登陆不显示开通会员
            // 0, which is also the fallback passed here, turns the whole panel off.
            if (AppConfig.getInstance().getControl("show_novip", 0) == 0) return;

            // 添加VIP 更新监听
            prefChangedListener = new PrefChangedListener();
            UserSharedPreferencesUtil.getInstance().addListener(prefChangedListener);

            // 请求novip 的数据进行显示
            UserLikesAPI.likersNoVip(new ApiRequest.RequestCallback() {
                @Override
                public void onSuccess(final JSONObject data) {
                    if (activityDestroyed()) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray results = data.optJSONArray("results");
                            JSONArray infos = data.optJSONArray("infos");
                            // With no preview users the list stays visible, so a non-VIP user sees
                            // the empty view.
                            if (null == results || 0 == results.length()) return;
                            //显示novip,隐藏list
                            refreshView.setVisibility(View.GONE);
                            layout_novip.setVisibility(View.VISIBLE);
                            assignNoVip(results, infos);
                        }
                    });
                }

                @Override
                public void onFailure(RequestError e) {
                }
            });

            // 显示购买界面.
            cashier = new Cashier(LikeMeActivity.this, new Cashier.ResultCallback() {
                @Override
                public void onResult(boolean success, String message) {
                    if (!success) {
                        // On failure the Cashier's message is shown and the screen does not
                        // change.
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } else {
                        // 支付成功的话, 同步一下用户信息
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                UserAPI.syncMyInfoAndDoFurtherAction(null);
                            }
                        }.sendEmptyMessageDelayed(0, 1500);

                        // 提示框
                        new AlertDialog.Builder(context)
                                .setMessage("支付成功")
                                .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Set before autoSwitch so that its confirmation check
                                        // passes.
                                        confirmed = true;
                                        autoSwitch(true);
                                    }
                                }).show();
                    }
                }
            });
            // 设置购物
            getVipProductsAndAssign();
        }
    }

    private void assignNoVip(JSONArray results, JSONArray infos) {
        // Removes earlier avatars first, so a repeated response does not stack rows.
        layout_avatar_container.removeAllViews();
        List<DiscoveredUser> users = DiscoveredUser.parseDatas(results);
        for (int i = 0; i < users.size(); i++) {
            DiscoveredUser user = users.get(i);
            // 布局填充
            View view = getActivity().getLayoutInflater().inflate(R.layout.more_layout_novip_avatar_item, null);
            ImageView img_avatar = view.findViewById(R.id.img_avatar);
            String avatarUrl = URLHelper.avatarURL(user.avatarURLString);

            // 需要变成圆角
            Glide.with(getActivity()).load(avatarUrl).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(3, 0, RoundedCornersTransformation.CornerType.ALL))).into(img_avatar);

            layout_avatar_container.addView(view);
        }

        String info_text_1 = "";
        String info_text_2 = "";
        // Only the first two entries fill the two lines; extra entries are ignored and missing
        // ones leave a line empty. For example, infos of length 1 sets the first line and leaves
        // the second as "".
        if (null != infos && infos.length() > 0) {
            for (int i = 0; i < infos.length(); i++) {
                String text = infos.optString(i);
                if (i == 0) {
                    info_text_1 = text;
                }
                if (i == 1) {
                    info_text_2 = text;
                }
            }
        }
        tv_info_1.setText(info_text_1);
        // Both lines are made visible even when their text is empty.
        tv_info_1.setVisibility(View.VISIBLE);
        tv_info_2.setText(info_text_2);
        tv_info_2.setVisibility(View.VISIBLE);
    }

    private void getVipProductsAndAssign() {
        // On failure only a toast is shown, and the product container keeps whatever it had.
        PurchaseAPI.vipProducts(new ResultsCallback<PurchaseAPI.ProductItem>() {
            @Override
            public void onFailure(RequestError e) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<PurchaseAPI.ProductItem> datas) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        assignVips(datas);
                    }
                });
            }
        });
    }

    private void assignVips(List<PurchaseAPI.ProductItem> productItems) {
        // Rebuilds one row per product, in list order; an empty list leaves the container empty.
        layout_vip_container.removeAllViews();

        final int len = productItems.size();
        for (int i = 0; i < len; i++) {
            final PurchaseAPI.ProductItem purchaseProduct = productItems.get(i);
            // 布局文件赋值
            View view = getActivity().getLayoutInflater().inflate(R.layout.more_layout_purchase_item, null);
            TextView tv_name = view.findViewById(R.id.tv_name);
            TextView tv_info = view.findViewById(R.id.tv_info);
            TextView tv_price = view.findViewById(R.id.tv_price);
            View view_line = view.findViewById(R.id.view_line);

            tv_name.setText(purchaseProduct.name);
            tv_info.setText(purchaseProduct.intro);
            // Pads after the currency sign by the length of the formatted price so that short
            // prices line up: "6" and "30" get two spaces, "168" or "9.9" gets one, and "1000"
            // gets none.
            String price_text = CommonUtil.doubleRemove0(purchaseProduct.price);
            if (price_text.length() < 3) {
                price_text = "￥  " + price_text;
            } else if (price_text.length() == 3) {
                price_text = "￥ " + price_text;
            } else {
                price_text = "￥" + price_text;
            }

            tv_price.setText(price_text);
            // The last row hides its divider.
            if (i == len - 1) {
                view_line.setVisibility(View.GONE);
            }

            // 给布局文件设置事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    payAction(view, purchaseProduct.sku);
                }
            });
            layout_vip_container.addView(view);
        }
    }

    private void payAction(View view, String sku) {
        // Passes the tapped row and the product sku to the Cashier created in initNoVIP; the
        // outcome arrives in that Cashier's ResultCallback.
        cashier.show(view, sku, 1); // 支付
    }

    // 监听类, 负责vip和novip的状态转换
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {

        /**
         * Of all the preference callbacks, only onVipChanged does anything.
         */
        @Override
        public void onSetEmail(String email) {

        }

        @Override
        public void onSetAccessToken(String accessToken) {

        }

        @Override
        public void onSetMobile(String mobile) {

        }

        @Override
        public void onSetNickname(String nickname) {

        }

        @Override
        public void onSetAvatarUrl(String avatarUrl) {

        }

        @Override
        public void onSetDCoin(int dcoin) {

        }

        @Override
        public void onVipChanged(boolean isVIP) {// VIP
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override

                public void run() {
                    // Marks a switch as pending and tries it at once. It goes through only if the
                    // payment dialog has already been confirmed.
                    needUpdate = true;
                    autoSwitch(true);
                }
            });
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

        @Override
        public void onSetLocationName(String locationName) {

        }

        @Override
        public void onSetIntroduction(String introduction) {

        }
    }
}
