/*
 * Starts password recovery by email. The navigation bar's right button validates the field, asks
 * the server whether the address is registered, and only then requests an auth code with purpose
 * "findpassword" before opening FindPasswordResetActivity with the email. One LoadingProgress
 * covers the whole two-request chain and is dismissed on every ending: either call failing, an
 * unregistered address, or success. Each callback first checks activityDestroyed() and then moves
 * its UI work onto the UI thread.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.ValidateUtil;

import org.json.JSONObject;

public class FindPasswordByEmailActivity extends BaseActivity {

    /**
     * Looked up in initComponent, so it is non-null by the time any click listener runs.
     */
    private EditText edtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_find_password_by_email);
        // Must run before bindEvent, because bindEvent attaches listeners to the navigation views
        // prepared by initNavigationBar.
        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("找回密码");
        tvNavRight.setText("下一步");
        edtEmail = findViewById(R.id.edt_email);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextAction();
            }
        });
    }

    private void nextAction() {
        if (!checkEmail()) return;
        // Read and trimmed the same way as in checkEmail, so the value sent is the one that was
        // validated; it is final so the nested callbacks can capture it.
        final String email = edtEmail.getText().toString().trim();
        final LoadingProgress loadingProgress = new LoadingProgress(context, "");
        // Tapping outside cannot close the dialog, so it stays up until one of the callbacks
        // dismisses it.
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();
        OthersAPI.checkEmailExist(email, new ResultCallback<Boolean>() {
            @Override
            public void onFailure(RequestError error) {
                // Once the activity is destroyed, nothing is shown or dismissed and the result is
                // dropped.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final Boolean exist) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // An unregistered address ends the chain here with an explanatory dialog,
                        // and no auth code is requested.
                        if (!exist) {
                            loadingProgress.dismiss();
                            new AlertDialog.Builder(context)
                                    .setMessage("该邮箱未注册," +
                                            "请输入您开通账号时绑定的邮箱。")
                                    .setPositiveButton("好的", null)
                                    .show();
                            return;

                        }

                        // The loading dialog stays visible across this second request and is
                        // dismissed only in its callbacks.
                        OthersAPI.sendAuthCode(email, "", "findpassword", new ApiRequest.RequestCallback() {
                            @Override
                            public void onFailure(RequestError error) {
                                if (activityDestroyed()) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingProgress.dismiss();
                                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(JSONObject ret) {
                                if (activityDestroyed()) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingProgress.dismiss();
                                        // This screen is not finished, so going back from the
                                        // reset screen returns here with the email still filled
                                        // in.
                                        startActivity(FindPasswordResetActivity.createIntent(context, email));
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
     * Shows a toast and returns false when ValidateUtil rejects the trimmed text; an empty field
     * is checked the same way.
     */
    private boolean checkEmail() {
        String email = edtEmail.getText().toString().trim();
        boolean ret = ValidateUtil.isEmail(email);
        if (!ret) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
        }
        return ret;
    }
}
