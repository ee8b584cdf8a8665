/*
 * Second step of binding a mobile number. The number, area code and password arrive through the
 * Intent, the user types the SMS verification code, and all of them are sent with the device UUID
 * to the account API. A 60-second countdown starts on creation and locks the resend link.
 * Resending initialises the SMS SDK, registers one event handler and asks for a new code after a
 * short delay. The SDK, timer and network callbacks each check activityDestroyed and post UI work
 * through runOnUiThread; on success a close broadcast is sent and the screen finishes.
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
import com.miveto.momo.utils.CommonUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class OtherBindMobileCheckActivity extends BaseActivity{
    private EditText edtVerifCode;
    private Button btnNext;
    private TextView tvResentCode;
    private LoadingProgress loadingProgress;

    /**
     * Seconds left on the resend countdown. startCutDown resets it to 60 and each tick lowers it
     * by one on the UI thread; resendAction only proceeds once it is 1 or less.
     */
    private int scends = 60;
    /**
     * The one active countdown timer. startCutDown cancels and replaces it, and onDestroy cancels
     * it.
     */
    private Timer timer;

    /**
     * SMS SDK handler, created only in initMob. It stays null until the first resend, so onResume
     * and onPause do nothing before then.
     */
    EventHandler eh;
    private String mobile;
    private String password;
    private String areaCode;

    /**
     * Extra keys shared by createIntent, which writes them, and onCreate, which reads them back.
     */
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_PASSWORD = "key_password";
    private static final String KEY_AREA_CODE = "key_area_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_other_bind_mobile_check);
        Intent intent = getIntent();
        mobile = intent.getStringExtra(KEY_MOBILE);
        password = intent.getStringExtra(KEY_PASSWORD);
        areaCode = intent.getStringExtra(KEY_AREA_CODE);
        initComponent();
        bindEvent();
        // The countdown starts right away, so the resend link stays locked for the first 60
        // seconds. No code is requested from here on creation.
        startCutDown();
    }

    /**
     * Builds the launch Intent. Each value is stored under its own key, so the argument order does
     * not have to match the order of the puts.
     */
    public static Intent createIntent(Context context, String mobile, String areaCode,
                                      String password){
        Intent intent = new Intent(context, OtherBindMobileCheckActivity.class);
        intent.putExtra(KEY_MOBILE, mobile);
        intent.putExtra(KEY_AREA_CODE, areaCode);
        intent.putExtra(KEY_PASSWORD, password);
        return intent;
    }

    private void initComponent(){
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvResentCode = (TextView) findViewById(R.id.tv_resent_code);
        // The field is empty at this point, so this starts the next button disabled and dimmed.
        checkEnable();
    }

    private void bindEvent(){

        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edtVerifCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checks the code length after every edit, so the button follows the field as
                // the user types or deletes.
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
    private void initMob(){
        // Runs on every resend, so the SDK is initialised again and a fresh handler replaces the
        // previous one.
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler(){
            @Override
            public void afterEvent(int event, int result, Object data){
                String dataStr = data == null ? "" : data.toString();
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + dataStr);
                // Only RESULT_COMPLETE counts as success. Any other result, whatever the event, is
                // reported as a failed code send.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    switch (event) {
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES: {//返回支持发送验证码的国家列表
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                        }
                        break;
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE: {//获取验证码成功
                            LogUtil.d(TAG, "获取验证码成功");
                            afterSendCode(true);
                        }
                        break;
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE: {//提交验证码成功
                            LogUtil.d(TAG, "提交验证成功");
                        }
                    }
                } else {
                    afterSendCode(false);
                }
            }
        };
        // Clearing all handlers before registering means only this newest handler receives SDK
        // events, not one left over from an earlier resend.
        SMSSDK.unregisterAllEventHandler();
        SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eh != null){
            // Re-attaches the handler that onPause detached, so code-send results are handled
            // again once the screen is visible.
            SMSSDK.registerEventHandler(eh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(eh != null){
            SMSSDK.unregisterEventHandler(eh);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks once the screen is gone.
        if(timer != null)
            timer.cancel();
        super.onDestroy();
    }

    private void submitAction(){
        //将UUID、手机号、验证码和密码传到服务器进行绑定
        final String verifCode = edtVerifCode.getText().toString().trim();
        // Disabling the button before the request blocks duplicate bind calls from repeated taps.
        // Only onFailure turns it back on; after a success it stays off.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();
        AccountAPI.bindMobileByUUID(CommonUtil.getUUID(context), mobile, areaCode,
                verifCode, password, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {
                if(activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1.0f);
                        btnNext.setEnabled(true);
                        loadingProgress.dismiss();
                        String tips;
                        // Each listed server error code maps to its own message. Any other code,
                        // including network errors, falls through to the generic default.
                        switch (error.errorCode) {
                            case 1001020:
                                tips = "抱歉，该邮箱已经被注册";
                                break;
                            case 1002010:
                                tips = "抱歉, 已经绑定过了,不能重复绑定";
                                break;
                            case 1001030:
                                tips = "抱歉，邮箱格式不正确";
                                break;
                            case 1001040:
                                tips = "抱歉，验证码不正确";
                                break;
                            default:
                                tips = "抱歉，网络异常或该账号已被注册";
                        }
                        Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject data) {
                // The profile sync is requested before the destroyed check, so it still runs if
                // the screen has already closed.
                UserAPI.syncMyInfoAndDoFurtherAction(null);
                if(activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // The dialog cannot be cancelled, so its button is the only way on. That
                        // button sends the broadcast and finishes.
                        new AlertDialog.Builder(context).setMessage("绑定成功").setCancelable(false).setPositiveButton("好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Receivers registered for
                                        // OtherBindMobileActivity.BROADCAST_CLOSE get this signal
                                        // before this screen finishes.
                                        Intent intent = new Intent(OtherBindMobileActivity.BROADCAST_CLOSE);
                                        sendBroadcast(intent);
                                        finish();
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    private void resendAction(){
        // Example: from 60, after 59 ticks scends is 1 and a tap goes through; any tap before that
        // returns without any feedback.
        if(scends > 1)
            return;
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();
        initMob();
        //延迟500毫秒后再请求验证码
        new Handler(){
            @Override
            public void handleMessage(Message m){
                SMSSDK.getVerificationCode(areaCode, mobile);
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    private void startCutDown(){
        // The count restarts at 60 on every call, both from onCreate and after a successful
        // resend.
        scends = 60;
        if(timer != null)
            timer.cancel();
        timer = new Timer();
        // The first tick comes after one second and then once a second, so the text shows 59 first
        // and reaches 0 after 60 seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(activityDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scends--;
                        String tips = getResources().getString(R.string.resend_tips,
                                "" + scends);
                        tvResentCode.setText(tips);
                        // At 0 the timer stops and the countdown text gives way to the resend
                        // prompt.
                        if(scends < 1){
                            timer.cancel();
                            tvResentCode.setText("还未收到？点我重新发送验证码");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Handles the result of a code request. Success restarts the countdown; failure shows a toast
     * and leaves scends low, so the user can retry at once.
     */
    private void afterSendCode(final boolean success){
        if(activityDestroyed())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses whichever progress dialog was shown most recently, since the field is
                // replaced on each submit and resend.
                if(loadingProgress != null)
                    loadingProgress.dismiss();
                if(success){
                    startCutDown();
                }else{
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Enables the button only when the trimmed code is 4 to 8 characters long. Example: "1234"
     * enables it, while "123" or "123456789" disables it and dims it to half opacity.
     */
    private boolean checkEnable(){
        String verifCode = edtVerifCode.getText().toString().trim();
        if(verifCode.length() > 3 && verifCode.length() < 9){
            btnNext.setEnabled(true);
            btnNext.setAlpha(1f);
            return true;
        }
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);
        return false;
    }

}
