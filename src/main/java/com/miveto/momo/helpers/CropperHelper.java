/*
 * Gets a picture path from the camera or the gallery and, unless cropping is turned off, passes it
 * through CropPictureActivity before returning it through Callback. Each public entry first checks
 * runtime permissions and requests any that are missing. The host must forward
 * onRequestPermissionsResult to handleOnRequestPermissionsResult so the flow can resume. The
 * camera, picker and crop screen are started for result from whichever host built the helper, and
 * the host must forward onActivityResult to handleOnActivityResult. photoUri carries the camera's
 * output location from launch to result, and a denied permission leads to a dialog instead of a
 * callback.
 */
package com.miveto.momo.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.ui.activitys.CropPictureActivity;
import com.miveto.momo.utils.GetImageAbsolutePathUtil;

import permissions.dispatcher.PermissionUtils;

public class CropperHelper {
    private final String TAG = getClass().getSimpleName();

    /**
     * Either constructor assigns only one host. Each step checks mActivity first and otherwise
     * goes through mFragment.
     */
    private Activity mActivity;
    private Fragment mFragment;

    /**
     * For the camera, this is the MediaStore entry reserved before launch. For the gallery, it is
     * the Uri the picker returned.
     */
    private Uri photoUri;
    private String picPath;
    private Callback callback;

    /**
     * When false, a valid captured or picked image path goes straight to onCropped without the
     * crop screen.
     */
    private boolean needCrop = true;

    /**
     * Request codes for startActivityForResult. handleOnActivityResult tells the three steps apart
     * by them and ignores every other code, so the host can forward all of its results.
     */
    private static final int REQUEST_TYPE_CAMERA = 311;
    private static final int REQUEST_TYPE_GALLERY = 312;
    private static final int REQUEST_TYPE_CROP = 313;

    public CropperHelper(Activity activity, Callback callback) {
        mActivity = activity;
        this.callback = callback;
    }

    public CropperHelper(Fragment fragment, Callback callback) {
        mFragment = fragment;
        this.callback = callback;
    }

    public void setNeedCrop(boolean needCrop) {
        this.needCrop = needCrop;
    }

    public void cropFormCamera() {
        checkCameraPermission();
    }

    /**
     * Needs mounted external storage; otherwise it fails at once without starting the camera.
     */
    private void realCropFormCamera() {
        if (Environment.getExternalStorageState()
                .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Inserting empty ContentValues reserves a new image entry in MediaStore. Its Uri goes
            // to the camera as EXTRA_OUTPUT, so the photo is written there, and doCropPhoto later
            // reads it from photoUri rather than from the result Intent.
            ContentValues values = new ContentValues();
            if (mActivity != null) {
                photoUri = mActivity.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                photoUri = mFragment.getActivity().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            try {
                if (mActivity != null) {
                    mActivity.startActivityForResult(intent, REQUEST_TYPE_CAMERA);
                } else {
                    mFragment.startActivityForResult(intent, REQUEST_TYPE_CAMERA);
                }
            } catch (ActivityNotFoundException ex) {
                // With no camera app, the reserved entry would stay empty, so it is deleted before
                // the failure is reported.
                deleteReservedPhoto();
                callback.onFailed("Camera not found");
            }
        } else {
            callback.onFailed("内存卡不存在");
        }
    }

    /**
     * Removes the reserved camera entry and clears photoUri, so a second call, or a call with
     * nothing reserved, does nothing.
     */
    private void deleteReservedPhoto() {
        if (photoUri == null) {
            return;
        }
        Activity activity = mActivity != null ? mActivity : mFragment.getActivity();
        if (activity != null) {
            activity.getContentResolver().delete(photoUri, null, null);
        }
        photoUri = null;
    }

    public void cropFormGallery() {
        checkGalleryPermission();
    }

    private void realCropFormGallery() {
        try {
            // ACTION_PICK on external images lets the user choose an existing picture; its Uri
            // comes back as the result Intent's data.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (mActivity != null) {
                mActivity.startActivityForResult(intent, REQUEST_TYPE_GALLERY);
            } else {
                mFragment.startActivityForResult(intent, REQUEST_TYPE_GALLERY);
            }
        } catch (android.content.ActivityNotFoundException ex) {
            callback.onFailed("Gallery not found");
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed step ends silently with no callback. Only the camera case has
        // something to undo, namely the reserved MediaStore entry.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_TYPE_CAMERA) {
                deleteReservedPhoto();
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_TYPE_CAMERA:
            case REQUEST_TYPE_GALLERY:
                doCropPhoto(requestCode, data);
                break;
            case REQUEST_TYPE_CROP:
                // The crop screen returns the cropped file path under this extra key. That path,
                // not the original one, reaches onCropped.
                String cropPath = data.getStringExtra("key_cropped_path");
                callback.onCropped(cropPath);
                break;
        }
    }

