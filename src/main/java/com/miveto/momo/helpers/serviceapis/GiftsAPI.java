/*
 * Wraps the gift endpoints: listing the gift catalogue, sending a gift to a user, and paging
 * through the sent and received gifts of the user ID stored in UserSharedPreferencesUtil. The
 * listing calls parse results into model lists for the callback and report failures through
 * onFailure. Sending passes the raw reply straight to the caller.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.DiscoveredGift;
import com.miveto.momo.ui.more.gift.UserGift;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftsAPI {

    /**
     * Fetches the whole catalogue in one request with no paging, so the callback receives no
     * offset.
     */
    public static void gifts(final ResultsCallback<DiscoveredGift> callback)
    {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/gifts", null, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                JSONArray results = data.optJSONArray("results");
                if (callback != null) {
                    callback.onCompletion(DiscoveredGift.parse(results));
                }
            }
        });
    }

    /**
     * A single POST both buys the gift and sends it. The server reply goes unparsed to callback.
     */
    public static void buyAndSendGift(
            String giftId,
            String userId,
            ApiRequest.RequestCallback callback)
    {
        RequestParams params = new RequestParams();
        params.put("gift_id", giftId);
        params.put("user_id", userId);
        ApiRequest.request(ApiRequest.Method.POST, "/v1/gifts/send", params, callback);
    }

    public static void sentGifts(
            String offset,
            final ResultsOffsetCallback<UserGift> callback)
    {
        // The path uses the user ID held in shared preferences, so only that user's sent gifts can
        // be listed here.
        String url = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/sent_gifts";
        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                // The offset in the reply is the cursor for the next page and is passed back
                // together with the parsed gifts.
                String offset = data.optString("offset");
                JSONArray results = data.optJSONArray("results");
                if (callback != null) {
                    callback.onCompletion(UserGift.parse(results), offset);
                }
            }
        });
    }

    public static void receivedGifts(
            String offset,
            final ResultsOffsetCallback<UserGift> callback)
    {
        // Works like sentGifts but on the received_gifts path for the same stored user ID.
        String url = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/received_gifts";
        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                String offset = data.optString("offset");
                JSONArray results = data.optJSONArray("results");
                if (callback != null) {
                    callback.onCompletion(UserGift.parse(results), offset);
                }
            }
        });
    }
}
