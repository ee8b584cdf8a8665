/*
 * Shows the signed-in user's avatar and VIP status from UserSharedPreferencesUtil, and lists VIP
 * products fetched through PurchaseAPI when the show_novip control is non-zero. Tapping a product
 * hands its sku to a Cashier. A successful payment schedules a resync of the user's info and shows
 * a confirmation dialog. The status header is redrawn only after two things have both happened, in
 * either order: the preferences listener reports a VIP change, and the user dismisses that dialog.
 * The needUpdate and confirmed flags track these two events.
 */
package com.miveto.momo.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.Cashier;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.PurchaseAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VipCenterActivity extends BaseActivity {

    private ImageView img_avatar;
    private TextView tv_vip;
    private TextView tv_vip_icon;
    private TextView tv_vip_expired_at;
    private LinearLayout layout_vip_container;
    private Cashier cashier;

    private PrefChangedListener prefChangedListener;
    /**
     * Set when the preferences listener reports a VIP change, and cleared once autoSwitch redraws
     * the header.
     */
    private boolean needUpdate = false;
    /**
     * Set when the user taps the button in the payment success dialog; nothing in this class
     * clears it again, so later VIP changes redraw at once.
     */
    private boolean confirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_vip_center);

        initComponent();
        bindEvent();

        // Registered here and removed in onDestroy, so the shared preferences singleton stops
        // calling back once the activity is finished.
        prefChangedListener = new PrefChangedListener();
        UserSharedPreferencesUtil.getInstance().addListener(prefChangedListener);

        cashier = new Cashier(this, new Cashier.ResultCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // On failure only the Cashier's message is shown; there is no resync and no
                // dialog, so the header stays as it was.
                if (!success) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The user info resync is posted 1500 ms later rather than run now; the
                // no-argument Handler delivers it on the thread whose looper it was created with.
                new Handler() {
                    @Override public void handleMessage(Message msg) {
                        UserAPI.syncMyInfoAndDoFurtherAction(null);
                    }
                }.sendEmptyMessageDelayed(0, 1500);
                // Tapping the button marks the payment as confirmed and tries the redraw; if the
                // VIP change has not been reported yet, autoSwitch returns and the later
                // onVipChanged does the redraw instead.
                new AlertDialog.Builder(context)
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
        getVipProductsAndAssign();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("会员中心");
        img_avatar = (ImageView) findViewById(R.id.img_avatar);
        tv_vip = (TextView) findViewById(R.id.tv_vip);
        tv_vip_icon = (TextView) findViewById(R.id.tv_vip_icon);
        tv_vip_expired_at = (TextView) findViewById(R.id.tv_vip_expired_at);
        layout_vip_container = (LinearLayout) findViewById(R.id.layout_vip_container);
        // Fills the header from the values already stored, before any purchase or resync.
        assign();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (prefChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(prefChangedListener);
        }
    }

    /**
     * Redraws only when a change is pending; with check true it also waits for confirmation.
     * Example: if onVipChanged comes first, needUpdate is true and confirmed false, so it returns;
     * the dialog tap then sets confirmed and assign runs, after which needUpdate is false again.
     */
    private void autoSwitch(boolean check) {
        if (!needUpdate) return;
        if (check && !confirmed) return;
        assign();
        needUpdate = false;
    }

    private void assign() {
        UserSharedPreferencesUtil sp = UserSharedPreferencesUtil.getInstance();
        String avatarURL = URLHelper.avatarURL(sp.getAvatarUrl());
        Glide.with(context).load(avatarURL)
            .apply(new RequestOptions().circleCrop())
            .into(img_avatar);
        int vip = sp.getVip();
        long expiredAt = sp.getVipExpiredAt();
        // Both the level and the expiry must be positive to count as VIP; a zero expiry gets the
        // non-member text even when vip is set.
        if (vip > 0 && expiredAt > 0) {
            tv_vip.setText("你已经是VIP会员");
            // The icon stays in the layout in both branches; for non-members it is only dimmed to
            // 10% opacity.
            tv_vip_icon.setAlpha(1f);
            // The stored expiry is in seconds, so it is multiplied by 1000 to give Date
            // milliseconds; for example 86400 becomes 86,400,000 ms.
            String expriedStr = new SimpleDateFormat("yyyy年MM月dd日")
                .format(new Date(expiredAt * 1000));
            tv_vip_expired_at.setText("到期时间为 " + expriedStr);
        } else {
            tv_vip.setText("开通会员尊享全部特权");
            tv_vip_icon.setAlpha(0.1f);
            tv_vip_expired_at.setText("点亮会员标识");
        }
    }

    private void getVipProductsAndAssign() {
        // When the control is missing or 0, the whole product area is hidden and no products are
        // requested, so no purchase rows ever appear.
        if (AppConfig.getInstance().getControl("show_novip", 0) == 0) {
            findViewById(R.id.layout_wrap).setVisibility(View.GONE);
            return;
        }
        PurchaseAPI.vipProducts(new ResultsCallback<PurchaseAPI.ProductItem>() {
            @Override public void onFailure(RequestError e) {
                // Both callbacks drop the result once the activity is destroyed, then move view
                // work onto the main thread with runOnUiThread.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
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
        // Earlier rows are cleared first, so a repeated fetch replaces the list instead of
        // appending to it.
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
            // Pads shorter price strings after the currency sign: two spaces below 3 characters,
            // one at exactly 3, none above. For example 6 gets two spaces, 128 gets one, and 12.5
            // gets none.
            tvPrice.setText(
                priceStr.length() < 3 ? ("￥  " + priceStr)
                    : priceStr.length() == 3 ? "￥ " + priceStr
                    : "￥" + priceStr);
            // The last row hides its divider line.
            if (i == size - 1) viewLine.setVisibility(View.GONE);
            v.setOnClickListener(new View.OnClickListener() {
                // Each row captures its own item, so a tap passes that product's sku.
                @Override public void onClick(View view) { payAction(view, it.sku); }
            });
            layout_vip_container.addView(v);
        }
    }

    private void payAction(View view, String productIdentifier) {
        cashier.show(view, productIdentifier, 1);
    }

    /**
     * Reacts only to VIP changes; the other preference callbacks are empty. The reported value is
     * ignored, since assign rereads everything from the preferences.
     */
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {
        @Override
        public void onVipChanged(boolean vip) {
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Runs on the main thread, so needUpdate and confirmed are only touched there,
                    // as in the dialog click.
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
