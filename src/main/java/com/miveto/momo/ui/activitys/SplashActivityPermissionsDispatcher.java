/*
 * Links SplashActivity to the system permission flow for one fixed set of five permissions under
 * request code 0. requestPermissionsWithPermissionCheck either calls the activity's
 * requestPermissions at once or asks the system. onRequestPermissionsResult, fed from the
 * activity's own result callback, then sorts the outcome into granted, denied or never-ask-again.
 */
package com.miveto.momo.ui.activitys;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
  private static final int REQUEST_REQUESTPERMISSIONS = 0;

  private static final String[] PERMISSION_REQUESTPERMISSIONS = new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION"};

  private SplashActivityPermissionsDispatcher() {
  }

  static void requestPermissionsWithPermissionCheck(SplashActivity target) {
    // If every permission is already held, no system prompt appears and the activity goes on at
    // once.
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTPERMISSIONS)) {
      target.requestPermissions();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONS, REQUEST_REQUESTPERMISSIONS);
    }
  }

  static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_REQUESTPERMISSIONS:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.requestPermissions();
      } else {
        // A refusal for which the library finds no rationale to show is treated as
        // never-ask-again; otherwise onDenied may offer a retry.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTPERMISSIONS)) {
          target.onNeverAsk();
        } else {
          target.onDenied();
        }
      }
      break;
      default:
      break;
    }
  }
}
