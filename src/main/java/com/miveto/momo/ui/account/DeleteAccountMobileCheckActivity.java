/*
 * Second step of account deletion: receives the mobile, area code and password through
 * createIntent, takes the SMS code, and sends all four to AccountAPI.deleteAccount. On success it
 * clears the saved login and starts LoginActivity in a new, cleared task. A Timer counts 60
 * seconds down on the resend label, and resendAction does nothing until the count reaches 1 or
 * less. A resend re-creates and registers the SDK handler, and a successful send restarts the
 * count. eh stays null until the first resend calls initMob, so onResume and onPause register
 * nothing before then.
 */
package com.miveto.momo.ui.account;

import android.content.Context;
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
import com.miveto.momo.helpers.AppHelper;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeleteAccountMobileCheckActivity extends BaseActivity {
    private EditText edtVerifCode;

    private Button btnNext;

    private TextView tvResentCode;

    private String mobile;

    private String password;

    private String areaCode;

    private Timer timer;

    /**
     * Seconds left on the resend countdown; only startCutDown sets it to 60, and its ticks lower
     * it by one.
     */
    private int scends = 60;

    private LoadingProgress loadingProgress;

    EventHandler eh;
    /**
     * These extra keys are shared by createIntent, which writes them, and onCreate, which reads
     * them back.
     */
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_PASSWORD = "key_password";

    private static final String KEY_AREA_CODE = "key_area_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity_delete_mobile_check);
        Intent intent = getIntent();
        mobile = intent.getStringExtra(KEY_MOBILE);
        password = intent.getStringExtra(KEY_PASSWORD);
        areaCode = intent.getStringExtra(KEY_AREA_CODE);
        initComponent();
        bindEvent();
        // Counting starts at once because the previous screen has just sent a code.
        startCutDown();
    }

    public static Intent createIntent(Context mContext,
                                      String mobile,
                                      String areaCode,
                                      String password){
        Intent intent = new Intent(mContext, DeleteAccountMobileCheckActivity.class);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);
        intent.putExtra(KEY_PASSWORD, password);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvResentCode = (TextView) findViewById(R.id.tv_resent_code);
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    private void initMob() {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                String info = data != null ? data.toString() : "";
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + info);
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        //提交验证码成功,满足要求进入
                        LogUtil.d(TAG, "提交验证成功");
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        //获取验证码成功,等待用户填写
                        LogUtil.d(TAG, "获取验证码成功");
                        afterSendCode(true);
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        //返回支持发送验证码的国家列表
                        LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                    }
                } else {
                    afterSendCode(false);
                }
            }

        };

        // Removing every registered handler first means only the new eh receives the resend
        // result. This also covers a handler left from an earlier resend.
        SMSSDK.unregisterAllEventHandler();
        // Registered directly because onResume has already run for this visible screen.
        SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eh != null) {
            SMSSDK.registerEventHandler(eh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(eh != null) {
            SMSSDK.unregisterEventHandler(eh);
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so no more ticks are scheduled; ticks also check
        // activityDestroyed themselves.
        if(timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void submitAction() {
        String verifyCode = edtVerifCode.getText().toString().trim();
        // 点击等待服务器数据的时候按钮变成灰色，防止频繁点击
        btnNext.setAlpha(0.5f);
        // The button is re-enabled only by the failure path or finishDelete.
        btnNext.setEnabled(false);
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();
        AccountAPI.deleteAccount(mobile, areaCode, verifyCode, password, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {
                if(activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1.0f);
                        btnNext.setEnabled(true);

                        loadingProgress.dismiss();
                        String msg = "抱歉，网络异常或密码错误";
                        // Known server error codes get a specific message; any other code keeps
                        // the generic network-or-password message.
                        switch (error.errorCode) {
                            case 1001040:// 验证码不正确
                                msg = "抱歉，验证码不正确";
                                break;
                            case 1001020:// 手机号或区号不正确
                                msg = "抱歉，手机号或区号不正确";
                                break;
                            case 404:// 账号不存在
                                msg = "账号不存在或密码错误";
                                break;
                            case 1001030:// 手机号已被注册
                                msg = "抱歉，该手机号已经被注册";
                                break;
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                if(activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success handling touches views, so it runs on the UI thread.
                        finishDelete();
                    }
                });
            }
        });
    }

    private void resendAction() {
        // For example, 59 ticks after startCutDown scends is 1, and from then on a resend is
        // allowed.
        if(scends > 1) {
            return;
        }

        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();
        initMob();
        // The Handler is created on the UI thread by the click, so the code request runs there 500
        // ms after the new handler is registered.
        new Handler(){
            @Override
            public void handleMessage(Message msg) {
                SMSSDK.getVerificationCode(areaCode, mobile);
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    private void startCutDown(){
        scends = 60;
        // Any running timer is cancelled so two countdowns never lower scends at once.
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(activityDestroyed()) {
                    return;
                }
                // The timer thread only schedules ticks; scends and the label change on the UI
                // thread, which is where resendAction also reads scends.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scends--;
                        String countDown = getResources().getString(R.string.resend_tips, ""+scends);
                        tvResentCode.setText(countDown);
                        // At 0 the timer stops and the label changes to the resend prompt; the
                        // 1000 ms delay and period give one tick per second.
                        if(scends < 1) {
                            timer.cancel();
                            tvResentCode.setText("还未收到？点我重新发送验证码");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void finishDelete() {
        btnNext.setAlpha(1.0f);
        btnNext.setEnabled(true);
        loadingProgress.dismiss();

        Toast.makeText(getApplicationContext(), "注销成功", Toast.LENGTH_SHORT).show();
        AppHelper.clearLogin(getActivity());

        // go to login
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and everything below it, so Back cannot
        // return to the deletion flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    private void afterSendCode(final boolean success){
        if(activityDestroyed()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingProgress != null) {
                    loadingProgress.dismiss();
                }
                if(success) {
                    // A successfully resent code restarts the 60-second wait.
                    startCutDown();
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private boolean checkEnable(){
        String vcode = edtVerifCode.getText().toString().trim();
        int vLen = vcode.length();
        // A code of 4 to 8 trimmed characters enables the button at full opacity; any other length
        // disables and dims it.
        if(vLen > 3 && vLen < 9) {
            btnNext.setEnabled(true);
            btnNext.setAlpha(1f);
            return true;
        } else {
            btnNext.setEnabled(false);
            btnNext.setAlpha(0.5f);
            return false;
        }
    }

}
