/*
 * Adds, lists and deletes a user's album photos through ApiRequest.request. Adding links an
 * already uploaded attachment and parses the reply into a DiscoveredPhoto. Listing is paged: the
 * caller passes an offset and gets back the parsed photos plus the offset the server returned,
 * which feeds the next call. Deletion passes the caller's raw callback straight through.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.models.DiscoveredPhoto;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosAPI {
    public static void addPhotoWithUploadedAttachmentID(String attachmentID, boolean isPrivate, final ResultCallback<DiscoveredPhoto> callback) {
        // The privacy flag goes over the wire as the text "1" or "0", not as a boolean.
        String isPrivateString = "0";
        if (isPrivate) isPrivateString = "1";

        RequestParams params = new RequestParams();
        params.put("attachment_id", attachmentID);
        params.put("is_private", isPrivateString);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/photos", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                DiscoveredPhoto photo = DiscoveredPhoto.parse(responseObject);

                // onCompletion is only reached with a non-null photo.
                if (photo != null) {
                    if (callback != null) callback.onCompletion(photo);
                }
            }
        });
    }

    /**
     * 用户相册照片列表
     *
     * @param userID
     */
    public static void albumPhotosWithUserID(String userID, String offset, final ResultsOffsetCallback<DiscoveredPhoto> callback) {
        // The user ID is placed inside the path itself, e.g. user "42" gives "/v1/42/photos".
        String url = "/v1/" + userID + "/photos";

        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                JSONArray resultsJSONArray = responseObject.optJSONArray("results");
                // optString gives "" when the server sends no offset. This local shadows the
                // parameter and is the value to pass back for the next page.
                String offset = responseObject.optString("offset");
                if (callback != null)
                    callback.onCompletion(DiscoveredPhoto.parseDatas(resultsJSONArray), offset);
            }
        });
    }

    /**
     * 删除相册照片
     *
     * @param photoID
     * @param callback
     */
    public static void deleteAlbumPhotoWithPhotoID(String photoID, ApiRequest.RequestCallback callback) {
        // The photo ID goes into the path, and the DELETE carries no parameters.
        String url = "/v1/photos/" + photoID;

        ApiRequest.request(ApiRequest.Method.DELETE, url, null, callback);
    }
}
