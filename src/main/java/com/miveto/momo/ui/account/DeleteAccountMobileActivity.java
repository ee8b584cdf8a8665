/*
 * Collects a phone number, area code and password for deleting an account and checks them on the
 * device. It then asks the server whether the number is registered and has the SMS SDK send a
 * verification code. Text watchers re-run checkEnable on each edit, and the Next button runs the
 * full checks plus a confirmation dialog whose confirm button calls sendCode. The SDK reports back
 * through the event handler built in initMob, which is registered in onResume and unregistered in
 * onPause. afterSendCode moves that result onto the UI thread and, on success, opens the check
 * screen with the three values. The mobile, areaCode and password fields are set only when Next
 * passes its checks, and sendCode and afterSendCode read those stored copies rather than the
 * inputs.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.AreaCodeConst;
import com.miveto.momo.utils.ValidateUtil;

import java.util.ArrayList;

public class DeleteAccountMobileActivity extends BaseActivity {
    private EditText edtMobile;

    private EditText edtPassword;

    private EditText edtAreaCode;

    private Button btnNext;

    private String password;
    private String mobile;

    /**
     * Placeholder until nextAction overwrites it with the area code field's text, minus any "+".
     */
    private String areaCode = "86";

    private LoadingProgress loadingProgress;

    /**
     * Built once in initMob; onResume and onPause register and unregister it with the SMS SDK.
     */
    EventHandler eh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity_delete_mobile);
        // The SDK is initialised and the handler built before the views, so eh already exists when
        // onResume first runs.
        initMob();
        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("验证账号");

        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    }

    /**
     * checkMobile and checkPassword run first so the toast names the bad input; checkEnable then
     * repeats both rules silently as a last gate.
     */
    private void nextAction(){
        if(!checkMobile()) {
            return;
        }
        if(!checkPassword()) {
            return;
        }

        if(!checkEnable()){
            return;
        }

        mobile = edtMobile.getText().toString().trim();
        password = edtPassword.getText().toString().trim();
        areaCode = edtAreaCode.getText().toString().trim();
        // The field may show "+852"; the stored value becomes "852" for both the server check and
        // the SMS request.
        areaCode = areaCode.replace("+", "");

        // For example, area code "852" and mobile "12345678" are shown as "(+852)12345678" so the
        // user can confirm the target number.
        String fullMobile = "(+" + areaCode + ")" + mobile;

        new AlertDialog.Builder(context).setTitle("确认手机号码")
                .setMessage("我们将发送验证码至\n" + fullMobile)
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
     * The picker lists every area from AreaCodeConst with a manual-entry item appended last. Item
     * indexes line up with codes, so the appended item's index equals codes.length.
     */
    private void choiceAreaCodeAction(){
        final String[] areas = AreaCodeConst.areas();
        final String[] codes = AreaCodeConst.codes();

        ArrayList<String> areasList = new ArrayList<>();
        for(String area :areas) {
            areasList.add(area);
        }
        areasList.add("手动输入");

        String[] areaDatas = areasList.toArray(new String[areasList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(areaDatas, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String code = "";
                // Any index at or beyond codes.length, including the manual-entry item, leaves
                // code empty and clears the field.
                if(which < codes.length) {
                    code = codes[which];
                }
                edtAreaCode.setText(code);
                if(TextUtils.isEmpty(code)) {
                    // With the picker listener removed and the field made focusable, later taps
                    // edit the text instead of reopening the dialog.
                    edtAreaCode.setOnClickListener(null);// 取消跳转事件
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();

                    // One second later the field takes focus and the soft keyboard is requested
                    // for it.
                    edtAreaCode.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edtAreaCode.requestFocus();
                            InputMethodManager inputManager = (InputMethodManager) edtAreaCode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(edtAreaCode, 0);
                        }
                    }, 1000);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // 手机号码验证

    private void initMob() {
        // The SDK is initialised with the app key and secret from Consts.Mob before any
        // verification request is made.
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                String info = data != null ? data.toString() : "";
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + info);
                // On a completed result, only EVENT_GET_VERIFICATION_CODE moves the flow forward;
                // the other completed events are only logged. Any result that is not
                // RESULT_COMPLETE calls afterSendCode(false), whatever the event.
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eh != null) {
            // The handler is attached only while this screen is in the foreground. A result that
            // arrives after onPause, for example while the check screen is open, never reaches
            // this handler.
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

    private void sendCode() {

        // The progress dialog cannot be dismissed by an outside tap. On failure or an unregistered
        // number it is closed here; otherwise it stays up until afterSendCode closes it once the
        // SDK answers.
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();

        OthersAPI.checkMobileExist(mobile, areaCode, new ResultCallback<Boolean>() {
            @Override
            public void onFailure(final RequestError error) {
                // The callback can arrive after the screen is gone, so it returns before touching
                // any views.
                if(activityDestroyed()) {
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

            @Override
            public void onCompletion(final Boolean exist) {
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!exist) {
                            loadingProgress.dismiss();
                            Toast.makeText(context, "该手机号未注册", Toast.LENGTH_LONG).show();
                        } else {
                            // The code is requested only for a registered number; the outcome
                            // comes back through eh.
                            SMSSDK.getVerificationCode(areaCode, mobile);
                        }
                    }
                });

            }

        });

    }

    private void afterSendCode(final boolean success){
        if(activityDestroyed()) {
            return;
        }
        // SDK events are handled on the UI thread here, which dismisses the progress dialog and
        // either moves to the next screen or shows a toast.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingProgress != null) {
                    loadingProgress.dismiss();
                }
                if(success) {
                    // The values stored by nextAction, not the current field text, are passed on,
                    // so edits made after confirming have no effect.
                    startActivity(DeleteAccountMobileCheckActivity.createIntent(context, mobile, areaCode, password));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns true only when the trimmed password is 6 to 20 characters and the mobile suits the
     * area code. With "86" (or "+86") the number must pass ValidateUtil.isMobileNO. Any other area
     * code, including an empty one, needs more than 3 characters, so "1234" passes and "123"
     * fails.
     */
    private boolean checkEnable(){
        String mobile = edtMobile.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim().replace("+", "");

        boolean enable = false;
        int pLen = password.length();
        // pLen 6 through 20 passes; 5 or 21 returns false at once without checking the mobile.
        if(pLen > 5 && pLen < 21) {
            enable = true;
        } else {
            return false;
        }

        if("86".equals(areaCode)) {
            if(ValidateUtil.isMobileNO(mobile)) {
                enable = true;
            } else {
                enable = false;
            }
        } else {
            if(mobile.length() > 3) {
                enable = true;
            } else {
                enable = false;
            }
        }

        return enable;
    }

    /**
     * Uses the same mobile rule as checkEnable but shows a toast when the number fails.
     */
    private boolean checkMobile() {
        String mobile = edtMobile.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim().replace("+", "");

        boolean valid = false;
        if("86".equals(areaCode)) {
            valid = ValidateUtil.isMobileNO(mobile);
        } else {
            if(mobile.length() > 3) {
                valid = true;
            } else {
                valid = false;
            }
        }

        if(!valid){
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Uses the same 6 to 20 character rule as checkEnable and shows a toast when the password
     * fails.
     */
    private boolean checkPassword() {
        String password = edtPassword.getText().toString().trim();

        boolean valid = false;
        int len = password.length();
        if(len > 5 && len < 21) {
            valid = true;
        }

        if(!valid) {
            Toast.makeText(context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }
}
