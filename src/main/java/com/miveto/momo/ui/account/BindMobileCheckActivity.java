/*
 * Runs the screen where the user enters an SMS code to bind a mobile number to the account.
 * onCreate reads the number and area code from the intent built by createIntent and starts a
 * 60-second countdown at once. The next button stays disabled until the trimmed code is 4 to 8
 * characters long. Submitting sends the number, area code and code to AccountAPI.bindMobile and
 * reports the outcome in a dialog or a toast. A resend is allowed only once the countdown has run
 * down: it registers an SMSSDK event handler, asks the SDK for a new code, and restarts the
 * countdown when the send succeeds.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.miveto.momo.R;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BindMobileCheckActivity extends BaseActivity {

    /**
     * createIntent and onCreate share these extra keys; if they differ, the number and area code
     * arrive as null.
     */
    private final static String KEY_MOBILE = "key_mobile";
    private final static String KEY_AREA_CODE = "key_area_code";

    private String mobile, areaCode;
    private EditText edtVerifCode;
    private Button btnNext;
    private TextView tvResentCode;
    /**
     * Seconds left before a resend is allowed. startCutDown sets it to 60, each timer tick lowers
     * it by one on the UI thread, and resendAction checks it.
     */
    private int scends = 60;
    /**
     * Only one countdown runs at a time: startCutDown cancels the old timer before replacing it,
     * and onDestroy cancels the current one.
     */
    private Timer timer;
    /**
     * Each submit or resend replaces this, so the callbacks dismiss whichever dialog was shown
     * last.
     */
    private LoadingProgress loadingProgress;

    public static Intent createIntent(Context context, String mobile, String areaCode) {
        Intent intent = new Intent(context, BindMobileCheckActivity.class);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_other_bind_mobile_check);

        Intent intent = getIntent();
        mobile = intent.getStringExtra(KEY_MOBILE);
        areaCode = intent.getStringExtra(KEY_AREA_CODE);

        initComponent();
        bindEvent();
        // The countdown starts as soon as the screen opens, so the resend link does nothing for
        // the first minute.
        startCutDown();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvResentCode = (TextView) findViewById(R.id.tv_resent_code);
        // Runs once while the field is empty, so the next button starts disabled and half
        // transparent.
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edtVerifCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, keeping the button state in step with the trimmed code
                // length.
                checkEnable();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAction();
            }
        });
        tvResentCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendAction();
            }
        });

    }

    /**
     * Null until the first resend; initMob sets it and onDestroy unregisters it.
     */
    EventHandler eh;

    /**
     * Initializes the SDK again and builds a fresh handler on every resend. A completed code
     * request goes to afterSendCode(true), and any non-complete result, whatever the event, goes
     * to afterSendCode(false). A completed code submission or country list is only logged.
     */
    private void initMob() {
        // 初始化短信SDK
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);

        // 创建EventHandler对象
        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                String str = data != null ? data.toString() : "";
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + str);
                if (result == SMSSDK.RESULT_COMPLETE) {
                    //回调完成
                    switch (event) {
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE://提交验证码成功
                            LogUtil.d(TAG, "提交验证成功");
                            break;
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE://获取验证码成功
                            LogUtil.d(TAG, "获取验证码成功");
                            afterSendCode(true);// 发送成功, 计时
                            break;
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES://返回支持发送验证码的国家列表
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                            break;
                    }
                } else {
                    //回调失败
                    afterSendCode(false);// 发送失败, 提醒
                }
            }
        };
        // Every registered handler is cleared before the new one is added, so handlers from
        // earlier resends do not also react to the same event.
        SMSSDK.unregisterAllEventHandler();
        SMSSDK.registerEventHandler(eh); //注册短信回调
    }

    protected void onResume() {
        super.onResume();
        // eh stays null until the first resend. Before that, nothing is registered or unregistered
        // here. Once set, it stays registered until destroy, so SDK events that arrive while this
        // screen is paused still reach it; unregistering first avoids a second registration.
        if (eh != null) {
            SMSSDK.unregisterEventHandler(eh);
            SMSSDK.registerEventHandler(eh); //注册短信回调
        }
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (eh != null) {
            SMSSDK.unregisterEventHandler(eh);
        }
        super.onDestroy();
    }

    /**
     * Sends the trimmed code with the number and area code from the intent. The button stays
     * locked until the server answers.
     */
    private void submitAction() {
        String verifCode = edtVerifCode.getText().toString().trim();

        // 等远程校验, 点了就不能再点了
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);

        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        AccountAPI.bindMobile(mobile, areaCode, verifCode, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject responseMap) {
                // Profile sync is requested before the destroyed check, so it runs even if the
                // screen is already gone.
                UserAPI.syncMyInfoAndDoFurtherAction(null);
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        loadingProgress.dismiss();
                        new AlertDialog.Builder(context).setMessage("绑定成功").setCancelable(false).setPositiveButton("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog cannot be cancelled, so this tap is the only way out.
                                // It broadcasts BindMobileActivity.BROADCAST_CLOSE so a receiver
                                // listening for it can close too.
                                Intent intent = new Intent(BindMobileActivity.BROADCAST_CLOSE);
                                sendBroadcast(intent);
                                finish();
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onFailure(final RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Enables the button again without rechecking the code length, so the user
                        // can resubmit at once.
                        btnNext.setAlpha(1.0f);
                        btnNext.setEnabled(true);
                        loadingProgress.dismiss();

                        String toastMessage = null;
                        // Maps server error codes to messages. For example, 1001040 shows the
                        // wrong-code toast, and any code not listed falls to the generic network
                        // or already-registered message.
                        switch (error.errorCode) {
                            case 1001040:
                                toastMessage = "抱歉，验证码不正确";
                                break;
                            case 1002010:
                                toastMessage = "抱歉, 已经绑定过了,不能重复绑定";
                                break;
                            case 1001030:
                                toastMessage = "抱歉，手机号格式不正确";
                                break;
                            case 1001020:
                                toastMessage = "抱歉，该手机号已经被注册";
                                break;
                            default:
                                toastMessage = "抱歉，网络异常或该账号已被注册";
                        }

                        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

    }

    /**
     * Goes ahead only when scends is 1 or less. After 59 ticks the tip shows 1 and a tap already
     * gets through. A blocking progress dialog stays up until afterSendCode dismisses it.
     */
    private void resendAction() {
        if (scends > 1) return;// 还在计时中，点啥
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        initMob();
        // 稍等片刻, 待短信回调注册后再请求验证码
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SMSSDK.getVerificationCode(areaCode, mobile); //请求验证码
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Restarts from 60. The first tick comes one second after scheduling, and the ticks after it
     * are one second apart.
     */
    private void startCutDown() {
        scends = 60;// 发了, 倒计时 60s
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule( new TimerTask()
                                {
                                    public void run() {
                                        // Ticks arrive on the timer's own thread, so the counter
                                        // and the views are changed only inside runOnUiThread.
                                        if (activityDestroyed()) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                scends--;
                                                String resentCodeTips = getResources().getString(
                                                        R.string.resend_tips, scends + "");
                                                tvResentCode.setText(resentCodeTips);
                                                // After 60 ticks scends reaches 0. The countdown tip
                                                // is then replaced by the resend prompt and the
                                                // timer stops.
                                                if (scends < 1) {
                                                    timer.cancel();
                                                    tvResentCode.setText("还未收到？点我重新发送验证码");
                                                }
                                            }
                                        });
                                    }
                                }, 1000, 1000
        );
    }


    /**
     * Moves the work to the UI thread. Success restarts the countdown; failure leaves it as it is
     * and shows a long toast.
     */
    private void afterSendCode(boolean success) {
        if (activityDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (null != loadingProgress)
                    loadingProgress.dismiss();

                if (success) {
                    startCutDown();
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Enables the button only for a trimmed length of 4 to 8. For example, "123" or a 9-character
     * code disables it.
     */
    private boolean checkEnable() {
        String verifCode = edtVerifCode.getText().toString().trim();
        int len = verifCode.length();
        if ((len > 3) && (len < 9)) {
            btnNext.setEnabled(true);
            btnNext.setAlpha(1.0f);
            return true;
        }
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);
        return false;
    }

}
