/*
 * Uploads one attachment, either straight to the app server through AttachmentsAPI.upload or, when
 * startUpload gets true, first to OSS through OSSService and then by posting the returned object
 * key as metadata through AttachmentsAPI.post. The save name and the object key are kept between
 * calls, so retry resumes at the step that did not finish. Callers set the callback before
 * startUpload.
 */
package com.miveto.momo.helpers.attservices;

import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.helpers.aliyunoss.OSSService;
import com.miveto.momo.helpers.aliyunoss.OSSUploadCallback;
import com.miveto.momo.helpers.serviceapis.AttachmentsAPI;

public class AttachmentUploader {

    private UploadAttachment attachment;
    private AttachmentsAPI.UploadAttachmentCallback callback;
    private OSSService ossService;
    /**
     * Holds the mode of the last startUpload call, so retry takes the same route.
     */
    private boolean isOSS = false;
    private String saveName; // fileName save on OSS
    /**
     * Set only when the OSS transfer succeeds; once it is set, retry skips the transfer and only
     * reposts the metadata.
     */
    private String objectKey; //object key on OSS

    /**
     * Builds its own OSSService from AppConfig; the two-argument form lets a caller share one
     * service across many uploaders.
     */
    public AttachmentUploader(UploadAttachment attachment) {

        this.ossService = initOssService();
        this.attachment = attachment;

    }

    public AttachmentUploader(OSSService ossService, UploadAttachment attachment) {

        this.ossService = ossService;
        this.attachment = attachment;

    }

    /**
     * normalUpload passes the current reference to AttachmentsAPI.upload, so a later change here
     * does not reach a server upload that is already running.
     */
    public void setCallback(AttachmentsAPI.UploadAttachmentCallback callback) {
        this.callback = callback;
    }

    public void startUpload(boolean isOSS) {

        this.isOSS = isOSS;
        if (this.isOSS) {

            ossUpload();

        } else {

            normalUpload();

        }

    }

    public void retry() {

        if (!isOSS) {

            normalUpload();

        } else {

            // An empty key means the OSS transfer never succeeded, so the whole transfer runs
            // again; otherwise only the metadata post failed.
            if (TextUtils.isEmpty(objectKey)) {

                ossUpload();

            } else {

                AttachmentsAPI.post(new AttachmentsAPI.AttachmentForPost(attachment, objectKey), callback);

            }

        }

    }

    /**
     * Ends this upload's part: nothing of it is posted or reported afterwards.
     */
    public void delete() {

        callback = null;

    }

    //上传至OSS
    private void ossUpload() {

        // Created once and reused on retry, so a repeated transfer writes to the same OSS name.
        if (TextUtils.isEmpty(saveName)) {

            saveName = AttachmentsAPI.createSaveName(attachment);

        }

        ossService.asyncUploadFile(attachment.filePath, saveName, new OSSUploadCallback() {
            @Override
            public void onSuccess(String objectKey) {

                // Stored before the null check, so a deleted uploader still keeps the key.
                AttachmentUploader.this.objectKey = objectKey;
                if (callback == null) {
                    return;
                }
                AttachmentsAPI.post(new AttachmentsAPI.AttachmentForPost(attachment, AttachmentUploader.this.objectKey), callback);

            }

            @Override
            public void onFailure(String objectKey) {

                if (callback != null) {

                    // The string from the OSS failure callback becomes the error message, with
                    // code 0.
                    callback.onFailure(new RequestError(0, objectKey, ""));

                }

            }

            @Override
            public void onProgress(long currentSize, long totalSize) {

                if (callback != null) {

                    callback.onProgress(currentSize, totalSize);

                }

            }
        });

    }

    //上传至自有服务器
    private void normalUpload() {

        AttachmentsAPI.upload(attachment, callback);

    }

    //初始化ossService
    private OSSService initOssService() {

        AppConfig config = AppConfig.getInstance();
        MyApplication context = MyApplication.getApplication();
        String endpoint = config.aliyunOSS.endpoint;
        String bucket = config.aliyunOSS.bucket;
        String stsUrl = config.apiBaseURL + "/v1/sts";
        String callbackURL = config.aliyunOSS.callbackURL;

        return new OSSService(context, endpoint, bucket, stsUrl, callbackURL);

    }

}
