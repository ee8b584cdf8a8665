/*
 * First registration step. It reads the name, rejects it when it has fewer than two characters
 * after trimming, and otherwise starts RegisterCreateInfoActivity with a new NewAccount that
 * carries the name.
 */
package com.miveto.momo.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;

/**
 * 注册第一步: 昵称. The name starts the NewAccount that RegisterCreateInfoActivity fills in next.
 */
public class RegisterCreateAccountActivity extends BaseActivity {

    private EditText edtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_create_account);

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("开通账号");

        edtName = (EditText) findViewById(R.id.edt_name);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
    }

    private void nextAction() {
        // Trimming first means spaces alone count as empty, and they don't count toward the two
        // characters.
        String name = edtName.getText().toString().trim();
        // The same rule RegisterCreateInfoActivity checks again before its next step.
        if (TextUtils.isEmpty(name) || name.length() < 2) {
            // For example, " a " trims to "a", which has length 1, so it gets this toast.
            Toast.makeText(context, "请输入名称,2个字以上", Toast.LENGTH_SHORT).show();
            return;
        }

        NewAccount account = new NewAccount();
        account.name = name;
        // This screen is not finished, so going back from the next step returns here with the name
        // still typed.
        startActivity(RegisterCreateInfoActivity.createIntent(context, account));
    }
}
