/*
 * Shows the user's dcoin balance and a list of purchasable dcoin products, and starts a payment
 * when a product row is tapped. onCreate builds the views, registers a preferences listener that
 * keeps the balance label current, creates the Cashier that handles payments, and then requests
 * the product list. Network and preference callbacks move their view updates onto the UI thread,
 * and they do nothing once the activity is destroyed. onDestroy unregisters the same listener
 * instance that onCreate added.
 */
package com.miveto.momo.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.Cashier;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.PurchaseAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.utils.CommonUtil;

import java.util.List;

public class WalletActivity extends BaseActivity {

    /**
     * Balance label, filled from preferences in initComponent and rewritten by
     * PrefChangedListener.onSetDCoin whenever the stored count changes.
     */
    private TextView tv_dcoin;
    private LinearLayout layout_purchase_container;
    private Cashier cashier;
    /**
     * Kept in a field so onDestroy can remove the exact instance that onCreate registered.
     */
    private PrefChangedListener prefChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_wallet);

        initComponent();

        bindEvent();
        // Registered after initComponent, so tv_dcoin already exists when onSetDCoin posts a text
        // update.
        prefChangedListener = new PrefChangedListener();
        UserSharedPreferencesUtil.getInstance().addListener(prefChangedListener);

        // Must be created before product rows can be tapped, because payAction calls cashier.show.
        cashier = new Cashier(WalletActivity.this, new Cashier.ResultCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // On failure only the Cashier's message is toasted; there is no sync and no
                // dialog.
                if (!success) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Posts an empty message with a 1500 ms delay to a Handler bound to the current
                // thread's looper, then calls the user-info sync with no further action.
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        UserAPI.syncMyInfoAndDoFurtherAction(null);
                    }
                }.sendEmptyMessageDelayed(0, 1500);
                // The confirmation's only button has an empty handler, so tapping it just
                // dismisses the dialog.
                new AlertDialog.Builder(context)
                        .setMessage("支付成功")
                        .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            }
        });
        getPurchaseProductsAndAssign();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("账户");

        tv_dcoin = (TextView) findViewById(R.id.tv_dcoin);
        // Seeds the label from the stored count; later changes arrive through onSetDCoin.
        int dcoin = UserSharedPreferencesUtil.getInstance().getDcoinCount();
        tv_dcoin.setText(dcoin + "");

        layout_purchase_container = (LinearLayout) findViewById(R.id.layout_purchase_container);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    private void getPurchaseProductsAndAssign() {
        boolean canBuyDcoin = true;
        // A "show_novip" control of 0 hides purchasing, and a missing control also defaults to 0.
        // For example, a missing control hides layout_wrap and sends no product request; any
        // non-zero value loads products.
        if (AppConfig.getInstance().getControl("show_novip", 0) == 0) { // 屏蔽
            canBuyDcoin = false;
        }
        if (!canBuyDcoin) {
            findViewById(R.id.layout_wrap).setVisibility(View.GONE);
            return;
        }
        PurchaseAPI.dCoinProducts(new ResultsCallback<PurchaseAPI.ProductItem>() {
            @Override
            public void onFailure(RequestError error) {
                // Checked before posting, so a late response never touches views of a destroyed
                // activity.
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<PurchaseAPI.ProductItem> data) {
                if (activityDestroyed()) return;

                // assignPurchases inflates and adds views, so it has to run on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        assignPurchases(data);
                    }
                });
            }
        });
    }

    private void assignPurchases(List<PurchaseAPI.ProductItem> items) {
        // Clears old rows so that a repeated load replaces the list instead of appending to it.
        layout_purchase_container.removeAllViews();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            final PurchaseAPI.ProductItem item = items.get(i);
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.more_layout_purchase_item, null);
            TextView tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            TextView tv_info = (TextView) itemView.findViewById(R.id.tv_info);
            TextView tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            View view_line = itemView.findViewById(R.id.view_line);
            tv_name.setText(item.name);
            tv_info.setText(item.intro);

            String priceText = CommonUtil.doubleRemove0(item.price);
            // Pads according to the length of the formatted price: under 3 characters gets two
            // spaces, exactly 3 gets one, longer gets none. For example, "6" becomes "￥  6", "128"
            // becomes "￥ 128" and "12.5" becomes "￥12.5".
            if (priceText.length() < 3) {
                priceText = "￥  " + priceText;
            } else if (priceText.length() == 3) {
                priceText = "￥ " + priceText;
            } else {
                priceText = "￥" + priceText;
            }
            tv_price.setText(priceText);

            // Hides the divider under the last row; a single-item list therefore shows no divider.
            if (i == count - 1) {
                view_line.setVisibility(View.GONE);
            }

            // The listener captures this row's final item, so each row pays for its own sku.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    payAction(view, item.sku);
                }
            });

            layout_purchase_container.addView(itemView);
        }
    }

    private void payAction(View view, String productId) {
        // Always requests a quantity of 1 for the chosen product.
        cashier.show(view, productId, 1);
    }


    /**
     * Only onSetDCoin reacts; every other preference callback is left empty.
     */
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {
        @Override
        public void onSetAccessToken(String token) {

        }

        @Override
        public void onSetPusherID(String pusherID) {

        }

        @Override
        public void onSetAvatarUrl(String avatrorURL) {

        }

        @Override
        public void onSetNickname(String nickname) {

        }

        @Override
        public void onSetMobile(String mobile) {

        }

        @Override
        public void onSetEmail(String email) {

        }

        @Override
        public void onSetIntroduction(String introduction) {

        }

        @Override
        public void onVipChanged(boolean isVip) {

        }

        @Override
        public void onSetDCoin(final int count) {
            // Skips the update once the activity is destroyed, because the shared preferences
            // utility may still call back before removeListener runs.
            if (activityDestroyed()) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_dcoin.setText(count + "");
                }
            });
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
    }

}
