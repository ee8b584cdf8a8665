/*
 * Starts password recovery by phone number. Next validates the number against the area code, asks
 * the server whether it is registered, and then asks SMSSDK to send a verification code. That
 * result arrives later through the EventHandler, which calls afterSendCode to dismiss the progress
 * dialog and either open the reset screen or show an error. The handler is registered only between
 * onResume and onPause, so results that arrive while paused are not handled here. The fields
 * mobile, areaCode and loadingProgress are written in nextAction and read again in afterSendCode.
 */
package com.miveto.momo.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.miveto.momo.R;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.AreaCodeConst;
import com.miveto.momo.utils.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

public class FindPasswordByMobileActivity extends BaseActivity {

    private EditText edtMobile;
    private EditText edtAreaCode;
    /**
     * Kept as a field because afterSendCode, called from the SMS callback, must dismiss it; it is
     * null until nextAction first runs.
     */
    private LoadingProgress loadingProgress;
    /**
     * Captured in nextAction and reused by afterSendCode to build the reset-screen intent.
     */
    private String mobile;
    /**
     * The default "86" is overwritten from the area-code field on every nextAction.
     */
    private String areaCode = "86";
    /**
     * Created in initMob and registered or unregistered with the activity's resume and pause.
     */
    EventHandler eh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_find_password_by_mobile);
        initComponent();
        bindEvent();
        // Runs in onCreate, which precedes onResume, so eh is already set when onResume registers
        // it.
        initMob();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("找回密码");
        tvNavRight.setText("下一步");
        edtMobile = findViewById(R.id.edt_mobile);
        edtAreaCode = findViewById(R.id.edt_area_code);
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

        edtAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choiceAreaCodeAction();
            }
        });

    }

    private void nextAction() {
        if (!checkMobile()) return;

        mobile = edtMobile.getText().toString().trim();
        areaCode = edtAreaCode.getText().toString().trim();
        // Strips the plus sign, so "+86" becomes "86" for both the server check and the SMS
        // request.
        areaCode = areaCode.replace("+", "");

        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();

        OthersAPI.checkMobileExist(mobile, areaCode,new ResultCallback<Boolean>() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context,"出错了", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final Boolean exist) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (!exist) {
                            loadingProgress.dismiss();
                            new AlertDialog.Builder(context)
                                    .setMessage("该手机号未注册," +
                                            "请输入您开通账号时绑定的手机号。")
                                    .setPositiveButton("好的", null)
                                    .show();
                            return;

                        }

                        // The loading dialog is left showing; afterSendCode dismisses it when the
                        // SMSSDK event arrives.
                        SMSSDK.getVerificationCode(areaCode,mobile);
                    }
                });
            }
        });
    }

    /**
     * Offers every area name plus a trailing manual-entry item, assuming areas and codes line up
     * by index.
     */
    private void choiceAreaCodeAction() {
        final String areas[] = AreaCodeConst.areas();
        final String codes[] = AreaCodeConst.codes();
        List<String> list = new ArrayList<>();
        for(String area:areas) {
            list.add(area);
        }
        list.add("手动输入");
        String[] arr = list.toArray(new String[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle("选择国际区号")
                .setItems(arr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int idx) {
                        // With N codes, the appended manual-entry item has index N, which is past
                        // the end of codes, so it yields an empty code.
                        String code = idx < codes.length ? codes[idx] : "";
                        edtAreaCode.setText(code);
                        if (TextUtils.isEmpty(code)) {
                            // Switching to manual entry is one-way: the field stops opening the
                            // picker and becomes directly editable.
                            edtAreaCode.setOnClickListener(null);
                            edtAreaCode.setFocusableInTouchMode(true);
                            edtAreaCode.setFocusable(true);
                            edtAreaCode.clearFocus();
                            // Focus and the soft keyboard are requested 1000 ms later, once the
                            // list dialog has closed.
                            edtAreaCode.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    edtAreaCode.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) edtAreaCode.getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(edtAreaCode, 0);
                                }
                            }, 1000);
                        }
                    }
                });
        builder.create().show();
    }

    private void initMob() {
        SMSSDK.initSDK(this, Consts.Mob.APPKEY, Consts.Mob.APPSECRET);

        eh = new EventHandler() {

            @Override
            public void afterEvent(int event, int result, Object data) {

                // A null payload is logged as an empty string.
                String dataStr = data != null ? data.toString() : "";

                LogUtil.d(TAG, "SMSSDK afterEvent, data: " + dataStr);

                // Only a completed get-code event reports success; any incomplete result, for any
                // event type, reports failure.
                if (result == SMSSDK.RESULT_COMPLETE) {//操作完成
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//提交验证码成功
                        LogUtil.d(TAG, "提交验证成功");
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {//获取验证码成功
                        LogUtil.d(TAG, "获取验证码成功");
                        afterSendCode(true);
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {//返回支持发送验证码的国家列表
                        LogUtil.d(TAG, "返回支持发送验证码的国家列表");
                    }
                } else {
                    afterSendCode(false);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eh != null) {
            SMSSDK.registerEventHandler(eh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (eh != null) {
            SMSSDK.unregisterEventHandler(eh);
        }
    }

    /**
     * Can be called from the SMSSDK callback, so it checks that the activity is still alive and
     * then does all of its UI work on the UI thread.
     */
    private void afterSendCode(final boolean success) {
        if (activityDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadingProgress exists only after nextAction has run, so it may still be null
                // here.
                if (loadingProgress != null) {
                    loadingProgress.dismiss();
                }
                if (success) {
                    // areaCode is passed without its plus sign, as stored by nextAction.
                    startActivity(FindPasswordResetActivity.createIntent(context, mobile, areaCode));
                } else {
                    Toast.makeText(context, "发送验证码失败，请检查手机号或网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private boolean checkMobile() {
        String mobileNo = edtMobile.getText().toString().trim();
        boolean ret;
        // Treats both "86" and "+86" as China.
        boolean isChina = "86".equals(edtAreaCode.getText().toString().trim().replace("+", ""));
        if (isChina) {
            ret = ValidateUtil.isMobileNO(mobileNo);
        } else {
            // Outside China only the length is checked: "1234" passes and "123" fails.
            ret = mobileNo.length() > 3;
        }
        if (!ret) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        return ret;
    }
}
