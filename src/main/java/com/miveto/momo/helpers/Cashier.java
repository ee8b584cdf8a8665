/*
 * Lets the user pick Alipay or WeChat from a full-screen popup, fetches an order for the chosen
 * SKU and quantity from PayAPI, and passes it to that channel's SDK. show stores sku and quantity
 * and builds a fresh popup. Tapping a channel starts orderAction and closes the popup at once,
 * while a blocking dialog covers the order request. The server reply is handled on the UI thread
 * and routed to alipay or wechatPay. The Alipay outcome comes back through mHandler, and failures
 * are reported through callback.onResult with false.
 */
package com.miveto.momo.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.alipay.sdk.app.PayTask;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.alipay.PayResult;
import com.miveto.momo.helpers.serviceapis.PayAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a full-screen payment chooser popup and runs the Alipay or WeChat flow. It requests an
 * order from the server, hands it to PayTask or WeChat's SDK, and reports the outcome through
 * ResultCallback. Build it with either an activity or a fragment; the other host stays null.
 */
public class Cashier {

    private static final String TAG = Cashier.class.getSimpleName();

    /**
     * Either constructor assigns only one of these two. getActivity and activityDestroyed check
     * _fragment first.
     */
    private BaseActivity _activity;
    private BaseFragment _fragment;

    private PopupWindow popupWindow;
    /**
     * Root of the inflated popup_cashier layout. It fills the whole popup, and a tap that reaches
     * it closes the popup.
     */
    private View rootVew;
    private View layout_alipay, layout_wechat, layout_cancel;

    private LoadingProgress loadingProgress;

    private ResultCallback callback;

    private String sku;
    private int quantity;

