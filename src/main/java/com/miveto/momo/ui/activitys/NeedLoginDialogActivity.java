/*
 * Shows a login prompt as its own activity and picks one of two dialogs from the boolean
 * KEY_RELOGIN extra, which defaults to false. Confirming either dialog clears the stored user data
 * through UserSharedPreferencesUtil, starts LoginActivity and finishes this activity. The
 * not-logged-in dialog also has a cancel button, which only finishes. Both dialogs are
 * non-cancelable, so a button press is the only way to leave them.
 */
package com.miveto.momo.ui.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.miveto.momo.R;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.ui.account.LoginActivity;
import com.miveto.momo.ui.base.BaseActivity;

public class NeedLoginDialogActivity extends BaseActivity {

    /**
     * Intent extra key: true selects the expired-login dialog, while absent or false selects the
     * not-yet-logged-in dialog.
     */
    public static final String KEY_RELOGIN="relogin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getIntent().getBooleanExtra(KEY_RELOGIN,false)) {

            new AlertDialog.Builder(context)
                    .setMessage("您还未登录哦，请先登录")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User data is cleared before LoginActivity starts, so the login
                            // screen never sees the previous account's stored values.
                            clearAllData();
                            context.startActivity(new Intent(context,LoginActivity.class));
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        // 登录失效, 需要重新登录
        else {

            new AlertDialog.Builder(context)
                    .setMessage("登录失效，请重新登录")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearAllData();
                            Intent intent=new Intent(context,LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK empties the existing task before
                            // LoginActivity starts, so Back cannot return to screens from the
                            // expired session.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void clearAllData() {
        UserSharedPreferencesUtil.getInstance().clearAllData();
    }
}
