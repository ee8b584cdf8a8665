/*
 * Shows the settings rows and sends every click through one onClick switch keyed by view id.
 * Logging out first asks for confirmation in a dialog. It then clears the stored login through
 * AppHelper and starts the login screen in a fresh task.
 */
package com.miveto.momo.ui.more.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miveto.momo.R;
import com.miveto.momo.helpers.AppHelper;
import com.miveto.momo.ui.account.AccountSecurityActivity;
import com.miveto.momo.ui.account.LoginActivity;
import com.miveto.momo.ui.base.BaseActivity;

/**
 * 设置 from the Mine tab: rows to account & security, blacklist and about us, and log out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_setting);

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("设置");
    }

    private void bindEvent() {
        // One listener, this activity, serves all five views, so each id registered here needs a
        // matching case in onClick.
        ivNavLeft.setOnClickListener(this);
        findViewById(R.id.layout_account_bar).setOnClickListener(this);
        findViewById(R.id.layout_blacklist_bar).setOnClickListener(this);
        findViewById(R.id.layout_about_bar).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An id with no case falls to the empty default and does nothing.
        switch (v.getId()) {
            case R.id.ivNavLeft:
                finish();
                break;
            case R.id.layout_account_bar:
                startActivity(new Intent(context, AccountSecurityActivity.class));
                break;
            case R.id.layout_blacklist_bar:
                startActivity(new Intent(context, BlacklistActivity.class));
                break;
            case R.id.layout_about_bar:
                startActivity(new Intent(context, AboutUsActivity.class));
                break;
            case R.id.btn_logout:
                // The dialog only confirms: logout runs from the positive button, and the null
                // negative listener just dismisses.
                new AlertDialog.Builder(context)
                        .setMessage("确定要退出登录吗?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            default:
        }
    }

    /**
     * The same clean-up as deleting the account (AppHelper.clearLogin), then the login screen.
     */
    private void logout() {
        // Cleared first, so the stored login is already gone when LoginActivity starts.
        AppHelper.clearLogin(getActivity());

        // NEW_TASK with CLEAR_TASK closes every screen of the account, the main screen included.
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // This screen is removed along with the rest of the old task, which is why logout() never
        // calls finish().
        startActivity(intent);
    }
}
