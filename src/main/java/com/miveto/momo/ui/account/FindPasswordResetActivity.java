/*
 * Lets a user finish a password reset by entering a verification code and a new password twice,
 * for either an email or a mobile number passed in through one of the two createIntent overloads.
 * onCreate picks the email or mobile path and starts a 60 second countdown that keeps the resend
 * link hidden until it reaches zero. Resending goes through OthersAPI for email, or through SMSSDK
 * for mobile, whose event handler reports back through afterSendCode. Submitting validates the
 * fields, calls the matching AccountAPI reset method and, on success, offers to open
 * LoginActivity. The countdown value, the timer and the loading dialog are fields shared by these
 * steps.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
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
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 *  找回密码
 */
public class FindPasswordResetActivity extends BaseActivity {

    /**
     * Intent extra keys: the email overload of createIntent writes only KEY_EMAIL, the mobile
     * overload writes KEY_MOBILE and KEY_AREA_CODE, and onCreate reads all three.
     */
    private static final String KEY_EMAIL = "key_email";
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_AREA_CODE = "key_area_code";

    private View layoutResend;
    private TextView tvSendTip;
    private TextView tvTick;
    private EditText edtVerifCode;
    private EditText edtPassword;
    private EditText edtPasswordCheck;
    private LoadingProgress loadingProgress;

    private String email;
    private String mobile;
    private String areaCode;
    /**
     * Seconds left before a resend is allowed; startCutDown sets it to 60, each timer tick lowers
     * it by one on the UI thread, and resendAction does nothing while it is above 1.
     */
    private int scends = 60;
    private Timer timer;
    /**
     * Stays true unless the email extra is empty, so if an intent carried both an email and a
     * mobile number, the email path would win everywhere.
     */
    private boolean isByEmail = true;

