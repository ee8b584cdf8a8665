/*
 * Reads an attachment record from a JSON response into public fields and keeps the original
 * object. parse returns null when the JSON is null or lacks a non-empty "id" or "file_path", so
 * callers must check for null.
 */
package com.miveto.momo.core.network;

import android.text.TextUtils;

import org.json.JSONObject;

public class UploadedAttachment {
    public String ID;
    public String URLString;
    public String thumbURLString;
    public String metadata;
    public JSONObject originalJSON;

    public static UploadedAttachment parse(JSONObject responseJSON) {
        if (responseJSON == null) {
            return null;
        }
        UploadedAttachment uploadedAttachment = new UploadedAttachment();
        // optString gives "" for a missing key, which the isEmpty check then rejects.
        String id = responseJSON.optString("id");
        String filePath = responseJSON.optString("file_path");
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(filePath)) {
            return null;
        }
        // thumb and metadata fall back to empty strings when absent.
        String thumb = responseJSON.optString("thumb", "");
        String metadata = responseJSON.optString("metadata", "");
        uploadedAttachment.ID = id;
        uploadedAttachment.URLString = filePath;
        uploadedAttachment.thumbURLString = thumb;
        uploadedAttachment.metadata = metadata;
        uploadedAttachment.originalJSON = responseJSON;
        return uploadedAttachment;
    }

}