    /**
     * tradeNO keeps the trade_no of the last order reply. It is set only after both trade_no and
     * the pay order are found non-empty.
     */
    private String tradeNO, payTradeNO;
    /**
     * Stays 0 until a channel runs; alipay sets it to 1 and wechatPay sets it to 2.
     */
    private int payType = 0;
    /**
     * The what code of the message that the Alipay thread posts to mHandler; handleMessage acts on
     * no other code.
     */
    private static final int SDK_ALIPAY_FLAG = 1;

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that constructs
     * the Cashier. The Alipay result posted from the pay thread is therefore handled, and callback
     * invoked, on that thread.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_ALIPAY_FLAG: {
                    // msg.obj is the Map returned by PayTask.payV2; PayResult wraps it so its
                    // result and resultStatus fields can be read.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    LogUtil.d(TAG, "payInfo: " + resultInfo);

                    // Only resultStatus "9000" counts as success. Every other status, including a
                    // null one, reports failure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (callback != null) {
                            callback.onResult(true, "支付成功");
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false, "支付失败");
                        }
                    }
                    break;
                }
            }
        }
    };

    public Cashier(BaseActivity activity, ResultCallback callback) {
        _activity = activity;
        this.callback = callback;
    }

    public Cashier(BaseFragment fragment, ResultCallback callback) {
        _fragment = fragment;
        this.callback = callback;
    }

    /**
     * When built with a fragment, the activity is read from the fragment on every call rather than
     * stored.
     */
    private Activity getActivity() {
        if (_fragment != null) {
            return _fragment.getActivity();
        }
        return _activity;
    }

    /**
     * Returns true when neither host is set, so the order callbacks stop early in that case.
     * Otherwise the host's own activityDestroyed decides.
     */
    private boolean activityDestroyed() {
        if (_fragment != null) {
            return _fragment.activityDestroyed();
        } else if (_activity != null) {
            return _activity.activityDestroyed();
        }
        return true;
    }

    /**
     * Builds a new popup on every call. It is full screen and not focusable, takes no outside
     * touches, and has a transparent background drawable.
     */
    private void createView(Context mContext) {
        rootVew = LayoutInflater.from(mContext).inflate(R.layout.popup_cashier, null);
        popupWindow = new PopupWindow(rootVew, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams
                        .MATCH_PARENT);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color
                .transparent));
        popupWindow.setOutsideTouchable(false);
        initLayout(mContext);
    }

    private void initLayout(Context mContext) {
        layout_alipay = rootVew.findViewById(R.id.layout_alipay);
        layout_wechat = rootVew.findViewById(R.id.layout_wechat);
        layout_cancel = rootVew.findViewById(R.id.layout_cancel);
        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        rootVew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The popup closes right after the order request starts. The loading dialog shown by
        // orderAction stays up on its own until the reply arrives.
        layout_alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderAction(false);
                close();
            }
        });
        layout_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderAction(true);
                close();
            }
        });
    }

    /**
     * sku and quantity are kept for the order request made when Alipay or WeChat is tapped.
     */
    public void show(View parent, String sku, int quantity) {
        // Stored before the popup is built because orderAction reads these fields later, when a
        // channel is tapped.
        this.sku = sku;
        this.quantity = quantity;

        // createView assigns a new, unshown PopupWindow, so the check below passes and the popup
        // is placed at the origin of the parent's window.
        createView(getActivity());
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Dismisses and drops the popup only when it is showing. A popup that was built but never
     * shown is kept.
     */
    public void close() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Requests the order for the channel from the server, then hands it to that channel's SDK.
     */
    private void orderAction(final boolean wechat) {
        // The dialog cannot be cancelled by touch or by back, so the user has to wait for the
        // order reply. It is dismissed inside each reply's UI-thread runnable.
        loadingProgress = new LoadingProgress(getActivity(), "生成订单中,请不要离开");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.setCancelable(false);
        loadingProgress.show();
        ApiRequest.RequestCallback orderCallback =
                new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        // If the host is gone, the reply is dropped: the dialog is not dismissed
                        // and no callback is made.
                        if (activityDestroyed()) return;
                        // Dialog and callback work is moved onto the UI thread with runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgress.dismiss();
                                if (callback != null) {
                                    callback.onResult(false, "网络请求异常");
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final JSONObject data) {
                        if (activityDestroyed()) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgress.dismiss();
                                // Alipay's order is one text, WeChat's the prepared order's fields.
                                String payOrder = data.optString(wechat ? "prepayid" : "pay_order");
                                String tradeNo = data.optString("trade_no");
                                // Both the order and trade_no must be non-empty. optString gives
                                // "" for a missing key, which fails here.
                                if (TextUtils.isEmpty(payOrder) || TextUtils.isEmpty(tradeNo)) {
                                    if (callback != null) {
                                        callback.onResult(false, "数据异常");
                                    }
                                    return;
                                }
                                // Stored only after the check above passes. For example, a reply
                                // with pay_order set but trade_no missing returns early and leaves
                                // tradeNO unchanged.
                                tradeNO = tradeNo;
                                if (wechat) {
                                    // WeChat gets the whole reply because PayReq is filled from
                                    // several of its fields. Alipay takes only the pay_order text.
                                    wechatPay(data);
                                } else {
                                    alipay(payOrder);
                                }
                            }
                        });
                    }
                };
        // The endpoint depends on the channel. Both calls share orderCallback, which reads
        // prepayid or pay_order by the same wechat flag.
        if (wechat) {
            PayAPI.wechatPay(sku, quantity, orderCallback);
        } else {
            PayAPI.alipay(sku, quantity, orderCallback);
        }
    }

    private void alipay(final String payOrderInfo) {
        payType = 1;
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread, and true asks the
        // SDK to show its own loading view. The result map is posted to mHandler rather than
        // handled on this thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
                Map<String, String> result = alipay.payV2(payOrderInfo, true);
                LogUtil.d(TAG, "msp: " + result.toString());

                Message msg = new Message();
                msg.what = SDK_ALIPAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Hands the prepared order to WeChat. When WeChat does not take it (not installed), the
     * payment has failed.
     */
    private void wechatPay(JSONObject order) {
        payType = 2;
        String appId = order.optString("appid");
        // The WeChat API object is created and registered with the appid from the order reply.
        // PayReq is then filled from the same reply, and any missing key becomes an empty string
        // through optString.
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), appId);
        api.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = order.optString("partnerid");
        req.prepayId = order.optString("prepayid");
        req.packageValue = order.optString("package");
        req.nonceStr = order.optString("noncestr");
        req.timeStamp = order.optString("timestamp");
        req.sign = order.optString("sign");
        // A true return only means WeChat accepted the request. No callback is made here on that
        // path.
        if (!api.sendReq(req)) {
            if (callback != null) {
                callback.onResult(false, "支付失败");
            }
        }
    }

    /**
     * status is true only for an Alipay result of "9000". message is the text to show the user.
     */
    public interface ResultCallback {
        public void onResult(boolean status, String message);
    }
}
