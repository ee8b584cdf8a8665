/*
 * Lets a signed-in user bind an email address to the account. onCreate leaves at once if
 * AppUtil.checkLogin fails, and otherwise wires the back button, a text watcher and the next
 * button. Pressing next validates the trimmed text, disables the button, shows a progress dialog
 * and sends the address through AccountAPI.bindEmail. On success the stored user info is refreshed
 * and, after the user acknowledges a dialog, the screen closes with RESULT_OK. On failure the
 * button is re-enabled and a message chosen by the server error code is shown.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.ValidateUtil;

import org.json.JSONObject;

public class BindEmailActivity extends BaseActivity {
    private EditText edtEmail;
    private Button btnNext;

    private LoadingProgress loadingProgress;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_other_bind_email);
        // Checked after setContentView but before any view lookups, so a signed-out user never
        // reaches initComponent or bindEvent.
        if (!AppUtil.checkLogin(context)) {
            finish();
            return;
        }

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("绑定邮箱");
        tvNavRight.setVisibility(View.GONE);

        edtEmail = (EditText) findViewById(R.id.edt_email);
        btnNext = (Button) findViewById(R.id.btn_next);
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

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

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
    }

    private void nextAction() {
        // checkEmail shows a hint toast on invalid input, and checkEnable then repeats the same
        // isEmail test silently.
        if (!checkEmail()) {
            return;
        }

        if (!checkEnable()) {
            return;
        }

        email = edtEmail.getText().toString().trim();

        // The button stays dimmed and disabled for the whole request, so a second tap cannot send
        // a duplicate bind. Only onFailure restores it, because on success the screen closes.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);

        loadingProgress = new LoadingProgress(context, "正在绑定");
        loadingProgress.show();

        AccountAPI.bindEmail(email, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // This runs before the destroyed check, so the user info is refreshed even if the
                // screen is already gone.
                UserAPI.syncMyInfoAndDoFurtherAction(null);

                // The request finishes asynchronously, possibly after the user has left. Returning
                // early keeps the code from dismissing views or showing a dialog on a finished
                // activity.
                if (activityDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // The dialog is not cancelable, so its button is the only way out, and
                        // that button calls bindOK, which reports RESULT_OK before the screen
                        // closes.
                        new AlertDialog.Builder(context).setMessage("绑定成功").setCancelable(false).setPositiveButton("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bindOK();
                            }
                        }).show();
                    }
                });
            }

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
                        loadingProgress.dismiss();

                        String toastMsg;
                        // Known server error codes get specific messages: already registered, bad
                        // format, wrong code and already bound. Any other code falls back to a
                        // generic network-or-registered message.
                        switch (error.errorCode) {
                            case 1001020: {
                                toastMsg = "抱歉，该邮箱已经被注册";
                                break;
                            }
                            case 1001030: {
                                toastMsg = "抱歉，邮箱格式不正确";
                                break;
                            }
                            case 1001040: {
                                toastMsg = "抱歉，验证码不正确";
                                break;
                            }
                            case 1002010: {
                                toastMsg = "抱歉, 已经绑定过了,不能重复绑定";
                                break;
                            }
                            default: {
                                toastMsg = "抱歉，网络异常或该账号已被注册";
                            }
                        }
                        Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }

    private boolean checkEnable() {
        // Applies the same isEmail rule as checkEmail but shows no toast.
        String email = edtEmail.getText().toString().trim();
        if (ValidateUtil.isEmail(email)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkEmail() {
        String email = edtEmail.getText().toString().trim();
        boolean result = ValidateUtil.isEmail(email);
        if (!result) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    private void bindOK() {
        // RESULT_OK tells the screen that started this one for a result that binding succeeded.
        setResult(RESULT_OK);
        finish();
    }
}