    /**
     * Created only by initMob, so it stays null until the first mobile resend, and onResume and
     * onPause register or unregister it only after that.
     */
    EventHandler eh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_find_password_reset);

        email = getIntent().getStringExtra(KEY_EMAIL);
        mobile = getIntent().getStringExtra(KEY_MOBILE);
        areaCode = getIntent().getStringExtra(KEY_AREA_CODE);
        // With neither extra set, the activity shows an error and finishes; the return skips view
        // setup and the countdown.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(mobile)) {
            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (TextUtils.isEmpty(email)) isByEmail = false;

        initComponent();
        bindEvent();
        // Nothing is sent here; the countdown starts at once, so the resend link stays hidden for
        // the first 60 seconds.
        startCutDown();
    }

    public static Intent createIntent(Context context, String email) {
        Intent intent = new Intent(context, FindPasswordResetActivity.class);
        intent.putExtra(KEY_EMAIL, email);

        return intent;
    }

    /**
     * The area code is passed on both to SMSSDK when resending and to resetPasswordByMobile when
     * submitting.
     */
    public static Intent createIntent(Context context, String mobile, String areaCode) {
        Intent intent = new Intent(context, FindPasswordResetActivity.class);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);

        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("重置密码");

        tvSendTip = (TextView)findViewById(R.id.tv_send_tip);
        tvTick = (TextView)findViewById(R.id.tv_tick);
        layoutResend = findViewById(R.id.layout_resend);
        edtVerifCode = (EditText)findViewById(R.id.edt_verif_code);
        edtPassword = (EditText)findViewById(R.id.edt_password);
        edtPasswordCheck = (EditText)findViewById(R.id.edt_password_check);

        // The hint names the address or number the code went to, chosen by isByEmail.
        String tips = "";
        if (isByEmail) {
             tips = "我们已将验证码发送至 " + email + "\n请查收, 如果未能收到请检查是否被放到\"垃圾邮件\"。";
        } else {
            tips = "我们已将验证码发送至 " + mobile + "\n请注意查收。";
        }
        tvSendTip.setText(tips);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendAction();
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAction();
            }
        });
    }

    /**
     * Runs on every mobile resend: it initializes SMSSDK again and unregisters all handlers before
     * registering the new one, so repeated resends leave only one handler active.
     */
    private void initMob() {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {

            @Override
            public void afterEvent(int event, int result, Object data) {
                // data may be null, so it is turned into an empty string before logging.
                String dataStr = data != null ? data.toString() : "";
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + dataStr);

                // Only RESULT_COMPLETE is handled per event. Any other result is shown as a failed
                // send, whatever the event was.
                if (result == SMSSDK.RESULT_COMPLETE) {

                    switch (event) {
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES: //国家列表返回
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                            break;
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE: { //请求验证码返回
                            LogUtil.d(TAG, "获取验证码成功");
                            // A delivered code request restarts the countdown through
                            // afterSendCode, which also moves to the UI thread, so this callback
                            // does not need to run there.
                            afterSendCode(true);
                            break;
                        }
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:  // 提交验证码
                            LogUtil.d(TAG, "提交验证成功");
                            break;

                        default:
                            break;
                    }
                } else {
                    afterSendCode(false);
                }
            }
        };
        // Clears any handler left by an earlier resend before adding the new one.
        SMSSDK.unregisterAllEventHandler();
        SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eh != null)
            SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (eh != null)
            SMSSDK.unregisterEventHandler(eh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks; each tick also checks activityDestroyed before touching views.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Checks the code first, then the password, and stops at the first failure, so only one error
     * toast shows at a time.
     */
    private void submitAction() {
        if (!checkVerifCodeEnable()) return;
        if (!checkPasswordEnable()) return;

        String verifCode = edtVerifCode.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();

        // A new dialog is created on each submit and stored in the shared field; it cannot be
        // dismissed by tapping outside, which blocks a second submit while the request runs.
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();

        ApiRequest.RequestCallback callback = new ApiRequest.RequestCallback() {

            @Override
            public void onFailure(final RequestError error) {
                // Each network callback checks that the activity still exists, then moves to the
                // UI thread before touching the dialog or showing a toast.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // Any error code not listed below keeps this generic message.
                        String errorStr = "抱歉，网络异常 或 请操作太频繁";
                        switch (error.errorCode) {
                            case 400:
                                errorStr = "输入的数据有误";
                                break;
                            case 1001030:
                                errorStr = "抱歉，手机号或区号不正确";
                                break;
                            case 1001040:
                                errorStr = "抱歉，验证码不正确";
                                break;
                            default:
                        }
                        Toast.makeText(context, errorStr, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject json) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadingProgress.dismiss();

                        // The dialog cannot be cancelled; its button starts LoginActivity without
                        // finishing this activity.
                        new AlertDialog.Builder(context).setMessage("密码设置成功! 现在去登录?")
                                .setCancelable(false).setPositiveButton("好的", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(context, LoginActivity.class));
                            }
                        }).show();
                    }
                });
            }
        };
        if (isByEmail) {
            AccountAPI.resetPasswordByEmail(email, verifCode, password, callback);
        } else {
            AccountAPI.resetPasswordByMobile(mobile, areaCode, verifCode, password, callback);
        }
    }

    private void resendAction() {
        // A resend is accepted only once the countdown is at 1 or below; for example, at 30 a tap
        // returns at once.
        if (scends > 1) return;
        // loadingProgress is shared with submitAction. For mobile it is dismissed from afterSendCode,
        // for email from the callbacks below.
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();
        if (isByEmail) {
            // Email path: the dismissal of the loading dialog happens in these callbacks. Success
            // restarts the countdown, and failure leaves it at zero, so the resend link stays
            // visible.
            OthersAPI.sendAuthCode(email, "", "findpassword", new ApiRequest.RequestCallback() {

                @Override
                public void onFailure(RequestError e) {
                    if (activityDestroyed()) return;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadingProgress.dismiss();
                            Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSuccess(JSONObject response) {
                    if (activityDestroyed()) return;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadingProgress.dismiss();
                            startCutDown();
                        }
                    });
                }
            });
        }
        else {
            // Mobile path: the loading dialog is dismissed later by afterSendCode when SMSSDK
            // calls the handler that initMob registers.
            initMob();
            // Mob 重发 (延时发送)
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    SMSSDK.getVerificationCode(areaCode, mobile);
                }
            };
            handler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Example: the label first shows 60, the first tick comes after 1000 ms and shows 59, and
     * after 60 ticks the value is 0, the timer is cancelled and the resend link replaces the
     * label.
     */
    private void startCutDown() {
        // 倒计时
        scends = 60;
        String format = getResources().getString(R.string.resend_tips_common, "" + scends);
        tvTick.setText(format);
        tvTick.setVisibility(View.VISIBLE);
        layoutResend.setVisibility(View.GONE);
        // Every call makes a new Timer. A Timer is cancelled when its count reaches 0 or the activity is destroyed.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The value is lowered on the UI thread, the same thread on which
                        // resendAction reads it from a click.
                        scends--;
                        String format = getResources().getString(R.string.resend_tips_common, "" + scends);
                        tvTick.setText(format);
                        if (scends < 1) {
                            timer.cancel();
                            tvTick.setVisibility(View.GONE);
                            layoutResend.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Called only from the SMSSDK handler. On failure the countdown is left as it was, so the
     * resend link stays visible and the user can retry.
     */
    private void afterSendCode(final boolean success) {
        if (activityDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // loadingProgress is dismissed only if it was created, since no dialog exists until
                // the first submit or resend.
                if (loadingProgress != null) {
                    loadingProgress.dismiss();
                }
                if (success) {
                    startCutDown();
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Accepts codes of 4 to 8 characters after trimming, with no check on which characters they
     * are; for example, "12345" passes and "123" fails.
     */
    private boolean checkVerifCodeEnable() {
        String verifCode = edtVerifCode.getText().toString().trim();
        boolean isVerifCodeEnable = false;
        int verifCodeLength = verifCode.length();
        if (verifCodeLength > 3 && verifCodeLength < 9) {
            isVerifCodeEnable = true;
        }
        if (!isVerifCodeEnable) {
            Toast.makeText(context, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Accepts passwords of 6 to 20 characters after trimming; for example, 20 characters pass and
     * 21 are rejected.
     */
    private boolean checkPasswordEnable() {
        String password = edtPassword.getText().toString().trim();
        String passwordCheck = edtPasswordCheck.getText().toString().trim();
        boolean isPasswordEnable = false;
        int passwordLength = password.length();
        if (passwordLength > 5 && passwordLength < 21) {
            isPasswordEnable = true;
        }
        if (!isPasswordEnable) {
            Toast.makeText(context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Runs only after the length check and compares the trimmed texts, so "abc123 " and
        // "abc123" count as equal.
        if (!password.equals(passwordCheck)) {
            Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
