/*
 * Lets a user whose account has neither a mobile number nor an email stored bind an email and
 * password to the account identified by the device UUID. onCreate leaves at once if either value
 * is already stored; otherwise initComponent sets up the views and bindEvent wires the listeners.
 * The next button runs nextAction, which validates both fields, locks the button and calls
 * AccountAPI.bindEmailByUUID. Both callbacks move to the UI thread, where failure restores the
 * button and shows an error toast and success shows a dialog that closes the screen. A link swaps
 * this screen for the mobile binding one.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.CommonUtil;
import com.miveto.momo.utils.ValidateUtil;

import org.json.JSONObject;

public class OtherBindEmailActivity extends BaseActivity {

    private EditText edtEmail;
    private EditText edtPassword;
    private Button btnNext;
    /**
     * Created anew on each submit in nextAction and dismissed by whichever request callback fires.
     */
    private LoadingProgress loadingProgress;

    /**
     * Trimmed copies of the inputs, captured in nextAction at submit time and used only for the
     * request.
     */
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_other_bind_email);

        UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
        // A stored mobile or a stored email counts as already bound; the return after finish keeps
        // initComponent and bindEvent from running.
        if (!TextUtils.isEmpty(userSharedPreferencesUtil.getMobile()) ||
                !TextUtils.isEmpty(userSharedPreferencesUtil.getEmail())) {
            Toast.makeText(context, "已经绑定过账号了,无需再次绑定", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("绑定账号");
        tvNavRight.setVisibility(View.GONE);

        edtEmail = (EditText) findViewById(R.id.edt_email);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btnNext = (Button) findViewById(R.id.btn_next);
        View tvGoBindMobile = findViewById(R.id.tv_by_mobile);
        // The switch-to-mobile link is shown only when AppUtil.regOrder() contains "mobile"; the
        // loop does not stop early, so repeated entries change nothing.
        String regOrders[] = AppUtil.regOrder();
        boolean found = false;
        for (String regOrder : regOrders) {
            if ("mobile".equals(regOrder)) {
                found = true;
            }
        }
        if (found) {
            tvGoBindMobile.setVisibility(View.VISIBLE);
        } else {
            tvGoBindMobile.setVisibility(View.GONE);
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
        edtEmail.addTextChangedListener(new TextWatcher() {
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
        findViewById(R.id.tv_by_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, OtherBindMobileActivity.class));
                finish();
            }
        });
    }

    /**
     * Email is checked before password, so only the first failing field shows a toast; checkEnable
     * repeats both rules without a toast. Values are trimmed, so "  abc123 " is sent as "abc123".
     */
    private void nextAction() {
        if (!checkEmail()) {
            return;
        }
        if (!checkPassword()) {
            return;
        }
        if (!checkEnable()) {
            return;
        }
        email = edtEmail.getText().toString().trim();
        password = edtPassword.getText().toString().trim();
        // Dimming and disabling the button blocks a second submit while the request is pending;
        // only the failure path turns it back on, since success ends in a dialog that finishes the
        // screen.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        loadingProgress = new LoadingProgress(context, "正在绑定");
        loadingProgress.show();
        AccountAPI.bindEmailByUUID(CommonUtil.getUUID(context), email, password, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {
                // Skips UI work if the screen is already gone, then posts to the UI thread so the
                // view changes run there whatever thread the callback uses.
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1);
                        btnNext.setEnabled(true);
                        loadingProgress.dismiss();
                        String msg;
                        // Four error codes get their own message; every other code, network
                        // failures included, falls to the default message.
                        switch (error.errorCode) {
                            case 1001020:
                                msg = "抱歉，该邮箱已经被注册";
                                break;
                            case 1001030:
                                msg = "抱歉，邮箱格式不正确";
                                break;
                            case 1001040:
                                msg = "抱歉，验证码不正确";
                                break;
                            case 1002010:
                                msg = "抱歉, 已经绑定过了,不能重复绑定";
                                break;
                            default:
                                msg = "抱歉，网络异常或该账号已被注册";
                                break;
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // Profile sync starts before the destroyed check, so it runs even if the screen
                // has closed meanwhile.
                UserAPI.syncMyInfoAndDoFurtherAction(null);
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // The dialog cannot be cancelled, so its button is the only way out, and
                        // that button finishes the screen.
                        new AlertDialog.Builder(context)
                                .setMessage("绑定成功")
                                .setCancelable(false)
                                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }

    /**
     * True only when the trimmed password is 6 to 20 characters and the trimmed email passes
     * ValidateUtil.isEmail; for example 5 characters gives false, 20 gives true and 21 gives
     * false.
     */
    private boolean checkEnable() {
        String email = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        return password.length() > 5 && password.length() < 21
                && ValidateUtil.isEmail(email);
    }

    /**
     * Same email rule as checkEnable, plus a toast when it fails.
     */
    private boolean checkEmail() {
        String email = edtEmail.getText().toString().trim();
        boolean valid = ValidateUtil.isEmail(email);
        if (valid == false) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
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
}
