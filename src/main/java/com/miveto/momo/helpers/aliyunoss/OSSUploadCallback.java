package com.miveto.momo.helpers.aliyunoss;

/**
 * Outcome of one OSSService upload, reported on a worker thread.
 */
public interface OSSUploadCallback {

    void onSuccess(String objectKey);

    void onFailure(String objectKey);

    void onProgress(long currentSize, long totalSize);
}
