/*
 * Wraps the runtime request for fine location so that the caller's Callback runs only once the
 * permission is held. A caller starts with doWithCheckLocationPermission; if the permission is
 * missing, the system dialog opens, and the Activity must pass its onRequestPermissionsResult
 * arguments to handleOnRequestPermissionsResult. That method then either runs the callback or
 * shows one of two denial dialogs. It tells the two apart by whether Android would still show a
 * rationale: a plain denial, or a denial with "don't ask again" ticked.
 */
package com.miveto.momo.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;

import permissions.dispatcher.PermissionUtils;

public class PermissionLocationHelper {

    private final String TAG = getClass().getSimpleName();

    private static final String[] PERMISSION_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Request code that ties the system's result back to this helper;
     * handleOnRequestPermissionsResult ignores any other code, so it must differ from codes used
     * by other helpers on the same Activity.
     */
    private static final int REQUEST_LOCATION = 323;

    private Activity activity;
    private Callback callback;

    /**
     * 同意权限之后的回调
     */
    public interface Callback {
        void onLocationCheck();
    }

    public PermissionLocationHelper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * When the permission is already granted the callback runs at once and synchronously;
     * otherwise it runs later, if at all, from handleOnRequestPermissionsResult.
     */
    public void doWithCheckLocationPermission() {
        // 判断时候被允许
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_LOCATION)) {
            callback.onLocationCheck();
        } else {
            //没有获得授权，申请授权
            ActivityCompat.requestPermissions(activity, PERMISSION_LOCATION, REQUEST_LOCATION);
        }
    }

    /**
     * Only the grant results are checked, not the permission names, so the caller must pass the
     * array matching this request.
     */
    public void handleOnRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                // The callback runs only when PermissionUtils reports the results as granted;
                // anything else is treated as a denial.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    callback.onLocationCheck();
                } else {
                    //没有获得授权: 拒绝
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION_LOCATION)) {
                        //永久拒绝的时候
                        onNeverAskLocation();
                    } else {
                        // Android still offers a rationale after an ordinary denial, so asking
                        // again from inside the app is possible here.
                        onDeniedLocation();
                    }
                }
                break;

        }
    }

    /**
     * 当拒绝了权限时调用
     */
    private void onDeniedLocation() {
        // The dialog cannot be dismissed with Back or by tapping outside, so the user must choose
        // retry or cancel.
        new AlertDialog.Builder(activity).setTitle("权限不足").setMessage("没有定位权限\n要现在去开启吗")
                .setPositiveButton("重新开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying goes through the full check again, which reopens the system
                        // request while the permission is still missing.
                        doWithCheckLocationPermission();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(activity, "没有定位权限", Toast.LENGTH_LONG).show();
                    }
                }).setCancelable(false).show();
    }

    /**
     * 被永久拒绝的权限的回调
     */
    private void onNeverAskLocation() {
        LogUtil.d(TAG, "onNeverAskRecordAudio");
        String appName = activity.getString(R.string.app_name);
        // After a permanent denial the system will not prompt again, so the message sends the user
        // to the app's page in system settings; the button only closes the dialog.
        new AlertDialog.Builder(activity).setTitle("权限不足").setMessage("没有定位权限\n可以去手机设置-应用-" + appName + "-权限中开启相关权限")
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }
}
