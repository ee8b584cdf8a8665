/*
 * Shows the account deletion screen: the back arrow closes it, and the delete button asks for
 * confirmation in a dialog. Confirming opens DeleteAccountMobileActivity while this screen stays
 * open underneath. Cancelling closes this screen.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;

public class DeleteAccountActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_delete);
        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("注销账号");
    }

    private void bindEvent() {
        findViewById(R.id.ivNavLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping outside the dialog dismisses it without either button and leaves this screen as
        // it was.
        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setMessage("悲伤~ 无法挽留了吗?").setPositiveButton("确定注销", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This screen is not finished here, so going back from the next step
                        // returns to it.
                        startActivity(new Intent(context, DeleteAccountMobileActivity.class));
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            }
        });
    }
}
