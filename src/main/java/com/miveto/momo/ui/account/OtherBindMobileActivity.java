/*
 * Binds a mobile number and password to an account that has neither a mobile nor an email stored,
 * confirming the number by SMS. onCreate exits early if one is already stored; otherwise it
 * creates the SMS SDK event handler, sets up the views and listeners and registers a receiver that
 * closes the screen on BROADCAST_CLOSE. After validation and a confirm dialog, sendCode asks the
 * server whether the number is already taken and, if it is free, has the SMS SDK send a code. The
 * handler's result reaches afterSendCode, which opens OtherBindMobileCheckActivity with the
 * number, area code and password. onDestroy unregisters the handler and the receiver.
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
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.AreaCodeConst;
import com.miveto.momo.utils.ValidateUtil;

import java.util.ArrayList;

public class OtherBindMobileActivity extends BaseActivity {

    /**
     * MyReceiver is registered for this action only, so any broadcast carrying it finishes this
     * screen.
     */
    public static final String BROADCAST_CLOSE = "android.intent.action.BROADCAST_CLOSE_BIND_MOBILE";

    private EditText edtMobile;
    private EditText edtPassword;
    private Button btnNext;
    private EditText edtAreaCode;
    /**
     * Created in initMob, registered in onResume and unregistered in onDestroy; it stays null when
     * onCreate returns early, and the null checks in onResume and onDestroy rely on that.
     */
    EventHandler eh;
    private LoadingProgress loadingProgress;

    private String mobile;
    private String password;
    /**
     * Starts as "86" and is overwritten in nextAction with the field's text minus "+"; sendCode
     * and afterSendCode read this field together with mobile and password.
     */
    private String areaCode = "86";
    /**
     * Stays null when onCreate returns early, which is why onDestroy checks it before
     * unregistering.
     */
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_other_bind_mobile);

        UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
        if (!TextUtils.isEmpty(userSharedPreferencesUtil.getMobile()) ||
                !TextUtils.isEmpty(userSharedPreferencesUtil.getEmail())) {
            Toast.makeText(context, "已经绑定过账号了,无需再次绑定", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // initMob has to run before onResume, which registers the handler built here.
        initMob();
        initComponent();
        bindEvent();
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_CLOSE);
        registerReceiver(receiver, filter);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("绑定账号");
        tvNavRight.setVisibility(View.GONE);

        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        View tvGoBindEmail = findViewById(R.id.tv_by_email);
        // The switch-to-email link is shown only when AppUtil.regOrder() contains "email".
        String regOrders[] = AppUtil.regOrder();
        boolean found = false;
        for (String regOrder : regOrders) {
            if ("email".equals(regOrder)) {
                found = true;
            }
        }
        if (found) {
            tvGoBindEmail.setVisibility(View.VISIBLE);
        } else {
            tvGoBindEmail.setVisibility(View.GONE);
        }

        checkEnable();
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
        edtPassword.addTextChangedListener(new TextWatcher() {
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
        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceAreaCodeAction();
            }
        });
        findViewById(R.id.tv_by_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, OtherBindEmailActivity.class));
                finish();
            }
        });
    }

    /**
     * Runs the checks in order (mobile, then password), then stores the trimmed inputs in the
     * fields that sendCode uses. The area code loses its "+": for "+852" and 12345678 the dialog
     * shows "(+852)12345678". The local mobile shadows the field only to build that text; the
     * field keeps the bare number.
     */
    private void nextAction() {
        if (!checkMobile()) {
            return;
        }
        if (!checkPassword()) {
            return;
        }
        if (!checkEnable()) {
            return;
        }
        mobile = edtMobile.getText().toString().trim();
        password = edtPassword.getText().toString().trim();
        areaCode = edtAreaCode.getText().toString().trim();
        areaCode = areaCode.replace("+", "");
        String mobile = "(+" + areaCode + ")" + this.mobile;
        // Only the positive button goes on to sendCode; the negative button just closes the dialog
        // so the number can be edited.
        new AlertDialog.Builder(context)
                .setTitle("确认手机号码")
                .setMessage("我们将发送验证码至\n" + mobile)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCode();
                    }
                })
                .setNegativeButton(R.string.modificaiton, null)
                .show();
    }

    /**
     * Lists every area plus a manual-entry item at the end. A tapped index below codes.length
     * fills in the matching code; any later index leaves the code empty, which is the case for the
     * manual-entry item when codes has as many entries as areas. An empty code clears the field,
     * removes its click listener so the picker no longer opens, makes the field editable, and
     * after 1000 ms focuses it and shows the soft keyboard.
     */
    private void choiceAreaCodeAction() {
        final String[] areas = AreaCodeConst.areas();
        final String[] codes = AreaCodeConst.codes();
        final String[] displayAreas;
        ArrayList<String> areaList = new ArrayList<String>();
        for (String area : areas) {
            areaList.add(area);
        }
        areaList.add("手动输入");
        displayAreas = areaList.toArray(new String[areaList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(displayAreas, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String code = "";
                if (which < codes.length) {
                    code = codes[which];
                }
                edtAreaCode.setText(code);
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
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Initializes the SMS SDK with the app key and secret from Consts and builds the handler that
     * turns SDK results into afterSendCode calls.
     */
    private void initMob() {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {

            @Override
            public void afterEvent(int event, int result, final Object data) {
                // data is turned into text only for the log line; null is logged as an empty
                // string.
                String dataString = data != null ? data.toString() : "";
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + dataString);
                // Only RESULT_COMPLETE counts as success. A successful event 2 (code sent) moves on
                // through afterSendCode(true), and other successful events are only logged. Any
                // other result, for any event, is reported as a failed send.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    // 根据result来判断操作的成功或失败
                    // 回调完成
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        // 提交验证码成功
                        LogUtil.d(TAG, "提交验证成功");
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        // 获取验证码成功
                        LogUtil.d(TAG, "获取验证码成功");
                        // afterSendCode does its own destroyed check and UI-thread hop, so calling
                        // it from the SDK callback is enough.
                        afterSendCode(true);
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        // 返回支持发送验证码的国家列表
                        LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                    }
                } else {
                    // 验证码发送失败
                    afterSendCode(false);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler stays registered until destroy, so SDK events that arrive while this
        // screen is paused still reach it. Unregistering first avoids a second registration.
        if (eh != null) {
            SMSSDK.unregisterEventHandler(eh);
            SMSSDK.registerEventHandler(eh);
        }
    }

    @Override
    protected void onDestroy() {
        // Both null checks cover the early exit in onCreate, where neither the handler nor the
        // receiver is set up.
        super.onDestroy();
        if (eh != null) {
            SMSSDK.unregisterEventHandler(eh);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * The progress dialog cannot be cancelled and stays up across both steps: the server check
     * here and then the SMS request. A true result means the number is taken, so it shows a toast
     * and stops; a failure shows a generic toast.
     */
    private void sendCode() {
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCancelable(false);
        loadingProgress.show();
        OthersAPI.checkMobileExist(mobile, areaCode, new ResultCallback<Boolean>() {
            @Override
            public void onFailure(RequestError e) {
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final Boolean data) {
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data) {
                            loadingProgress.dismiss();
                            Toast.makeText(context, "抱歉,该手机号已经注册过了,不能用来绑定新号", Toast.LENGTH_LONG).show();
                        } else {
                            // The progress dialog is left open here; afterSendCode dismisses it
                            // once the SDK reports a result.
                            SMSSDK.getVerificationCode(areaCode, mobile);
                        }
                    }
                });
            }
        });
    }

    /**
     * On success the check screen receives mobile, areaCode and password; this screen is not
     * finished here and stays underneath until BROADCAST_CLOSE arrives or the user leaves.
     * loadingProgress is null-checked because only sendCode creates it.
     */
    private void afterSendCode(final boolean success) {
        if(activityDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingProgress != null) {
                    loadingProgress.dismiss();
                }
                if (success) {
                    startActivity(OtherBindMobileCheckActivity.createIntent(
                            context,
                            mobile,
                            areaCode,
                            password
                    ));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Password must be 6 to 20 characters after trimming. With area code 86 the number must pass
     * ValidateUtil.isMobileNO; any other code, an empty one included, only needs more than 3
     * characters. For example "+1" becomes "1", so "5551234" passes and "123" fails.
     */
    private boolean checkEnable() {
        String mobile = edtMobile.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim().replace("+", "");
        int passwordLength = password.length();
        if (!(passwordLength > 5 && passwordLength < 21)) {
            return false;
        }
        if ("86".equals(areaCode)) {
            if (!ValidateUtil.isMobileNO(mobile)) {
                return false;
            }
            return true;
        } else {
            if (mobile.length() <= 3) {
                return false;
            }
            return true;
        }
    }

    /**
     * Same number rule as checkEnable, plus a toast when it fails.
     */
    private boolean checkMobile() {
        String mobile = edtMobile.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim().replace("+", "");
        boolean valid = false;
        if ("86".equals(areaCode)) {
            valid = ValidateUtil.isMobileNO(mobile);
        } else {
            valid = mobile.length() > 3;
        }
        if (valid == false) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Same 6 to 20 character rule as checkEnable, plus a toast when it fails.
     */
    private boolean checkPassword() {
        String password = edtPassword.getText().toString().trim();
        boolean valid = password.length() > 5 && password.length() < 21;
        if (valid == false) {
            Toast.makeText(context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Finishes on any intent it receives; the filter registered in onCreate limits these to
     * BROADCAST_CLOSE.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
