/*
 * Binds a mobile number to the signed-in account using an SMS verification code. The user picks or
 * types an international area code and a number, and next validates them and asks for
 * confirmation. sendCode then asks the server whether the number is already registered and, if it
 * is not, asks the SMS SDK to send a code. The SDK's EventHandler reports back through
 * afterSendCode, which opens BindMobileCheckActivity on success. The mobile and areaCode fields,
 * set in nextAction, carry the chosen number across these asynchronous steps.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.miveto.momo.R;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.AreaCodeConst;
import com.miveto.momo.utils.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

public class BindMobileActivity extends BaseActivity {
    private EditText edtMobile;
    private EditText edtAreaCode;
    private Button btnNext;

    private LoadingProgress loadingProgress; // 点击下一步时的进度加载框

    private String mobile;
    /**
     * Default value only; nextAction overwrites it with the field's text, minus any '+', before
     * any request is made.
     */
    private String areaCode = "86";
    private MyReceiver receiver;
    /**
     * Action this activity listens for while it exists; a broadcast with this action closes the
     * screen with RESULT_OK.
     */
    public static final String BROADCAST_CLOSE = "android.intent.action.BROADCAST_CLOSE_BIND_MOBILE";
    /**用于接收短信验证事件触发的回调函数*/
    EventHandler eh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_bind_mobile);

        // After this early finish, receiver and eh stay null, which is why onDestroy checks both
        // before unregistering them.
        if (!AppUtil.checkLogin(context)) {
            finish();
            return;
        }

        initMob(); // 初始化SMSSDK
        initComponent();
        bindEvent();
        // The receiver is registered in onCreate and released in onDestroy, so the close broadcast
        // is still heard while another screen is on top of this one.
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_CLOSE);
        registerReceiver(receiver, filter);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("绑定手机号");
        tvNavRight.setVisibility(View.GONE);

        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        checkEnable(); // 检查能否进入下一步
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edtMobile.addTextChangedListener(new TextWatcher() {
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
                nextAction();
            }
        });

        // Tapping the area code field opens the picker. Choosing manual entry removes this
        // listener.
        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceAreaCodeAction();
            }
        });
    }

    private void nextAction() {
        if (checkMobile() == false) {
            return;
        }

        if (checkEnable() == false) {
            return;
        }

        mobile = edtMobile.getText().toString().trim();
        // The '+' is removed before use, e.g. '+1' becomes '1', and with mobile '5550100' the
        // confirmation shows '(+1)5550100'.
        areaCode = edtAreaCode.getText().toString().trim();
        areaCode = areaCode.replace("+", "");

        String fullNumber = "(+" + areaCode + ")" + mobile;

        // Sending waits for the user to confirm. The negative button only closes the dialog,
        // leaving the number editable.
        new AlertDialog.Builder(context)
                .setTitle("确认手机号码")
                .setMessage("我们将发送验证码至\n" + fullNumber)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCode();
                    }
                })
                .setNegativeButton(R.string.modificaiton, null)
                .show();
    }

    private void choiceAreaCodeAction() {
        final String[] areas = AreaCodeConst.areas();
        final String[] codes = AreaCodeConst.codes();

        List<String> areaList = new ArrayList<String>();
        for (String str : areas) {
            areaList.add(str);
        }
        // The manual-entry item is appended last, so its index is areas.length.
        areaList.add("手动输入");
        String[] areaWith = areaList.toArray(new String[areaList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(areaWith, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String code = "";
                // Any index at or past codes.length yields an empty code; when areas and codes
                // have equal length, that is exactly the manual-entry item.
                if (which < codes.length) {
                    code = codes[which];
                }

                edtAreaCode.setText(code);
                // An empty code turns the field into a normal text input: the picker listener is
                // dropped for good and the field becomes focusable. After 1000 ms the field takes
                // focus and the soft keyboard opens.
                if (TextUtils.isEmpty(code)) {
                    edtAreaCode.setOnClickListener(null);
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();
                    edtAreaCode.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edtAreaCode.requestFocus();
                            InputMethodManager imm = (InputMethodManager) edtAreaCode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edtAreaCode, 0);
                        }
                    }, 1000);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void initMob() {
        // Initialises the SDK with the app key and secret and builds the handler without
        // registering it; onResume does the registering.
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                String resultText = "";
                if (data != null) {
                    resultText = data.toString();
                }
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + resultText);

                // Any result other than RESULT_COMPLETE, for any event, is reported as a failed
                // send. Of the completed events, only a fetched code moves on to the next screen.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    switch (event) {
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE: {
                            LogUtil.d(TAG, "获取验证码成功");
                            afterSendCode(true);
                            break;
                        }
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE: {
                            LogUtil.d(TAG, "提交验证成功");
                            break;
                        }
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES: {
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                            break;
                        }
                    }
                } else {
                    afterSendCode(false);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eh != null) {
            // The handler stays registered until destroy, so SDK events that arrive while this
            // screen is paused still reach it. Unregistering first avoids a second registration.
            SMSSDK.unregisterEventHandler(eh);
            SMSSDK.registerEventHandler(eh); //注册短信回调
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eh != null) {
            // Pairs with the registration kept across pauses in onResume, releasing the handler
            // only when the screen is gone.
            SMSSDK.unregisterEventHandler(eh);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 发送验证码
     */
    private void sendCode() {
        // The dialog is not cancelable, so it stays up while the existence check and the SMS
        // request run. It is dismissed when the number is already registered, when the request
        // fails, or in afterSendCode.
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        OthersAPI.checkMobileExist(mobile, areaCode, new ResultCallback<Boolean>() {
            @Override
            public void onCompletion(Boolean object) {
                if (activityDestroyed()) {
                    return;
                }
                // The result is unboxed here, so the callback has to deliver a non-null Boolean.
                final boolean exist = object.booleanValue();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (exist) {
                            loadingProgress.dismiss();
                            Toast.makeText(context, "抱歉,该手机号已经注册过了,不能用来绑定新号", Toast.LENGTH_LONG).show();
                        } else {
                            // The progress dialog stays up here; the SDK result arrives later
                            // through eh and afterSendCode.
                            SMSSDK.getVerificationCode(areaCode, mobile);
                        }
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 发送验证码的回调
     */
    private void afterSendCode(final boolean success) {
        if (activityDestroyed()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadingProgress is null only if sendCode has not run yet, since sendCode is what
                // creates it.
                if (loadingProgress != null) {
                    loadingProgress.dismiss();
                }

                if (success) {
                    // Passes the same mobile and areaCode fields that the code was sent to.
                    startActivity(BindMobileCheckActivity.createIntent(context, mobile, areaCode));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 验证手机号和区号，返回能否进入下一步
     */
    private boolean checkEnable() {
        String mobileText = edtMobile.getText().toString().trim();
        String areaCodeText = edtAreaCode.getText().toString().trim();
        areaCodeText = areaCodeText.replace("+", "");

        // Only area code 86 gets the full number format check. Any other code accepts more than
        // three characters, e.g. '1234' passes and '123' fails.
        if ("86".equals(areaCodeText)) {
            if (ValidateUtil.isMobileNO(mobileText)) {
                return true;
            }

        } else {
            if (mobileText.length() > 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查输入的手机号是否正确
     */
    private boolean checkMobile() {
        String mobileText = edtMobile.getText().toString().trim();
        String areaCodeText = edtAreaCode.getText().toString().trim();
        areaCodeText = areaCodeText.replace("+", "");

        boolean result = true;
        // Same rule as checkEnable, but a failure shows a toast.
        if ("86".equals(areaCodeText)) {
            if (!ValidateUtil.isMobileNO(mobileText)) {
                result = false;
            }

        } else {
            if (mobileText.length() <= 3) {
                result = false;
            }
        }

        if (!result) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    private void bindOK() {
        setResult(RESULT_OK);
        finish();
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on any broadcast with the BROADCAST_CLOSE action, whatever its extras.
            bindOK();
        }
    }
}
