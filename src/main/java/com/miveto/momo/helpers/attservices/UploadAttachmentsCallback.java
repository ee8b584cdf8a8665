package com.miveto.momo.helpers.attservices;

import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.UploadedAttachment;

import java.util.List;

public interface UploadAttachmentsCallback {

    void onSuccess(List<UploadedAttachment> uploadedAttachments);

    /**
     * The queue and concurrent services pass the bytes sent across all attachments first and the
     * summed file sizes second.
     */
    void onProgress(long currentSize, long totalSize);

    void onFailure(RequestError error);

}
