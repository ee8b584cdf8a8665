/*
 * Menu screen for users who cannot sign in. Its rows open password recovery by mobile or by email,
 * and a help link opens an account help page in CommonWebActivity; the back icon closes the
 * screen.
 */
package com.miveto.momo.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.ui.activitys.CommonWebActivity;
import com.miveto.momo.ui.base.BaseActivity;

public class LoginProblemsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_login_problems);

        initComponent();
        bindEvent();
    }

    /**
     * 初始化控件
     */
    private void initComponent() {

        //设置标题
        initNavigationBar();
        // The navigation bar must be set up by initNavigationBar before tvNavTitle and ivNavLeft
        // are used here and in bindEvent.
        tvNavTitle.setText("登录遇到问题");

    }


    /**
     * 给控件绑定事件
     */
    private void bindEvent() {

        //返回
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginProblemsActivity.this.finish();
            }
        });

        //通过手机找回密码
        findViewById(R.id.layout_mobile_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, FindPasswordByMobileActivity.class));
            }
        });

        // 通过邮箱找回密码
        findViewById(R.id.layout_email_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, FindPasswordByEmailActivity.class));
            }
        });

        // 查看账号帮助
        findViewById(R.id.tv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help page path is appended to the configured home page base URL, and unlike
                // the agreement links on the login screen it has no offline asset fallback.
                String url = AppConfig.getInstance().homepageBaseURL + "/help/account";
                startActivity(CommonWebActivity.createIntent(context, url));
            }
        });

    }
}
