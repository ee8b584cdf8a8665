/*
 * Presents a sign-in form that takes an email address or phone number and a password, fills it
 * from the last account saved in UsageStateUtil, and sends either an email or a mobile login
 * request through AccountAPI. onCreate inflates the layout, then initComponent restores fields and
 * builds the clickable agreement and privacy text, and bindEvent wires the buttons. The area code
 * moves through setAreaCode, which hides its row for the default code, and is read back by login.
 * login and LoginCallback share the loginLoading field: login creates the progress dialog, and the
 * callback dismisses it, then shows an error or saves the session and restarts the task at
 * MainActivity.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppHelper;
import com.miveto.momo.helpers.OnlineConfigUtil;
import com.miveto.momo.helpers.UsageStateUtil;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.models.LoginUser;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.CommonWebActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.AreaCodeConst;
import com.miveto.momo.utils.ScreenUtil;
import com.miveto.momo.utils.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {

    private EditText edtEmail, edtPassword, edtAreaCode;
    private View layoutAreacode;
    private LoadingProgress loginLoading;
    /**
     * Area code treated as the default: setAreaCode hides the area row for it, and login falls
     * back to it when the field is blank, so a hidden row always means this code.
     */
    private String defaultAreaCode = "86";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_login);
        initComponent();
        bindEvent();
    }

    /** 初始化控件 */
    private void initComponent() {
        //设置标题
        initNavigationBar();
        tvNavTitle.setText("登录");
        tvNavRight.setText("开通账号");

        edtEmail = (EditText) findViewById(R.id.edt_email);
        edtPassword = (EditText) findViewById(R.id.edt_password);

        layoutAreacode = findViewById(R.id.layout_areacode);
        edtAreaCode = (EditText) findViewById(R.id.edt_area_code);

        try {
            // The saved value is "email:<address>" or "mobile:<number>:<area>", as written by
            // login; any exception while restoring is printed, and the fields keep whatever was
            // set before it.
            String lastAccountStr = UsageStateUtil.getInstance().getString(UsageStateUtil.keyLogAccount);
            if (!TextUtils.isEmpty(lastAccountStr)) {
                // Example: "mobile:12345:852" splits into ["mobile","12345","852"]; the number
                // fills the account field and setAreaCode("+852") shows the area row with 852.
                String[] lastAccount = lastAccountStr.split(":");
                if (lastAccount.length > 1) {
                    switch (lastAccount[0]) {
                        case "email":
                            edtEmail.setText(lastAccount[1]);
                            break;
                        case "mobile":
                            // A phone number goes into the same account field as an email, because
                            // login decides the type later by validating the text.
                            edtEmail.setText(lastAccount[1]);
                            if (lastAccount.length > 2 && !TextUtils.isEmpty(lastAccount[2])) {
                                // The "+" is added only to match the picker's code format;
                                // setAreaCode strips it again.
                                setAreaCode("+" + lastAccount[2]);
                            }
                            break;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
        String appName = this.getString(R.string.app_name);
        String appAgreement = this.getString(R.string.app_agreement);
        String appPrivacy = this.getString(R.string.app_privacy);
        // Both names are placed in this string, so the indexOf calls below always find them and
        // never return -1.
        String privacyInfo = "注册即表示同意 " + appName + " " + appAgreement + "和" + appPrivacy;
        SpannableString spannableString = new SpannableString(privacyInfo);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String agreementUrl = AppConfig.getInstance().homepageBaseURL + Consts.AgreementURL;
                // With no active network, or one that is not available, the URL switches to the
                // copy bundled under the app's assets.
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info == null || !info.isAvailable()) {
                    agreementUrl = "file:///android_asset/www" + Consts.AgreementURL;
                }
                startActivity(CommonWebActivity.createIntent(context, agreementUrl));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Drawn without an underline and in the app colour, so the link stands out only by
                // colour.
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(context, R.color.main_light));
            }
        };
        int start = privacyInfo.indexOf(appAgreement);
        int end = start + appAgreement.length();
        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String privacyUrl = AppConfig.getInstance().homepageBaseURL + Consts.PrivacyURL;
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info == null || !info.isAvailable()) {
                    privacyUrl = "file:///android_asset/www" + Consts.PrivacyURL;
                }
                startActivity(CommonWebActivity.createIntent(context, privacyUrl));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(context, R.color.main_light));
            }
        };
        int privacyStart = privacyInfo.indexOf(appPrivacy);
        int privacyEnd = privacyStart + appPrivacy.length();
        spannableString.setSpan(privacyClickableSpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPrivacy.setText(spannableString);
        // Without LinkMovementMethod the TextView does not send touches to the ClickableSpans, and
        // the links would not respond.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** 给控件绑定事件 */
    private void bindEvent() {
        //返回
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });

        //开通账号
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, RegisterCreateAccountActivity.class));
            }
        });

        //登录
        View.OnClickListener clickLoginListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        };
        findViewById(R.id.btn_login).setOnClickListener(clickLoginListener);

        //忘记密码
        findViewById(R.id.tv_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, LoginProblemsActivity.class));
            }
        });

        // The label and the area field both open the same picker; once manual entry is chosen, the
        // field's listener is removed but the label still opens it.
        findViewById(R.id.tv_area_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choiceAreaCodeAction();
            }
        });

        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choiceAreaCodeAction();
            }
        });

    }

    /** 选择区号 */
    private void choiceAreaCodeAction() {
        // codes and areas must line up index by index, since the picked row index is used directly
        // in codes.
        final String[] codes = AreaCodeConst.codes();
        String[] areas = AreaCodeConst.areas();

        List<String> items = new ArrayList<>();
        for (String a : areas) {
            items.add(a);
        }
        // The manual-entry row is added last, so its index equals codes.length and it maps to no
        // code.
        items.add("手动输入");

        String[] showItems = items.toArray(new String[items.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("选择国际区号");
        builder.setItems(showItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String code = "";
                // An index past the code list means manual entry and leaves code empty;
                // setAreaCode("") then clears the field and shows the area row, because "" is not
                // the default.
                if (i < codes.length) {
                    code = codes[i];
                }
                setAreaCode(code);

                if (TextUtils.isEmpty(code)) {     //手动输入
                    // Removing the listener stops taps on the field from reopening the picker, so
                    // the user can type into it.
                    edtAreaCode.setOnClickListener(null); //清除事件
                    edtAreaCode.setFocusableInTouchMode(true);
                    edtAreaCode.setFocusable(true);
                    edtAreaCode.clearFocus();

                    // Focus and the soft keyboard are requested only after a 1000 ms delay rather
                    // than at once.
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
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void setAreaCode(String code) {
        // Every "+" is removed, so "+86" and "86" both match the default; for example "+852"
        // becomes "852" and shows the row, while "+86" clears the field and hides it.
        String areaCode = code.replace("+", "");
        if (areaCode.equals(defaultAreaCode)) {
            edtAreaCode.setText("");
            layoutAreacode.setVisibility(View.GONE);
        } else {
            edtAreaCode.setText(areaCode);
            layoutAreacode.setVisibility(View.VISIBLE);
        }
    }

    /** 登录 */
    private void login() {
        String email = edtEmail.getText().toString().trim();
        String pwd = edtPassword.getText().toString().trim();


        String area = edtAreaCode.getText().toString().trim();
        // A blank field, including one hidden by setAreaCode, means the default code.
        if (TextUtils.isEmpty(area))
            area = defaultAreaCode;

        String accountStr = null;

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // An email skips the phone checks. Otherwise, the default area requires
        // ValidateUtil.isMobileNO, and any other area needs at least 4 characters; for example
        // area "852" with "123" is rejected because its length is 3.
        if (!ValidateUtil.isEmail(email)) {
            if ("86".equals(area)) {
                if (!ValidateUtil.isMobileNO(email)) {
                    Toast.makeText(this, "请输入正确的手机号或邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (email.length() < 4) {
                    Toast.makeText(this, "请输入正确的手机号或邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Email takes priority. Anything else that got past the checks above is sent as a mobile
        // number together with its area code.
        if (ValidateUtil.isEmail(email)) {
            accountStr = "email:" + email;
            // The progress dialog must exist before the request starts, because LoginCallback
            // dismisses loginLoading when the result comes back.
            loginLoading = new LoadingProgress(this, "登录中...");
            loginLoading.setCancelable(false);
            loginLoading.show();
            AccountAPI.loginByEmail(email, pwd, new LoginCallback(LoginCallback.LOGIN_TYPE_NORMAL));
        } else {
            accountStr = "mobile:" + email + ":" + area;
            loginLoading = new LoadingProgress(this, "登录中...");
            loginLoading.setCancelable(false);
            loginLoading.show();
            AccountAPI.loginByMobile(email, area, pwd, new LoginCallback(LoginCallback.LOGIN_TYPE_NORMAL));
        }

        // The account is stored as soon as the request is sent, before its result is known, in the
        // format initComponent parses.
        UsageStateUtil.getInstance().setString(UsageStateUtil.keyLogAccount, accountStr);
    }
    
    /**
     * Handles the login result: it ignores results that arrive after the activity is destroyed and
     * does all view work on the UI thread.
     */
    class LoginCallback implements ResultCallback<LoginUser> {
        private final static int LOGIN_TYPE_NORMAL = 1;
        private final static int LOGIN_TYPE_THIRD_PARTY = 2;

        private int loginType;
        private String loginErrMsg = "囧，出错了";

        /**
         * Any value other than the two constants leaves loginType at 0 and the default error text;
         * the normal login uses the wrong-account-or-password message.
         */
        public LoginCallback(int loginType) {
            if (loginType == LOGIN_TYPE_NORMAL) {
                this.loginType = LOGIN_TYPE_NORMAL;
                loginErrMsg = "账号或密码错误";
            } else if (loginType == LOGIN_TYPE_THIRD_PARTY) {
                this.loginType = LOGIN_TYPE_THIRD_PARTY;
                loginErrMsg = "囧，出错了";
            }
        }

        @Override
        public void onFailure(final RequestError rerror) {
            if (activityDestroyed())
                return;
            // The result is posted to the UI thread because it dismisses a dialog and shows a
            // Toast, which must run there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Relies on login having assigned loginLoading before starting the request.
                    loginLoading.dismiss();
                    Toast.makeText(LoginActivity.this, loginErrMsg, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onCompletion(final LoginUser loginUser) {
            if (activityDestroyed())
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //关闭Loading层
                    loginLoading.dismiss();

                    //保存Token和用户信息
                    AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);
                    // 清除application的用户相关信息
                    MyApplication.getApplication().reset();
                    // 同步服务器配置
                    OnlineConfigUtil.startGetConfigs(null, null);

                    // 跳转到 MainActivity
                    Intent it = new Intent(LoginActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this activity and everything else in the
                    // task, so Back from MainActivity does not return to the login screen.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                }
            });
        }
    }

    /** 隐私采集和使用的提示 */
    private void showPrivacyDialog() {

        // The dialog returns at once once the stored privacy_agree flag is true, so it appears
        // only until the user agrees.
        UsageStateUtil usageState = UsageStateUtil.getInstance();
        boolean agreePrivacy = usageState.getBoolean("privacy_agree", false);
        if (agreePrivacy) {
            return;
        }


        // The dialog is shown before its content view is set, because AlertDialog installs its own
        // layout when it is shown, and setting the content earlier would be replaced by it.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.EmptyDialog).create();
        dialog.show();
        // Not cancelable, so the dialog can close only through its yes or no button.
        dialog.setCancelable(false);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null);
        dialog.getWindow().setContentView(dialogView);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window size is a fraction of the screen: on a 1080x1920 screen it becomes 972 by
        // 1152 pixels.
        lp.width = (int) (ScreenUtil.screenWidthPixels(context) * 0.9);
        lp.height = (int) (ScreenUtil.screenHeightPixels(context) * 0.6);
        window.setAttributes(lp);

        TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_content);

        //设置内容
        String realName = this.getString(R.string.app_name);
        String agreementName = this.getString(R.string.app_agreement);
        String privacyName = this.getString(R.string.app_privacy);


        String content = "欢迎使用 " + realName + " !\n" +
                "我们依据最新的监管要求更新了" + realName + " " + agreementName + "和" + privacyName + "，特向您说明如下：\n\n" +
                "1.为了帮助您发现更多有趣的内容，会根据您的使用习惯推荐更好的内容；\n\n" +
                "2.基于您的授权，我们可能会获取您的位置等信息来推荐给您附近的内容，您可以选择拒绝或取消授权；\n\n" +
                "3.未经您的同意，我们不会从第三方获取、共享或向其提供您的信息；\n\n" +
                "您可以查询、更正、删除您的个人信息，我们也提供账户注销的渠道。\n\n" +
                "我们非常重视您的个人信息保护，关于个人信息收集和使用的详细信息，您可以点击 " + realName + " " + agreementName + "和" + privacyName + "进行了解。\n" +
                "需要您的同意，我们才能为您提供服务哦。";

        SpannableString spannableString = new SpannableString(content);

        // Each pass searches from one past the last match, so every occurrence gets its own span,
        // capped at max passes. The name appears twice in content, so the loop makes two spans and
        // then stops when indexOf returns -1.
        int agreeIdx = 0;
        int max = 10;
        int idx = 0;
        while (idx < max) {
            agreeIdx++;
            // The search starts at index 1 on the first pass, which is safe because content begins
            // with a greeting and not with the name.
            agreeIdx = content.indexOf(agreementName, agreeIdx);
            if (agreeIdx == -1) { //匹配不上, 退出循环
                break;
            }

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    String agreementUrl = AppConfig.getInstance().homepageBaseURL + Consts.AgreementURL;
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info == null || !info.isAvailable()) {
                        agreementUrl = "file:///android_asset/www" + Consts.AgreementURL;
                    }
                    startActivity(CommonWebActivity.createIntent(context, agreementUrl));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(context, R.color.main_light));
                }
            };


            spannableString.setSpan(clickableSpan, agreeIdx, agreeIdx + agreementName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            LogUtil.d(TAG, "index: " + agreeIdx);
            idx++;
        }

        // The same search repeats for the privacy name, with idx reset so this loop also gets up
        // to max spans.
        int privacyIdx = 0;
        idx = 0;
        while (idx < max) {
            privacyIdx++;
            privacyIdx = content.indexOf(privacyName, privacyIdx);
            if (privacyIdx == -1) { //匹配不上, 退出循环
                break;
            }

            ClickableSpan clickPrivacySpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    String privacyUrl = AppConfig.getInstance().homepageBaseURL + Consts.PrivacyURL;
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info == null || !info.isAvailable()) {
                        privacyUrl = "file:///android_asset/www" + Consts.PrivacyURL;
                    }
                    startActivity(CommonWebActivity.createIntent(context, privacyUrl));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(context, R.color.main_light));
                }
            };


            spannableString.setSpan(clickPrivacySpan, privacyIdx, privacyIdx + privacyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            LogUtil.d(TAG, "index: " + privacyIdx);
            idx++;
        }


        tvContent.setText(spannableString);
        // LinkMovementMethod lets the spans in the dialog text receive clicks.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        dialogView.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Agreeing stores the flag, so later calls return early and do not show the dialog
                // again.
                UsageStateUtil.getInstance().setBoolean("privacy_agree", true);
            }
        });

        dialogView.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Declining opens a second dialog that cannot be cancelled. Continuing there
                // stores the same flag, and choosing exit finishes this activity.
                new AlertDialog.Builder(context)
                        .setTitle("温馨提示")
                        .setMessage(
                                getResources().getString(R.string.app_name)
                                        + " 仅会将您的信息用于为您提供服务和改善体验，我们将全力保障您的信息安全，请您放心同意后可使用。"
                                        + "\n若您不同意本隐私政策，很遗憾我们将无法为您提供服务。"
                        )
                        .setPositiveButton("【同意并继续使用】", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                UsageStateUtil.getInstance().setBoolean("privacy_agree", true);
                            }
                        })
                        .setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                LoginActivity.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

}
