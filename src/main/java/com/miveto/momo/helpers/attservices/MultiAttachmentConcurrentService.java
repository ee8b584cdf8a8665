/*
 * Starts an AttachmentUploader for every attachment at once and collects each outcome in maps
 * keyed by attachment index; when OSS is used, all uploaders share one OSSService. executedCount
 * counts finished nodes. Once every node has finished, checkResult reports success if every index
 * has a result, and otherwise reports one generic failure. Progress is the sum of each node's
 * latest byte count against file sizes measured at construction. retry reruns only the failed
 * nodes after lowering the count by their number. useOSS must be called before start.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述：负责并发发送附件，无强制成功
 */
public class MultiAttachmentConcurrentService {
    private List<UploadAttachment> attachments; //参数
    private OSSService ossService;
    private boolean isOSS = false; //是否走OSS
    /**
     * Summed once in the constructor from file lengths; a file missing at that moment counts as
     * zero.
     */
    private long alltTotalSize = 0; //全部附件总大小
    private List<UploadedAttachment> uploadedAttachments = new ArrayList<>();//待返回参数
    /**
     * Keyed by attachment index; when its size equals the attachment count, every attachment has
     * succeeded.
     */
    private Map<Integer, UploadedAttachment> uploadedAttachmentMaps = new HashMap<>();//队列模式过程中记录返回的参数
    private UploadAttachmentsCallback callback;//参数
    /**
     * Failed uploaders by index; retry empties this map and reruns them.
     */
    private Map<Integer, AttachmentUploader> errorNodes = new HashMap<>();//失败返回节点
    private List<AttachmentUploader> executedNodes = new ArrayList<>();//已经开始上传的节点，用于删除
    /**
     * Counts success and failure callbacks together; checkResult does nothing until this reaches
     * the attachment count.
     */
    private int executedCount = 0;//已执行节点

    public MultiAttachmentConcurrentService(List<UploadAttachment> attachments) {

        this.attachments = attachments;
        alltTotalSize = totalSize();

    }

    public void setCallback(UploadAttachmentsCallback callback) {
        this.callback = callback;
    }

    public void useOSS(boolean isOSS) {
        this.isOSS = isOSS;
    }

    public void start() {

        if (isOSS) {

            ossService = initOssService();

        }

        loopUpload();

    }

    public void retry() {

        if (isOSS) {

            ossService = initOssService();

        }

        // Copied before clearing, so failures reported by retried nodes go into the fresh
        // errorNodes and not into the map being iterated.
        Map<Integer, AttachmentUploader> retryNodes = new HashMap<>(errorNodes);
        errorNodes.clear();
        // Example: with 3 attachments and 1 failure the count drops from 3 to 2, so checkResult
        // reports again only after the retried node finishes.
        executedCount -= retryNodes.size();
        Iterator<Integer> iterator = retryNodes.keySet().iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            AttachmentUploader node = retryNodes.get(key);
            node.retry();
        }

    }

    public void delete() {

        for (AttachmentUploader node : executedNodes) {

            node.delete();

        }

    }

    private void loopUpload() {


        int len = attachments.size(); //附件总数

        // Holds one slot per index, pre-filled with zero so set(index) works in any callback
        // order; if node 1 reports 300 bytes and node 0 reports 200, the progress total is 500.
        List<Long> uploadedSizes = new ArrayList<>();
        for (int i = 0; i < len; i++) {

            uploadedSizes.add(0L); //初始化时存储未上传的附件进度。 避免附件顺序乱序的问题
            UploadAttachment attachment = attachments.get(i);
            final int index = i;
            final AttachmentUploader node = new AttachmentUploader(ossService, attachment);
            node.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
                @Override
                public void onProgress(long currentSize, long totalSize) {

                    uploadedSizes.set(index, currentSize);
                    long uploadedSize = 0;
                    for (long item : uploadedSizes) {

                        uploadedSize += item;

                    }
                    if (callback != null) {

                        callback.onProgress(uploadedSize, alltTotalSize);

                    }

                }

                @Override
                public void onSuccess(UploadedAttachment uploadedAttachment) {

                    executedCount++;
                    uploadedAttachmentMaps.put(index, uploadedAttachment);
                    checkResult();

                }

                @Override
                public void onFailure(RequestError error) {

                    executedCount++;
                    errorNodes.put(index, node);
                    checkResult();

                }
            });

            node.startUpload(isOSS);

            // Kept so delete can clear every started node's callback.
            executedNodes.add(node);

        }

    }

    private void checkResult() {

        if (executedCount < attachments.size()) {

            return;

        }
        // Example: 3 attachments finished but only 2 results stored gives a failure with an empty
        // RequestError.
        if (uploadedAttachmentMaps.size() == attachments.size()) {


            if (callback != null) {

                uploadedAttachments = new ArrayList<>();
                Iterator<Integer> iterator = uploadedAttachmentMaps.keySet().iterator();
                while (iterator.hasNext()) {

                    int key = iterator.next();
                    UploadedAttachment attachment = uploadedAttachmentMaps.get(key);
                    uploadedAttachments.add(attachment);

                }
                callback.onSuccess(uploadedAttachments);

            }

        } else {

            if (callback != null) {

                callback.onFailure(new RequestError(0, "", ""));

            }

        }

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
