/*
 * Same grant-then-callback flow as the location helper, applied to the record-audio permission.
 * doWithCheckRecordAudioPermission either calls onRecordAudioCheck at once or starts the system
 * request. The Activity's permission result must then be forwarded to
 * handleOnRequestPermissionsResult, which calls back on a grant. On a refusal it shows a retry
 * dialog, or a settings hint when the user chose not to be asked again.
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

public class PermissionRecordAudioHelper {

    private final String TAG = getClass().getSimpleName();

    private static final String[] PERMISSION_SWITCHTOAUDIO = {Manifest.permission.RECORD_AUDIO};
    /**
     * Must not match the request codes of other helpers that receive the same Activity's results;
     * any other code falls through the switch unhandled.
     */
    private static final int REQUEST_SWITCHTOAUDIO = 322;

    private Activity activity;
    private Callback callback;

    public interface Callback {
        void onRecordAudioCheck();
    }

    public PermissionRecordAudioHelper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The callback may run synchronously from this call or later from the result handler, so
     * callers should not assume either timing.
     */
    public void doWithCheckRecordAudioPermission() {
        // 判断时候被允许
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_SWITCHTOAUDIO)) {
            callback.onRecordAudioCheck();
        } else {
            //没有获得授权，申请授权
            ActivityCompat.requestPermissions(activity, PERMISSION_SWITCHTOAUDIO, REQUEST_SWITCHTOAUDIO);
        }
    }

    /**
     * Expected to be called from the Activity's onRequestPermissionsResult with the same
     * requestCode and grantResults.
     */
    public void handleOnRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SWITCHTOAUDIO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    callback.onRecordAudioCheck();
                } else {
                    //没有获得授权: 拒绝
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION_SWITCHTOAUDIO)) {
                        //永久拒绝的时候
                        onNeverAskRecordAudio();
                    } else {
                        // The rationale flag is still true, meaning the user did not tick "don't
                        // ask again", so a retry from the app can reach the system prompt.
                        onDeniedRecordAudio();
                    }
                }
                break;

        }
    }

    /**
     * 当拒绝了权限时调用
     */
    private void onDeniedRecordAudio() {
        // Non-cancelable, so the only ways out are retrying or cancelling, and cancelling shows a
        // long toast.
        new AlertDialog.Builder(activity).setTitle("权限不足").setMessage("没有录音权限\n要现在去开启吗")
                .setPositiveButton("重新开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-entering the check reopens the system request; if the user grants it
                        // now, the callback runs from the result handler.
                        doWithCheckRecordAudioPermission();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(activity, "没有录音权限", Toast.LENGTH_LONG).show();
            }
        }).setCancelable(false).show();
    }

    /**
     * 被永久拒绝的权限的回调
     */
    private void onNeverAskRecordAudio() {
        LogUtil.d(TAG, "onNeverAskRecordAudio");
        String appName = activity.getString(R.string.app_name);
        // The app name is taken from resources so the settings path in the message matches the
        // entry the user will look for; the button merely closes the dialog.
        new AlertDialog.Builder(activity).setTitle("权限不足").setMessage("没有录音权限\n可以去手机设置-应用-" + appName + "-权限中开启相关权限")
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }
}
