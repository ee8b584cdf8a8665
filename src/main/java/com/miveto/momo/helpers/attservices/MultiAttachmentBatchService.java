/*
 * Uploads a list of attachments to OSS as one MultiOSSService batch, then posts all their metadata
 * in a single AttachmentsAPI.multiPost call and reports the resulting list to the
 * UploadAttachmentsCallback. errorType records which stage failed last and is cleared when the
 * post succeeds. retry reads it together with forPosts to choose between reposting the stored
 * metadata and asking MultiOSSService to retry the transfer. This service has no direct-to-server
 * route.
 */
package com.miveto.momo.helpers.attservices;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.core.network.UploadedAttachment;
import com.miveto.momo.helpers.aliyunoss.MultiOSSService;
import com.miveto.momo.helpers.serviceapis.AttachmentsAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：负责批量发送附件
 */
public class MultiAttachmentBatchService {

    private List<UploadAttachment> attachments; //参数
    private MultiOSSService multiOssService; //内部bussiness对象
    /**
     * Filled only after the batch transfer succeeds; a non-empty list means the files are on OSS
     * and only the post remains.
     */
    private List<AttachmentsAPI.AttachmentForPost> forPosts; //MultiOSS成功回调对象
    private long alltTotalSize = 0; //全部附件总大小
    private UploadAttachmentsCallback callback; //参数
    /**
     * Null means nothing has failed or the last post succeeded, and retry then does nothing.
     */
    private ErrorType errorType = null;

    public MultiAttachmentBatchService(List<UploadAttachment> attachments) {

        this.attachments = attachments;
        // Built in the constructor, so it reads AppConfig and the application at construction
        // time.
        multiOssService = initMultiOssService();//初始化阿里批量上传

    }

    enum ErrorType {
        Upload, Post
    }


    public void setCallback(UploadAttachmentsCallback callback) {
        this.callback = callback;
    }

    public void start() {

        List<MultiOSSService.Node> nodes = new ArrayList<>();

        for (UploadAttachment item : attachments) {

            String filePath = item.filePath;
            // A new save name is made for each attachment on each start call.
            String savaName = AttachmentsAPI.createSaveName(item); //OSS里保存的文件名
            nodes.add(new MultiOSSService.Node(filePath, savaName));

        }

        multiOssService.asyncUpload(nodes, new MultiOSSService.MultiOSSUploadCallback() {
            @Override
            public void onProgress(long totalSize, long uploadedSize) {

                if (callback != null) {

                    callback.onProgress(totalSize, uploadedSize);

                }

            }

            @Override
            public void onSuccess(List<String> objectKeys) {

                forPosts = new ArrayList<>();
                // Pairs key i with attachments.get(i), so the keys must come back in node order;
                // for example, the second key is posted with the second attachment.
                for (int i = 0; i < objectKeys.size(); i++) {

                    UploadAttachment attachment = attachments.get(i);
                    String objectKey = objectKeys.get(i);
                    AttachmentsAPI.AttachmentForPost forPost = new AttachmentsAPI.AttachmentForPost(attachment, objectKey);
                    forPosts.add(forPost);

                }

                multiPost(forPosts);

            }

            @Override
            public void onFailure(String objectKey, List<String> failures) {

                errorType = ErrorType.Upload;
                if (callback != null) {

                    // Only the single objectKey string becomes the error message; the failures
                    // list is not passed on.
                    callback.onFailure(new RequestError(0, objectKey, ""));

                }

            }
        });

    }

    public void retry() {

        if (errorType == null) {

            return;

        }

        // forPosts is assigned before multiPost runs, so after a post failure it is still filled
        // and the retry only reposts.
        if (forPosts != null && forPosts.size() > 0) {

            multiPost(forPosts);

        } else {

            multiOssService.retry();

        }


    }

    public void delete() {


    }

    //初始化MultiOSSService
    private MultiOSSService initMultiOssService() {

        AppConfig config = AppConfig.getInstance();
        MyApplication context = MyApplication.getApplication();
        String endpoint = config.aliyunOSS.endpoint;
        String bucket = config.aliyunOSS.bucket;
        String stsUrl = config.apiBaseURL + "/v1/sts";
        String callbackURL = config.aliyunOSS.callbackURL;

        return new MultiOSSService(context, endpoint, bucket, stsUrl, callbackURL);

    }

    //批量提交元数据
    private void multiPost(List<AttachmentsAPI.AttachmentForPost> forPosts) {

        AttachmentsAPI.multiPost(forPosts, new ResultsCallback<UploadedAttachment>() {
            @Override
            public void onCompletion(List<UploadedAttachment> uploadedAttachments) {

                // Cleared so that a retry after success does nothing.
                errorType = null;
                if (callback != null) {

                    callback.onSuccess(uploadedAttachments);

                }

            }

            @Override
            public void onFailure(RequestError error) {

                errorType = ErrorType.Post;
                if (callback != null) {

                    callback.onFailure(error);

                }

            }
        });

    }

}