    private void doCropPhoto(int requestCode, Intent data) {
        // Gallery results carry the picked Uri in data, so a missing Intent or Uri fails here.
        // Camera results skip this check and use the photoUri reserved at launch.
        if (requestCode == REQUEST_TYPE_GALLERY) {
            if (data == null) {
                callback.onFailed("选择图片文件出错");
                return;
            } else {
                photoUri = data.getData();
                if (photoUri == null) {
                    callback.onFailed("选择图片文件出错");
                    return;
                }
            }
        }
        // The Uri is resolved to a file system path, which both the extension check and
        // CropPictureActivity work on.
        if (mActivity != null) {
            picPath = GetImageAbsolutePathUtil.getPath(mActivity, photoUri);
        } else {
            picPath = GetImageAbsolutePathUtil.getPath(mFragment.getActivity(), photoUri);
        }
        // Only these exact suffixes pass, and the match is case sensitive. For example,
        // "/sdcard/a.jpg" and "/sdcard/a.JPG" pass, while "/sdcard/a.Jpg" or a null path ends in
        // onFailed.
        if (picPath != null && (picPath.endsWith(".png") ||
                picPath.endsWith(".PNG") ||
                picPath.endsWith(".jpg") ||
                picPath.endsWith(".JPG") ||
                picPath.endsWith(".jpeg") ||
                picPath.endsWith(".JPEG") ||
                picPath.endsWith(".gif") ||
                picPath.endsWith(".GIF") ||
                picPath.endsWith(".bmp") ||
                picPath.endsWith(".BMP"))) {
            if (!needCrop) {
                callback.onCropped(picPath);
            } else {
                // The context comes from the fragment when the helper was built with one. The crop
                // result returns through handleOnActivityResult with REQUEST_TYPE_CROP.
                Intent intent = CropPictureActivity.createIntent(mActivity == null ?
                        mFragment.getContext() : mActivity, picPath);
                if (mActivity != null) {
                    mActivity.startActivityForResult(intent, REQUEST_TYPE_CROP);
                } else {
                    mFragment.startActivityForResult(intent, REQUEST_TYPE_CROP);
                }
            }
        } else {
            callback.onFailed("选择图片文件出错");
        }
    }

    /**
     * The camera path needs CAMERA and storage write access, while the gallery path needs only
     * storage write access. Each set has its own request code, which
     * handleOnRequestPermissionsResult matches.
     */
    private static final String[] PERMISSION_CROPFORMCAMERA = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int REQUEST_CROPFORMCAMERA = 320;

    private static final String[] PERMISSION_CROPFORMGALLERY = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int REQUEST_CROPFORMGALLERY = 321;

    /**
     * If every camera permission is held, the camera starts now. Otherwise the request goes
     * through ActivityCompat or the fragment, and the flow resumes only when the host forwards the
     * result.
     */
    private void checkCameraPermission() {
        if (PermissionUtils.hasSelfPermissions(mActivity != null ? mActivity : mFragment.getContext(),
                PERMISSION_CROPFORMCAMERA)) {
            onCameraCheck();
        } else if (mActivity != null) {
            ActivityCompat.requestPermissions(mActivity, PERMISSION_CROPFORMCAMERA, REQUEST_CROPFORMCAMERA);
        } else {
            mFragment.requestPermissions(PERMISSION_CROPFORMCAMERA, REQUEST_CROPFORMCAMERA);
        }
    }

