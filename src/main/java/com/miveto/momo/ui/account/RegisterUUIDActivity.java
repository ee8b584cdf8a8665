/*
 * Final registration step for signing up by device rather than by phone: it registers the profile
 * from the intent against this device's UUID as soon as the screen opens. onCreate first requires
 * the NewAccount to have an avatar, a name, a hometown, a birthday other than 1 and a gender other
 * than 0; otherwise it closes with a prompt. register sends the profile to
 * AccountAPI.registerByUUID. A 1001020 failure hands over to login with the same UUID, and other
 * failures enable a retry. Success saves the login and uploads the avatar, and finishRegister then
 * opens MainActivity in a fresh task.
 */
package com.miveto.momo.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppHelper;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.OnlineConfigUtil;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.models.LoginUser;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 注册，设备
 */
public class RegisterUUIDActivity extends BaseActivity {

    /**
     * Shows progress or failure text and also works as a retry button.
     */
    private TextView tvTips;

    /**
     * Replaced on each register call; it is dismissed on failure, in login's failure path, or in
     * finishRegister.
     */
    private LoadingProgress loginLoading;

    /**
     * Stays null if the extra is missing, in which case onCreate finishes before register can read
     * it.
     */
    private NewAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_uuid);
        Intent i = getIntent();
        if(i.hasExtra(NewAccount.KEY_NEW_ACCOUNT)) {
            account = (NewAccount) i.getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        }
        // Every profile field must be present before anything is sent; the hometown check passes
        // only if AppUtil.hometown returns non-empty text for the three parts.
        if(account !=null && !TextUtils.isEmpty(account.avatarFile) && !TextUtils.isEmpty(account.name)
                && account.birthday != 1
                && !TextUtils.isEmpty(AppUtil.hometown(account.country, account.province, account.city))
                && account.gender != 0) {
            // Views are set up before register runs because register writes to tvTips, and
            // registration then starts without any user action.
            initComponent();
            bindEvent();
            register();
        } else {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    public static Intent createIntent(Context context, NewAccount account) {
        Intent i = new Intent(context, RegisterUUIDActivity.class);
        i.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        return i;
    }


    private void initComponent() {
        initNavigationBar();
        tvNavRight.setText("重试");
        // The retry button starts disabled; only a failed register enables it.
        setNavRightEnable(false);

        tvTips = (TextView) findViewById(R.id.tv_tips);
    }

    private void bindEvent() {

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        tvTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * Each call, whether from onCreate or from either retry tap, builds the same profile map as
     * the mobile flow and registers it with the UUID from CommonUtil.getUUID.
     */
    private void register() {
        tvTips.setText("正在创建账号...");
        loginLoading = new LoadingProgress(context, "正在创建账号");
        loginLoading.show();

        HashMap<String, String> property = new HashMap<String, String>();
        property.put("nickname", account.name);
        property.put("gender", account.gender+"");
        property.put("birthday", account.birthday+"");
        property.put("hometown", account.country);
        property.put("province", account.province);
        property.put("city", account.city);

        AccountAPI.registerByUUID(CommonUtil.getUUID(context), property, new ResultCallback<LoginUser>() {
            @Override
            public void onFailure(final RequestError error) {
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNavRightEnable(true);
                        String tips;
                        // On 1001020 the loader stays showing and login takes over, dismissing it
                        // itself; the other codes dismiss the loader, show a toast and display the
                        // retry hint.
                        switch (error.errorCode){
                            case 1001020:
                                login();
                                return;
                            case 1001030:
                                tips = "抱歉，邮箱格式不正确";
                                break;
                            case 1001040:
                                tips = "抱歉，验证码不正确";
                                break;
                            default:
                                tips = "抱歉，网络异常或该账号已被注册";

                        }
                        loginLoading.dismiss();
                        Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
                        tvTips.setText("注册失败,请重试");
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
                        // Registration finishes whether the avatar upload succeeds or fails, so
                        // the account does not depend on the avatar.
                        AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);

                        UserAPI.updateAvatarByOSS(account.avatarFile, new ResultCallback<String>() {
                            @Override
                            public void onFailure(RequestError error) {
                                RegisterUUIDActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishRegister();
                                    }
                                });
                            }

                            @Override
                            public void onCompletion(String s) {
                                RegisterUUIDActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishRegister();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shared end of both registration and login: it dismisses the loader, resets app state, starts
     * the online config fetch and opens MainActivity with NEW_TASK and CLEAR_TASK, so this flow
     * leaves the back stack.
     */
    private void finishRegister() {
        loginLoading.dismiss();

        Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
        MyApplication.getApplication().reset();
        OnlineConfigUtil.startGetConfigs(null, null);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // 直接登陆
    private void login() {
        // Reached only when registration reports 1001020, and logs in with the same UUID instead.
        // On success it saves the login and finishes the same way as a registration; on failure it
        // dismisses the loader and shows a generic error, while the retry button stays enabled
        // from the register failure.
        AccountAPI.loginByUUID(CommonUtil.getUUID(context), new ResultCallback<LoginUser>() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginLoading.dismiss();
                        Toast.makeText(context, "出错了", Toast.LENGTH_LONG).show();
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
                        AppHelper.saveTokenAndUserInfoOfLoginUser(loginUser);
                        finishRegister();
                    }
                });
            }
        });
    }
}
