/*
 * Uploads attachments one at a time: loopUpload starts an uploader for the attachment whose index
 * equals the number already succeeded, and each success starts the next until all are done, then
 * reports the collected list. On failure the chain stops and the failing uploader is kept, and
 * retry resumes with it, so earlier successes are not redone. Progress adds the bytes of finished
 * rounds to the current round against the total file size measured at construction. useOSS must be
 * called before start.
 */
package com.miveto.momo.helpers.attservices;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.core.network.UploadedAttachment;
import com.miveto.momo.helpers.aliyunoss.OSSService;
import com.miveto.momo.helpers.serviceapis.AttachmentsAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：负责队列发送附件
 */
public class MultiAttachmentQueueService {

    private List<UploadAttachment> attachments; //参数
    private OSSService ossService;
    private boolean isOSS = false; //是否走OSS
    private long alltTotalSize = 0; //全部附件总大小
    private List<UploadedAttachment> uploadedAttachments = new ArrayList<>();//待返回参数
    private UploadAttachmentsCallback callback;//参数
    /**
     * retry calls this directly, so retry is valid only after onFailure has set it.
     */
    private AttachmentUploader errorNode;//失败返回节点
    private List<AttachmentUploader> executedNodes = new ArrayList<>();//已经开始上传的节点，用于删除
    /**
     * Sum of the total sizes reported for the files that finished in earlier rounds.
     */
    private long uploadedSize = 0;//每轮上传前获取
    /**
     * The total size last reported for the current file; it is added to uploadedSize when that
     * file succeeds.
     */
    private long currentLoopSize = 0;//在每轮回调中获取

    public MultiAttachmentQueueService(List<UploadAttachment> attachments) {

        this.attachments = attachments;
        alltTotalSize = totalSize();

    }


    public void setCallback(UploadAttachmentsCallback callback) {
        this.callback = callback;
    }

    //是否走OSS
    public void useOSS(boolean isOSS) {
        this.isOSS = isOSS;
    }

    //开始上传
    public void start() {

        if (isOSS) {

            ossService = initOssService();

        }

        loopUpload();

    }

    //重试上传
    public void retry() {

        // The retried errorNode keeps the OSSService it was built with; this new one is used by
        // the rounds that follow.
        if (isOSS) {

            ossService = initOssService();

        }

        errorNode.retry();

    }

    public void delete() {

        for (AttachmentUploader node : executedNodes) {

            node.delete();

        }

    }

    //循环上传，先执行第一个，回调中并成功计数，拿一个继续执行，直到成功的与附件个数相等，执行成功回调，否则回调
    private void loopUpload() {

        // The success count is the next index; after 2 successes the third attachment, at index 2,
        // starts.
        final int size = uploadedAttachments.size();
        UploadAttachment attachment = attachments.get(size);
        final AttachmentUploader uploader = new AttachmentUploader(ossService, attachment);
        uploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
            @Override
            public void onSuccess(UploadedAttachment uploadedAttachment) {

                uploadedAttachments.add(uploadedAttachment);
                // Example: earlier files total 1000 and the current file reports 400 of 600, so
                // progress shows 1400; on success uploadedSize becomes 1600.
                uploadedSize += currentLoopSize;
                if (uploadedAttachments.size() < attachments.size()) {

                    loopUpload();

                } else {

                    if (callback != null) {

                        callback.onSuccess(uploadedAttachments);

                    }

                }

            }

            @Override
            public void onFailure(RequestError error) {

                errorNode = uploader;
                if (callback != null) {

                    callback.onFailure(error);

                }

            }

            @Override
            public void onProgress(long currentSize, long totalSize) {

                currentLoopSize = totalSize;
                if (callback != null) {

                    callback.onProgress(uploadedSize + currentSize, alltTotalSize);

                }

            }
        });
        uploader.startUpload(isOSS);

        executedNodes.add(uploader);

    }

    //总大小
    private long totalSize() {

        long totalSize = 0;
        for (UploadAttachment attachment : attachments) {

            File file = new File(attachment.filePath);
            if (file.exists()) {

                totalSize += file.length();

            }

        }
        return totalSize;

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
