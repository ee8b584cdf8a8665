/*
 * Second step of mobile registration: it collects the SMS verification code for a number entered
 * earlier and registers the account with it. createIntent packs the profile (NewAccount), mobile
 * number, area code and password into extras that onCreate reads back. A 60-second countdown
 * starts at once and gates the resend link. Submitting sends the code and profile to
 * AccountAPI.registerByMobile; on success the login is saved, the avatar is uploaded and, whether
 * or not the upload succeeds, finishRegister opens MainActivity in a fresh task. Resending goes
 * through the SMS SDK, whose event handler reports back through afterSendCode, which restarts the
 * countdown on success.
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

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppHelper;
import com.miveto.momo.helpers.OnlineConfigUtil;
import com.miveto.momo.helpers.UsageStateUtil;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.models.LoginUser;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description: 验证手机号
 */
public class RegisterMobileCheckActivity extends BaseActivity {

    /**
     * These extra keys must match between createIntent and onCreate. The account extra uses
     * NewAccount.KEY_NEW_ACCOUNT, which is also the key RegisterUUIDActivity reads.
     */
    private static final String KEY_MOBILE = "key_mobile";
    private static final String KEY_AREA_CODE = "key_area_code";
    private static final String KEY_PASSWORD = "key_password";


    /**
     * Its trimmed length drives checkEnable, and its trimmed text is the code sent by
     * submitAction.
     */
    private EditText edtVerifCode;

    /**
     * Enabled only while checkEnable accepts the code length, and also locked while a registration
     * request is in flight.
     */
    private Button btnNext;

    /**
     * Shows the countdown text each second and then the resend prompt once the count reaches zero;
     * tapping it calls resendAction.
     */
    private TextView tvResentCode;

    /**
     * Shared by submitAction and resendAction, each of which creates a fresh dialog in this field,
     * so later dismiss calls act on whichever was shown last. It stays null until one of them
     * runs, which is why afterSendCode checks for null.
     */
    private LoadingProgress loginLoading;

    /**
     * Replaced on each startCutDown and cancelled in onDestroy to stop further ticks.
     */
    private Timer timer;
    /**
     * Seconds left before a resend is accepted; it is only changed on the UI thread, and
     * resendAction ignores taps while it is above 1.
     */
    private int scends = 60;


    /**
     * Profile entered in earlier steps; submitAction and the avatar upload read its fields without
     * a null check, so callers must pass it through createIntent.
     */
    private NewAccount account;

    /**
     * Mobile number and area code are used both for registration and for requesting a new SMS
     * code; the password is only sent with registration.
     */
    private String mobile;
    private String password;
    private String areaCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before the views are built because submitAction and resendAction
        // depend on them; the countdown starts straight away, so the resend link stays locked for
        // the first 60 seconds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_mobile_check);
        Intent i = getIntent();
        account = (NewAccount) i.getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        mobile = i.getStringExtra(KEY_MOBILE);
        password = i.getStringExtra(KEY_PASSWORD);
        areaCode = i.getStringExtra(KEY_AREA_CODE);
        initComponent();
        bindEvent();

