/*
 * Sends a prepared TempFeed to the server in up to two stages. First it uploads attachments
 * through MultiAttachmentQueueService when the feed kind needs it. Then it calls
 * FeedsAPI.createFeedWithKind with the ids of the uploaded attachments. errorType records which
 * stage failed, so retry resumes from there: an upload failure is retried by the queue service,
 * and a post failure is resent using the kept uploadedAttachments. Progress, failure and success
 * are passed on to the CreateFeedCallback when it is not null.
 */
package com.miveto.momo.ui.circles.newfeed;

import android.support.annotation.Nullable;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.core.network.UploadedAttachment;
import com.miveto.momo.helpers.attservices.MultiAttachmentQueueService;
import com.miveto.momo.helpers.attservices.UploadAttachmentsCallback;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.models.LocationCoordinate2D;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFeedService {
    /**
     * Null while nothing has failed. It is set by the failure callbacks and cleared by post
     * success and by retry.
     */
    private ErrorType errorType = null;

    private MultiAttachmentQueueService attachmentsService;

    /**
     * Kept from upload success so a retried post does not upload again.
     */
    private List<UploadedAttachment> uploadedAttachments;

    enum ErrorType {
        Upload,
        Post
    }

    private CreateFeedCallback callback;

    private TempFeed tempFeed;

    public CreateFeedService(TempFeed tempFeed, CreateFeedCallback callback) {
        this.tempFeed = tempFeed;
        this.callback = callback;
    }

    public void start() {
        // Uploads only when the kind asks for it and there is at least one attachment. Otherwise,
        // as for a text feed, it posts at once with an empty attachment array.
        boolean needBackgroundUpload = tempFeed.feedKind.needBackgroundUpload() && tempFeed.attachments != null && tempFeed.attachments.size() > 0;
        if (needBackgroundUpload) {
            attachmentsService = new MultiAttachmentQueueService(tempFeed.attachments);
            attachmentsService.setCallback(new UploadAttachmentsCallback() {
                @Override
                public void onProgress(long progress, long max) {
                    if (callback != null) {
                        callback.onProgress(progress, max);
                    }
                }

                @Override
                public void onFailure(RequestError error) {
                    errorType = ErrorType.Upload;
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }

                @Override
                public void onSuccess(List<UploadedAttachment> uploadedAttachments) {
                    CreateFeedService.this.uploadedAttachments = uploadedAttachments;
                    postWithUploadedAttachments(CreateFeedService.this.uploadedAttachments);
                }
            });
            attachmentsService.useOSS(true);
            attachmentsService.start();
        } else {
            postWithUploadedAttachments(null);
        }
    }

    /**
     * Does nothing unless a stage has failed. errorType is cleared right after dispatching, before
     * the outcome is known, and a new failure sets it again. The Upload branch has a service to
     * call because Upload is set only by that service's callback.
     */
    public void retry() {
        if (errorType == null) {
            return;
        }
        if (errorType == ErrorType.Upload) {
            attachmentsService.retry();
        } else {
            postWithUploadedAttachments(uploadedAttachments);
        }
        errorType = null;
    }

    /**
     * Acts only if the upload stage created a queue service.
     */
    public void delete() {
        if (attachmentsService != null) {
            attachmentsService.delete();
        }
    }


    /**
     * Builds a JSON array of {"id": ID} objects. A null or empty list gives an empty array, and an
     * attachment whose put throws is left out.
     */
    private void postWithUploadedAttachments(@Nullable List<UploadedAttachment> uploadedAttachments) {

        JSONArray atts = new JSONArray();
        if (uploadedAttachments != null && uploadedAttachments.size() > 0) {
            for (UploadedAttachment uploadedAttachment : uploadedAttachments) {
                JSONObject data = new JSONObject();
                try {
                    data.put("id", uploadedAttachment.ID);
                    atts.put(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        FeedsAPI.createFeedWithKind(tempFeed.feedKind, tempFeed.content, atts, tempFeed.coordinate, tempFeed.location, tempFeed.circleID, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                errorType = ErrorType.Post;
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                errorType = null;
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    // 表单数据
    public static class TempFeed {
        /**
         * Its needBackgroundUpload result decides, in start, whether the upload stage runs.
         */
        public DiscoveredFeed.FeedKind feedKind;

        public String content;

        public List<UploadAttachment> attachments;

        public LocationCoordinate2D coordinate;

        public JSONObject location;

        public String circleID;

        public TempFeed(DiscoveredFeed.FeedKind feedKind,
                        String content,
                        List<UploadAttachment> attachments,
                        LocationCoordinate2D coordinate,
                        JSONObject location,
                        String circleID) {
            this.feedKind = feedKind;
            this.content = content;
            this.attachments = attachments;
            this.coordinate = coordinate;
            this.location = location;
            this.circleID = circleID;
        }
    }

    /**
     * Receives upload progress, a failure from either stage, and the server response on success.
     */
    public interface CreateFeedCallback {
        void onProgress(long progress, long max);

        void onFailure(RequestError error);

        void onSuccess(JSONObject response);
    }
}