    /**
     * Same pattern as checkCameraPermission, using the storage permission set and its request
     * code.
     */
    private void checkGalleryPermission() {
        if (PermissionUtils.hasSelfPermissions(mActivity != null ? mActivity : mFragment.getContext(),
                PERMISSION_CROPFORMGALLERY)) {
            onGalleryCheck();
        } else if (mActivity != null) {
            ActivityCompat.requestPermissions(mActivity, PERMISSION_CROPFORMGALLERY, REQUEST_CROPFORMGALLERY);
        } else {
            mFragment.requestPermissions(PERMISSION_CROPFORMGALLERY, REQUEST_CROPFORMGALLERY);
        }
    }

    /**
     * The flow continues only when verifyPermissions accepts the grant results. On denial, a false
     * shouldShowRequestPermissionRationale is taken to mean the user chose not to be asked again,
     * which leads to a settings hint; otherwise a dialog offers to ask again.
     */
    public void handleOnRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CROPFORMCAMERA: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    onCameraCheck();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(mActivity, PERMISSION_CROPFORMCAMERA)) {
                        onNeverAskCamera();
                    } else {
                        onDeniedCamera();
                    }
                }
                break;
            }
            case REQUEST_CROPFORMGALLERY: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    onGalleryCheck();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(mActivity, PERMISSION_CROPFORMGALLERY)) {
                        onNeverAskStorage();
                    } else {
                        onDeniedStorage();
                    }
                }
                break;
            }
        }
    }

    /**
     * These run once the permissions are known to be granted, either from the direct check or from
     * the forwarded permission result.
     */
    private void onCameraCheck() {
        realCropFormCamera();
    }

    private void onGalleryCheck() {
        realCropFormGallery();
    }

    /**
     * Non-cancelable dialog. The positive button re-runs checkCameraPermission, which asks again
     * and can lead back here, while the negative button only shows a toast.
     */
    private void onDeniedCamera() {
        LogUtil.d(TAG, "onDeniedCamera");

        new AlertDialog.Builder(mActivity)
                .setTitle("权限不足")
                .setMessage("没有拍照权限\n要现在去开启吗")
                .setPositiveButton("重新开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkCameraPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(mActivity, "没有拍照权限", Toast.LENGTH_LONG).show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The system will not ask again, so this dialog only tells the user where in settings to grant
     * the permission and names the app from R.string.app_name. Its button only dismisses it.
     */
    private void onNeverAskCamera() {
        LogUtil.d(TAG, "onNeverAskCamera");
        String appName = mActivity.getString(R.string.app_name);

        new AlertDialog.Builder(mActivity)
                .setTitle("权限不足")
                .setMessage("没有拍照权限\n可以去手机设置-应用-" + appName + "-权限中开启相关权限")
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Storage counterpart of onDeniedCamera; it retries through checkGalleryPermission.
     */
    private void onDeniedStorage() {
        LogUtil.d(TAG, "onDeniedStorage");

        new AlertDialog.Builder(mActivity)
                .setTitle("权限不足")
                .setMessage("没有访问相册权限\n要现在去开启吗")
                .setPositiveButton("重新开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkGalleryPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(mActivity, "没有访问相册权限", Toast.LENGTH_LONG).show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Storage counterpart of onNeverAskCamera, with the same dismiss-only button.
     */
    private void onNeverAskStorage() {
        LogUtil.d(TAG, "onNeverAskStorage");
        String appName = mActivity.getString(R.string.app_name);

        new AlertDialog.Builder(mActivity)
                .setTitle("权限不足")
                .setMessage("没有访问相册权限\n可以去手机设置-应用-" + appName + "-权限中开启相关权限")
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * onCropped receives a file path: the cropped one, or the original one when needCrop is false.
     * onFailed receives a message for the user.
     */
    public interface Callback {
        public void onCropped(String path);

        public void onFailed(String message);
    }
}
