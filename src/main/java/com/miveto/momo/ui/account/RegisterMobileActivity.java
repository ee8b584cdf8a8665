/*
 * Collects a phone number, international area code and password to register a new account, after a
 * profile check, and sends an SMS verification code before moving to the code-entry screen. The
 * Next button runs the local checks, then a confirm dialog, then sendCode, which asks the server
 * whether the number is already registered and, if not, asks SMSSDK for a code. The SDK result
 * comes back through the EventHandler built in initMob, registered in onResume and unregistered in
 * onPause, and afterSendCode then opens RegisterMobileCheckActivity. The mobile, areaCode and
 * password fields are captured in nextAction and later read by those async callbacks.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class RegisterMobileActivity extends BaseActivity {

    /**
     * Defaults to "86" and is overwritten in nextAction with the field text minus any "+". That
     * value goes to the existence check, SMSSDK and the next screen.
     */
    private String areaCode = "86";
    /**
     * Set only in nextAction, before sendCode runs, so the network and SMS callbacks send the
     * values that were confirmed in the dialog.
     */
    private String mobile;
    private String password;

    private NewAccount account;

    /**
     * A new instance is made on each sendCode call. It stays shown after a "not registered" reply
     * and is dismissed only in afterSendCode, so it covers the whole SMS request.
     */
    private LoadingProgress loadingProgress;

    private EditText edtMobile;
    private EditText edtPassword;
    private EditText edtAreaCode;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity_register_mobile);

        Intent intent = getIntent();
        if (intent.hasExtra(NewAccount.KEY_NEW_ACCOUNT)) {
            account = (NewAccount) intent.getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        }
        // Finishes at once unless the passed account has an avatar file, a name, a non-empty
        // hometown built from country, province and city, a non-zero gender, and a birthday other
        // than 1. In that case initMob never runs, so eh stays null.
        if (account == null
                || TextUtils.isEmpty(account.avatarFile)
                || TextUtils.isEmpty(account.name)
                || account.birthday == 1
                || TextUtils.isEmpty(
                AppUtil.hometown(account.country, account.province, account.city))
                || account.gender == 0) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initMob();
            initComponent();
            bindEvent();
        }
    }

    /**
     * Callers must pass the account under NewAccount.KEY_NEW_ACCOUNT through this intent, because
     * onCreate closes the screen without it.
     */
    public static Intent createIntent(Context context, NewAccount account) {
        Intent intent = new Intent(context, RegisterMobileActivity.class);
        intent.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("设置账号");
        tvNavRight.setText("跳过");

        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);
        btnNext = (Button) findViewById(R.id.btn_next);

        View tv_register_email = findViewById(R.id.tv_register_email);

        boolean hasEmail = false;
        boolean hasUUID = false;

        // Scans the configured registration types. An "email" entry shows the email-registration
        // link, and a "uuid" entry keeps the skip button in the nav bar. Order and duplicates do
        // not matter here.
        String[] regOrder = AppUtil.regOrder();
        for (String type : regOrder) {
            if ("email".equals(type)) {
                hasEmail = true;
            }
            if ("uuid".equals(type)) {
                hasUUID = true;
            }
        }

        if (hasEmail) {
            tv_register_email.setVisibility(View.VISIBLE);
        } else {
            tv_register_email.setVisibility(View.GONE);
        }

        if (!hasUUID) {
            tvNavRight.setVisibility(View.GONE);
        }

        checkEnable();
    }

    private void bindEvent() {
        // 返回按钮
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

        // 发送验证码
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

        // Switching to email registration finishes this screen. The skip action below starts the
        // UUID screen and leaves this one on the back stack.
        findViewById(R.id.tv_register_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(RegisterEmailActivity.createIntent(context, account));
                finish();
            }
        });

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(RegisterUUIDActivity.createIntent(context, account));
            }
        });
    }

    /**
     * Each check runs in order and stops at the first failure. checkMobile and checkPassword show
     * their own toast, and checkEnable repeats both rules without a message.
     */
    private void nextAction() {

        if (!checkMobile()) return;
        if (!checkPassword()) return;
        if (!checkEnable()) return;

        mobile = edtMobile.getText().toString().trim();
        password = edtPassword.getText().toString().trim();

        // Accepts the code typed with or without a plus sign. For example, "+86" becomes "86", and
        // the dialog then shows "(+86)" followed by the number.
        areaCode = edtAreaCode.getText().toString().trim();
        areaCode = areaCode.replace("+", "");

        String mobileStr = "(+" + areaCode + ")" + mobile;
        new AlertDialog.Builder(context)
                .setTitle("确认手机号码")
                .setMessage("我们将发送验证码至\n"
                        + mobileStr)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendCode();
                    }
                })
                .setNegativeButton(R.string.modificaiton, null)
                .show();
    }

    /**
     * Offers every entry from AreaCodeConst.areas() plus a trailing manual-entry item. The chosen
     * index is mapped into codes() by position, so the two arrays are read as parallel.
     */
    private void choiceAreaCodeAction() {
        final String[] area = AreaCodeConst.areas();
        final String[] codes = AreaCodeConst.codes();

        final List<String> areaAndOther = new ArrayList<>();
        for (String a : area) {
            areaAndOther.add(a);
        }
        areaAndOther.add("手动输入");

        final String[] areas = areaAndOther.toArray(new String[areaAndOther.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(areas, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String codeStr = "";
                // Any index at or beyond codes.length yields an empty code. This includes the
                // appended manual item when codes has no more entries than areas, and it clears
                // the field and switches to manual mode.
                if (i < codes.length) {
                    codeStr = codes[i];
                }
                edtAreaCode.setText(codeStr);

                // 手动输入：允许直接编辑区号并弹出键盘
                if (TextUtils.isEmpty(codeStr)) {
                    // Removes the picker listener so that later taps edit the text instead of
                    // reopening the list. The field is made focusable, and focus plus the soft
                    // keyboard are requested after a 1000 ms delay, once the dialog click has been
                    // handled.
                    edtAreaCode.setOnClickListener(null);
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();
                    edtAreaCode.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edtAreaCode.requestFocus();
                            InputMethodManager imm = (InputMethodManager)
                                    edtAreaCode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edtAreaCode, 0);
                        }
                    }, 1000);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stays null until initMob runs, which happens only when the account passes the check in
     * onCreate.
     */
    EventHandler eh;

    private void initMob() {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);
        eh = new EventHandler() {

            @Override
            public void afterEvent(int event, int result, Object data) {
                String message = "";
                if (data != null) {
                    message = data.toString();
                }
                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + message);

                // Only a completed EVENT_GET_VERIFICATION_CODE moves the flow forward. Any
                // non-complete result, for any event type, is reported through
                // afterSendCode(false) as a failed send.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    //回调完成
                    switch (event) {
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
                            //提交验证码成功
                            LogUtil.d(TAG, "提交验证成功");
                            break;
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE:
                            //获取验证码成功
                            LogUtil.d(TAG, "获取验证码成功");
                            afterSendCode(true);
                            break;
                        case SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES:
                            //返回支持发送验证码的国家列表
                            LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                            break;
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
        // The null check covers the path where onCreate rejected the account and never built the
        // handler.
        if (eh != null) {
            SMSSDK.registerEventHandler(eh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (eh != null) {
            SMSSDK.unregisterEventHandler(eh);
        }
    }

    /**
     * Both callbacks return early once the activity is destroyed, and they switch to the UI thread
     * before touching the dialog or showing toasts.
     */
    private void sendCode() {
        // 显示进度，检查手机号是否已注册，未注册则发送验证码
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();

        OthersAPI.checkMobileExist(mobile, areaCode, new ResultCallback<Boolean>() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;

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
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // When the number already exists, the spinner is dismissed here. Otherwise
                        // it stays up while SMSSDK works, and the handler's afterSendCode closes
                        // it.
                        if (exist) {
                            loadingProgress.dismiss();
                            Toast.makeText(context, "抱歉,该手机号已经被注册过了", Toast.LENGTH_LONG).show();
                        } else {
                            SMSSDK.getVerificationCode(areaCode, mobile);
                        }
                    }
                });
            }
        });

    }

    /**
     * Runs from the SMSSDK handler and posts to the UI thread. On success it passes the account,
     * mobile, areaCode and password captured in nextAction to the verification screen; on failure
     * it only shows a toast and stays on this screen.
     */
    private void afterSendCode(final boolean success) {

        if (activityDestroyed()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Guarded because any non-complete SDK event can reach this method, even before
                // sendCode has created the progress dialog.
                if (loadingProgress != null) {
                    loadingProgress.dismiss();
                }

                if (success) {
                    startActivity(RegisterMobileCheckActivity.createIntent(context, account, mobile, areaCode, password));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Re-reads the fields instead of using the stored ones. Example: password "abc123" (6 chars)
     * with area "+86" needs ValidateUtil.isMobileNO to accept the number, while area "1" with
     * mobile "5551234" passes on length alone and "123" fails.
     */
    private boolean checkEnable() {
        String mobile = edtMobile.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim();

        areaCode = areaCode.replace("+", "");

        boolean enable = false;
        // Trimmed password length must be 6 to 20 inclusive. The same bound appears in
        // checkPassword.
        if (password.length() > 5 && password.length() < 21) {
            if ("86".equals(areaCode)) {
                if (ValidateUtil.isMobileNO(mobile)) {
                    enable = true;
                }
            } else if (mobile.length() > 3) {
                enable = true;
            }
        }
        return enable;
    }

    private boolean checkMobile() {
        String mobile = edtMobile.getText().toString().trim();
        String areaCode = edtAreaCode.getText().toString().trim();

        areaCode = areaCode.replace("+", "");

        boolean valid;
        // For mainland code 86 the number must satisfy ValidateUtil.isMobileNO. Any other code,
        // including an empty one, only needs more than three characters.
        if ("86".equals(areaCode)) {
            valid = ValidateUtil.isMobileNO(mobile);
        } else {
            valid = mobile.length() > 3;
        }

        if (!valid) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    private boolean checkPassword() {
        String password = edtPassword.getText().toString().trim();
        // Leading and trailing spaces are trimmed before counting, so "  12345 " has length 5 and
        // is rejected.
        boolean valid = password.length() > 5 && password.length() < 21;
        if (!valid) {
            Toast.makeText(context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }
}