        startCutDown();
    }

    public static Intent createIntent(Context context, NewAccount account,
                                      String mobile, String areaCode, String password) {
        // This is the only place the extras are written, and the keys must stay in step with
        // onCreate; the account goes in as a Serializable extra and is cast back in onCreate.
        Intent i = new Intent(context, RegisterMobileCheckActivity.class);
        i.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        i.putExtra(KEY_MOBILE, mobile);
        i.putExtra(KEY_AREA_CODE, areaCode);
        i.putExtra(KEY_PASSWORD, password);
        return i;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("验证手机");

        edtVerifCode = (EditText) findViewById(R.id.edt_verif_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvResentCode = (TextView) findViewById(R.id.tv_resent_code);

        // The field is empty at this point, so this call starts the button disabled.
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only afterTextChanged does work; it re-evaluates the button after every edit.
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

    /**
     * Stays null until the first resend calls initMob; onResume and onPause skip registration
     * while it is null.
     */
    EventHandler eh;
    /**
     * Initialises the SMS SDK and installs an event handler that turns send results into
     * afterSendCode calls. Clearing all handlers before registering keeps repeated resends from
     * stacking several handlers, each of which would call afterSendCode for the same event.
     */
    private void initMob() {
        // 初始化短信SDK
        SMSSDK.initSDK(RegisterMobileCheckActivity.this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                final String dataStr;
                // data may be null, so in that case it is logged as an empty string.
                if(data != null) {
                    dataStr = data.toString();
                } else {
                    dataStr = "";
                }
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + dataStr);
                // Only a completed get-code event restarts the countdown; completed submit and
                // country-list events are just logged. Any result other than RESULT_COMPLETE, for
                // any event, is treated as a failed send.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        LogUtil.d(TAG, "获取验证码成功");
                        afterSendCode(true);
                    } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        LogUtil.d(TAG, "提交验证成功");
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                    }
                } else {
                    afterSendCode(false);
                }
            }
        };
        SMSSDK.unregisterAllEventHandler();
        SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts back the handler that onPause removed, once it exists.
        if(eh != null) SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused the handler is unregistered, so send results that arrive in the background
        // are not handled by this screen.
        if(eh != null) SMSSDK.unregisterEventHandler(eh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer != null) timer.cancel();
    }

    /**
     * The button is locked and a non-cancelable loader is shown before the request, so it cannot
     * be sent twice; the button is unlocked either in the failure callback or in finishRegister.
     */
    private void submitAction() {
        String code = edtVerifCode.getText().toString().trim();

        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loginLoading = new LoadingProgress(context, "");
        loginLoading.setCancelable(false);
        loginLoading.show();
        // The profile goes to the server as strings, with gender and birthday converted by string
        // concatenation.
        HashMap<String, String> property = new HashMap<String, String>();
        property.put("nickname", account.name);
        property.put("gender", account.gender+"");
        property.put("birthday", account.birthday+"");
        property.put("hometown", account.country);
        property.put("province", account.province);
        property.put("city", account.city);

        AccountAPI.registerByMobile(mobile, areaCode, code, password, property,
                new ResultCallback<LoginUser>() {
                    @Override
                    public void onFailure(final RequestError error) {
                        // Callbacks may run on any thread and after the screen is gone, so each
                        // one checks activityDestroyed first and then posts its view work to the
                        // UI thread.
                        if(activityDestroyed()) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnNext.setAlpha(1.0f);
                                btnNext.setEnabled(true);
                                loginLoading.dismiss();
                                String tips;
                                // Three known server codes get specific messages; every other code
                                // falls back to the generic message.
                                switch (error.errorCode){
                                    case 1001020:
                                        tips = "抱歉，该手机号已经被注册";
                                        break;
                                    case 1001030:
                                        tips = "抱歉，手机号或区号不正确";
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
                    public void onCompletion(final LoginUser loginUser) {
                        if(activityDestroyed()) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);

                                // Both upload outcomes end in finishRegister, so a failed avatar
                                // upload does not stop registration from completing.
                                UserAPI.updateAvatarByOSS(account.avatarFile, new ResultCallback<String>() {
                                    @Override
                                    public void onFailure(RequestError error) {
                                        if(activityDestroyed()) {
                                            return;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishRegister();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCompletion(String s) {
                                        if(activityDestroyed()) {
                                            return;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishRegister();
                                            }
                                        });
                                    }
                                });

                                // Records how this account logs in: for example, mobile 5551234
                                // with area code 86 becomes "mobile:5551234:86". This runs right
                                // after the upload starts, not after it finishes.
                                String logAccount = "mobile:"+mobile+":"+areaCode;
                                UsageStateUtil.getInstance().setString(UsageStateUtil.keyLogAccount, logAccount);
                            }
                        });
                    }
                }
        );
    }

    private void resendAction() {
        // A resend is accepted only once the countdown is down to 1 or below. It shows a loader,
        // sets up the SMS handler and then requests a new code after 500 ms; the result returns
        // through the handler to afterSendCode, which dismisses the loader.
        if(scends > 1) return; // 不能点击
        loginLoading = new LoadingProgress(context, "");
        loginLoading.setCanceledOnTouchOutside(false);
        loginLoading.show();
        initMob();
        // The Handler is created inside a click listener on the UI thread, so the delayed code
        // request runs on that thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 获取验证码
                SMSSDK.getVerificationCode(areaCode, mobile);
            }
        };
        handler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Restarts the countdown at 60 and cancels any earlier timer, so two timers never tick at
     * once. The first tick comes after one second, and each tick decrements scends on the UI
     * thread: 60 becomes 59 and the label shows 59. After the sixtieth tick scends is 0, the timer
     * stops and the resend prompt replaces the count.
     */
    private void startCutDown() {
        scends = 60;
        if(timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scends -= 1;
                        String tips = getResources().getString(R.string.resend_tips, "" + scends);
                        tvResentCode.setText(tips);
                        if(scends < 1) {
                            timer.cancel();
                            tvResentCode.setText("还未收到？点我重新发送验证码");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Common end of both avatar-upload outcomes: it unlocks the button, dismisses the loader,
     * resets app state, starts fetching online configs and opens MainActivity. NEW_TASK together
     * with CLEAR_TASK removes the registration screens from the back stack.
     */
    private void finishRegister() {
        btnNext.setAlpha(1.0f);
        btnNext.setEnabled(true);
        loginLoading.dismiss();

        Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
        MyApplication.getApplication().reset();
        OnlineConfigUtil.startGetConfigs(null, null);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    // 发送验证码后的操作
    private void afterSendCode(final boolean success) {
        // The SMS SDK handler may call this on any thread, so the work hops to the UI thread. On
        // failure the countdown is not restarted, so scends stays at 1 or below and the resend
        // link remains usable.
        if(activityDestroyed()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loginLoading != null) {
                    loginLoading.dismiss();
                }
                if(success) {
                    startCutDown();
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Submit is allowed only for a trimmed code of 4 to 8 characters: "123" (3 characters) keeps
     * it disabled, "1234" (4) enables it, and 9 characters disable it again.
     */
    private boolean checkEnable() {
        String verifCode = edtVerifCode.getText().toString().trim();
        int len = verifCode.length();
       if(len > 3 && len < 9) {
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
