/*
 * Lets the user change their password: the form takes the old and new passwords, checks them
 * locally, then calls AccountAPI.updatePassword and closes the screen on success. A loader covers
 * the request and is dismissed by whichever callback runs, after a check that the activity still
 * exists.
 */
package com.miveto.momo.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;

import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {
    /**
     * Both fields are read and trimmed only in postIt.
     */
    private EditText edt_old_password;
    private EditText edt_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_update_password);
        initComponent();
        bindEvent();
    }
    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("修改密码");
        edt_old_password = (EditText) findViewById(R.id.edt_old_password);
        edt_password = (EditText) findViewById(R.id.edt_password);
    }
    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The submit button has no field of its own; this listener is the only way into postIt.
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postIt();
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure: empty old password, empty new
     * password, then a new password length outside 5 to 15. For example "abcd" (4 characters) is
     * rejected, "abcde" (5) and any 15-character value pass, and 16 characters are rejected.
     * Leading and trailing spaces are trimmed before both the checks and the request.
     */
    private void postIt() {
        String old = edt_old_password.getText().toString().trim();
        String password = edt_password.getText().toString().trim();

        if(TextUtils.isEmpty(old)) {
            Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        int len = password.length();
        if(!(len >= 5 && len <= 15)) {
            Toast.makeText(this, "密码长度5~15位", Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept local and final so that both callbacks can dismiss the same dialog.
        final LoadingProgress loadingProgress;
        loadingProgress = new LoadingProgress(this, "");
        loadingProgress.show();
        AccountAPI.updatePassword(old, password, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                // Callbacks may run on any thread and after the screen has closed, so they return
                // early if it is destroyed and otherwise post their work to the UI thread.
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(UpdatePasswordActivity.this, "出错了", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(UpdatePasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        // The screen closes only after success; on failure the form stays open for
                        // another try.
                        finish();
                    }
                });

            }
        });
    }
}
