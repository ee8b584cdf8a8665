/*
 * Shows the account-and-security screen: a menu whose rows open the password-change screen and the
 * account-deletion screen. onCreate sets the layout, then initComponent sets up the inherited
 * navigation bar and title. bindEvent registers this activity as the one click listener for the
 * back button and both rows, so onClick dispatches by view id.
 */
package com.miveto.momo.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;

public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_security);

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("账号与安全");
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(this);
        findViewById(R.id.layout_reset_password_bar).setOnClickListener(this);
        findViewById(R.id.layout_delete_bar).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each view id gets its own action, and any other id falls through to the empty default
        // and does nothing.
        switch (v.getId()) {
            case R.id.ivNavLeft: {
                finish();
                break;
            }
            case R.id.layout_reset_password_bar: {
                startActivity(new Intent(context, UpdatePasswordActivity.class));
                break;
            }
            case R.id.layout_delete_bar: {
                startActivity(new Intent(context, DeleteAccountActivity.class));
                break;
            }
            default:
        }
    }
}
