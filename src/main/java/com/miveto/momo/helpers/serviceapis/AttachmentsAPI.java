/*
 * Wraps the attachment endpoints. upload sends a local file's bytes with ApiRequest.tryUploadFile.
 * post and multiPost send no file data, only a file_path string with the module and optional
 * metadata. Each reply is turned into UploadedAttachment objects, and any reply that fails to
 * parse is reported through onFailure instead of as a result. createSaveName builds a
 * module/type/uuid.ext name, and AttachmentForPost pairs an attachment with the path string that
 * the post calls send.
 */
package com.miveto.momo.helpers.serviceapis;

import android.text.TextUtils;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.core.network.UploadedAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentsAPI {

    /**
     * Reads the path and MIME type from attachment, always sends module, and sends metadata only
     * when it is non-empty. This method never calls the callback's onProgress.
     */
    public static void upload(
            final UploadAttachment attachment,
            final UploadAttachmentCallback callback) {
        final String filePath = attachment.filePath;
        // The content type is derived from the declared file extension, not from the file's
        // contents.
        final String contentType = attachment.fileExtension.mimeType();

        RequestParams params = new RequestParams();
        params.put("module", attachment.module);
        // TextUtils.isEmpty treats null and the empty string alike, so in either case no metadata
        // field is sent.
        if (!TextUtils.isEmpty(attachment.metaDataString)) {
            params.put("metadata", attachment.metaDataString);
        }

        ApiRequest.tryUploadFile(filePath, contentType, "/v1/attachments", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (callback != null) {
                    callback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                // A reply that UploadedAttachment.parse rejects becomes a CouldNotParseJSON
                // failure, so onSuccess always receives a non-null object.
                UploadedAttachment uploadedAttachment = UploadedAttachment.parse(responseJSONObject);
                if (uploadedAttachment == null) {
                    if (callback != null) {
                        callback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }

                    return;
                }

                if (callback != null) {
                    callback.onSuccess(uploadedAttachment);
                }
            }
        });
    }

    /**
     * Posts to the same /v1/attachments path as upload, but through ApiRequest.request with
     * file_path in place of file bytes; module and metadata are handled the same way as in upload.
     */
    public static void post(
            AttachmentForPost attachmentForPost,
            final UploadAttachmentCallback callback) {
        String uploadedFilePath = attachmentForPost.uploadedFilePath;
        UploadAttachment attachment = attachmentForPost.attachment;

        RequestParams params = new RequestParams();
        params.put("file_path", uploadedFilePath);
        params.put("module", attachment.module);
        if (!TextUtils.isEmpty(attachment.metaDataString)) {
            params.put("metadata", attachment.metaDataString);
        }

        ApiRequest.request(ApiRequest.Method.POST, "/v1/attachments", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (callback != null) {
                    callback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                UploadedAttachment uploadedAttachment = UploadedAttachment.parse(responseJSONObject);
                if (uploadedAttachment == null) {
                    if (callback != null) {
                        callback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }

                    return;
                }

                if (callback != null) {
                    callback.onSuccess(uploadedAttachment);
                }
            }
        });
    }

    /**
     * Batches post calls into one request: each pair becomes a JSON object, and the whole array
     * goes as one string in the attachments field. An empty list still sends a request, with the
     * text [].
     */
    public static void multiPost(
            List<AttachmentForPost> attachments,
            final ResultsCallback<UploadedAttachment> callback) {
        JSONArray mArray = new JSONArray();

        for (AttachmentForPost attachmentForPost : attachments) {

            String uploadedFilePath = attachmentForPost.uploadedFilePath;
            UploadAttachment attachment = attachmentForPost.attachment;

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("file_path", uploadedFilePath);
                jsonObject.put("module", attachment.module);

                if (!TextUtils.isEmpty(attachment.metaDataString)) {
                    jsonObject.put("metadata", attachment.metaDataString);
                }

                mArray.put(jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String attachmentsString = mArray.toString();
        RequestParams params = new RequestParams();
        params.put("attachments", attachmentsString);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/attachments/multi", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (callback != null) {
                    callback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                JSONArray responseResults = responseJSONObject.optJSONArray("results");
                // A missing results array and an empty one both fail with the key !results, so
                // onCompletion never gets an empty list.
                if (responseResults == null || responseResults.length() <= 0) {
                    if (callback != null) {
                        callback.onFailure(new RequestError(0, "!results", ""));
                    }

                    return;
                }

                List<UploadedAttachment> attachments = new ArrayList<>();
                // Parsing is all or nothing. With three results where the second cannot be parsed,
                // the caller gets one CouldNotParseJSON failure, and the first, already-parsed
                // item is discarded.
                for (int i = 0; i < responseResults.length(); i++) {
                    JSONObject itemJSONObject = responseResults.optJSONObject(i);
                    UploadedAttachment attachment = UploadedAttachment.parse(itemJSONObject);
                    if (attachment == null) {
                        if (callback != null) {
                            callback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                        }

                        return;
                    }
                    attachments.add(attachment);
                }

                if (callback != null) {
                    callback.onCompletion(attachments);
                }
            }
        });
    }

    /**
     * Builds module/type/uuid.ext. For example, a JPEG attachment in module m gives m/image/, then
     * a random UUID, then a dot and JPEG's rawValue.
     */
    public static String createSaveName(UploadAttachment attachment) {
        String saveName;

        String module = attachment.module;
        // Stays temp for any extension not listed in the switch, since it has no default branch.
        String type = "temp";
        switch (attachment.fileExtension) {
            case AMR:
            case M4A:
            case WAV:
            case MP3:
                type = "audio";
                break;
            case JPEG:
                type = "image";
                break;
            case MP4:
                type = "video";
                break;
        }

        // Each call draws a new random UUID, so two calls with the same attachment give different
        // names.
        String uuid = UUID.randomUUID().toString();
        saveName = module + "/" + type + "/" + uuid + "." + attachment.fileExtension.rawValue();

        return saveName;
    }

    /**
     * Only onSuccess and onFailure are called in this class; onProgress is declared but never
     * invoked here.
     */
    public interface UploadAttachmentCallback {
        void onSuccess(UploadedAttachment uploadAttachment);

        void onFailure(RequestError requestError);

        void onProgress(long progress, long total);
    }

    /**
     * Pairs an attachment, whose module and metadata are sent, with the path string that post and
     * multiPost send as file_path.
     */
    public static class AttachmentForPost {
        public UploadAttachment attachment;
        public String uploadedFilePath;

        public AttachmentForPost(UploadAttachment attachment, String uploadedFilePath) {
            this.attachment = attachment;
            this.uploadedFilePath = uploadedFilePath;
        }
    }
}
