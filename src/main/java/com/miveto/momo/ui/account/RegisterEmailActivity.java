/*
 * Runs the final step of email sign-up: checks that the incoming NewAccount already holds every
 * profile field, takes an email and password, and registers them with AccountAPI together with the
 * profile data. On success it stores the returned login and uploads the avatar file, and whether
 * or not that upload succeeds it calls finishRegister, which resets the application and restarts
 * MainActivity in a fresh task. Each network callback first checks activityDestroyed and then
 * posts its work to the UI thread. Depending on AppUtil.regOrder the screen also offers a link to
 * mobile sign-up and a skip button that opens RegisterUUIDActivity.
 */
package com.miveto.momo.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppHelper;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.OnlineConfigUtil;
import com.miveto.momo.helpers.UsageStateUtil;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.models.LoginUser;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册-邮箱
 */
public class RegisterEmailActivity extends BaseActivity {
    /**
     * Carries the profile from the previous screen; onCreate requires all of its fields and
     * nextAction sends them with the registration request.
     */
    private NewAccount account;
    private EditText edtEmail;
    private EditText edtPassword;
    private Button btnNext;
    private LoadingProgress loginLoading;

    /**
     * Captured only when nextAction submits; the success path records this email.
     */
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_email);

        Intent data = getIntent();
        if (data.hasExtra(NewAccount.KEY_NEW_ACCOUNT)) {
            account = (NewAccount) data.getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        }

        // These checks repeat the completeness rules of the profile screen (avatar, name, birthday
        // not 1L, hometown, gender not 0), except that the name only has to be non-empty; an
        // incomplete account toasts and closes the screen before any views are set up.
        if (account == null || TextUtils.isEmpty(account.avatarFile)) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (TextUtils.isEmpty(account.name)) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (account.birthday == 1L) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (TextUtils.isEmpty(AppUtil.hometown(account.country, account.province, account.city))) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (account.gender == 0) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initComponent();
        bindEvent();
    }

    public static Intent createIntent(Context context, NewAccount account) {
        Intent intent = new Intent(context, RegisterEmailActivity.class);
        intent.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("设置账号");
        tvNavRight.setText("跳过");

        edtEmail = findViewById(R.id.edt_email);
        edtPassword = findViewById(R.id.edt_password);
        btnNext = findViewById(R.id.btn_next);

        View tvRegisterMobile = findViewById(R.id.tv_register_mobile);

        boolean showSkip = false;
        boolean showRegisterMobile = false;

        // The skip button appears only when regOrder contains "uuid", and the mobile sign-up link
        // only when it contains "mobile"; the order of entries does not matter here.
        String[] regOrder = AppUtil.regOrder();

        for (String ro : regOrder) {
            if ("uuid".equals(ro)) {
                showSkip= true;
            }
            if ("mobile".equals(ro)) {
                showRegisterMobile = true;
            }
        }

        if (showRegisterMobile) {
            tvRegisterMobile.setVisibility(View.VISIBLE);
        } else {
            tvRegisterMobile.setVisibility(View.GONE);
        }

        if (!showSkip) {
            tvNavRight.setVisibility(View.GONE);
        }

        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterEmailActivity.this.finish();
            }
        });

        // Both watchers re-run checkEnable after every edit to either field.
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

        // Finishing here removes this screen, so backing out of mobile sign-up returns to the
        // profile screen; the skip button below opens the UUID screen without finishing.
        findViewById(R.id.tv_register_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(RegisterMobileActivity.createIntent(context, account));
                finish();
            }
        });

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(RegisterUUIDActivity.createIntent(context, account));
            }
        });
    }

    private void nextAction() {
        // checkEmail and checkPassword each show their own toast, so the user learns which field
        // is wrong; checkEnable then applies both rules together without a message.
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

        // Dimming and disabling the button and showing a non-cancelable progress dialog keep the
        // user from sending a second registration while this one is pending; the failure path and
        // finishRegister undo both.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);

        loginLoading = new LoadingProgress(context, "正在创建账号");
        loginLoading.setCancelable(false);
        loginLoading.show();

        // Profile fields travel as strings; gender is 1 or 2 and birthday is seconds since the
        // epoch, both turned into text by concatenation, so gender 2 becomes "2".
        HashMap<String, String> info = new HashMap<>();
        info.put("nickname", account.name);
        info.put("gender", account.gender + "");
        info.put("birthday", account.birthday + "");
        info.put("country", account.country);
        info.put("province", account.province);
        info.put("city", account.city);

        AccountAPI.registerByEmail(email, password, info, new ResultCallback<LoginUser>() {
            @Override
            public void onFailure(final RequestError error) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setAlpha(1.0f);
                        btnNext.setEnabled(true);
                        loginLoading.dismiss();

                        String msg = "抱歉，网络异常或该账号已被注册";
                        // Three server codes get specific messages; any other code keeps the
                        // general message about a network error or an already registered account.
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
                        }

                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCompletion(final LoginUser loginUser) {
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The token and user info are saved before the avatar upload is started.
                        AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);

                        // 更新头像
                        UserAPI.updateAvatarByOSS(account.avatarFile, new ResultCallback<String>() {
                            @Override
                            public void onFailure(RequestError error) {
                                if (activityDestroyed()) {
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
                            public void onCompletion(String t) {
                                if (activityDestroyed()) {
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

                        // Runs right after the upload is started rather than after it ends,
                        // recording the account as "email:" plus the address under keyLogAccount.
                        String log = "email:" + email;
                        UsageStateUtil.getInstance().setString(UsageStateUtil.keyLogAccount, log);
                    }
                });
            }
        });
    }

    /**
     * True when the trimmed password has 6 to 20 characters and the trimmed email passes
     * ValidateUtil.isEmail; a 6-character password passes, a 21-character one fails.
     */
    private boolean checkEnable() {
        String email = edtEmail.getText().toString().trim();

        int p = edtPassword.getText().toString().trim().length();

        return p > 5 && p < 21 && ValidateUtil.isEmail(email);
    }

    private boolean checkEmail() {
        boolean isEmail = ValidateUtil.isEmail(edtEmail.getText().toString().trim());
        if (!isEmail) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
        }
        return isEmail;
    }

    private boolean checkPassword() {
        // Same length rule as checkEnable: the trimmed length must be above 5 and below 21, that
        // is 6 to 20 inclusive.
        int p = edtPassword.getText().toString().trim().length();
        boolean valid = p > 5 && p < 21;
        if (!valid) {
            Toast.makeText(context, "密码长度至少6位,不能多于21位", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Restores the button and closes the progress dialog, then resets application state and starts
     * fetching online configuration with null arguments; the toast uses the application context
     * because this activity is about to be cleared from the task.
     */
    private void finishRegister() {
        btnNext.setAlpha(1.0f);
        btnNext.setEnabled(true);
        loginLoading.dismiss();
        Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();

        MyApplication application = MyApplication.getApplication();
        application.reset();

        // 启动fetch config
        OnlineConfigUtil.startGetConfigs(null, null);

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, including the sign-up
        // screens, so MainActivity becomes the only screen and back cannot return to registration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

}
