/*
 * Wraps the feed endpoints of the REST API in static helpers that build a RequestParams, call
 * ApiRequest.request and, for listing calls, turn the JSON reply into a DiscoveredFeed list handed
 * to a ResultsOffsetCallback with the server's next-page offset. The /v1/feeds listings differ
 * only in their query parameters (type, sort, user, filter, location), while writes use POST or
 * DELETE on feed-specific paths. The nearby and hot listings also store the raw reply to their
 * first request, the one made without an offset, in Realm as OfflineJSON under a per-listing name.
 */
package com.miveto.momo.helpers.serviceapis;

import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.miveto.momo.MyApplication;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.models.LocationCoordinate2D;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.people.NearbyFilterDialog;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsAPI {

    /**
     * Posts a new feed where only kind is required. Each optional field is sent only when present,
     * so a null or empty body, coordinate, location, attachment list or circle ID is left out of
     * the request. Coordinates are sent as strings built by concatenation, and attachments are
     * serialised into one JSON text value rather than sent as an array.
     */
    public static void createFeedWithKind(
            DiscoveredFeed.FeedKind kind,
            String body,
            JSONArray attachments,
            LocationCoordinate2D coordinate,
            JSONObject geoLocation,
            String circleID,
            ApiRequest.RequestCallback callback)
    {
        RequestParams params = new RequestParams();
        params.put("kind", kind.value);

        if (!TextUtils.isEmpty(body)) {
            params.put("body", body);
        }

        if (coordinate != null) {
            params.put("latitude", "" + coordinate.latitude);
            params.put("longitude", "" + coordinate.longitude);
        }

        if (geoLocation != null) {
            params.put("location", geoLocation);
        }

        // An empty attachments array is treated like null, so a feed without media carries no
        // attachments key.
        if (attachments != null && attachments.length() > 0) {
            params.put("attachments", attachments.toString());
        }

        if (!TextUtils.isEmpty(circleID)) {
            params.put("circle_id", circleID);
        }

        ApiRequest.request(ApiRequest.Method.POST, "/v1/feeds", params, callback);
    }

    /**
     * Deletes a feed by its ID with no request parameters. The reply goes unparsed to the caller's
     * callback.
     */
    public static void delete(String feedId, ApiRequest.RequestCallback callback)
    {
        String url = "/v1/feeds/" + feedId;
        ApiRequest.request(ApiRequest.Method.DELETE, url, null, callback);
    }

    /**
     * Loads the listing that has no type parameter. A null or empty offset is left out of the
     * query.
     */
    public static void personalFeeds(String offset, final ResultsOffsetCallback<DiscoveredFeed> callback)
    {
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(offset)) {
            params.put("offset", offset);
        }

        // Attaches the app-wide location client's last known position when there is one. Without a
        // fix, the request goes out without coordinates rather than waiting for one.
        AMapLocation mapLocation = MyApplication.getApplication().locationClient.getLastKnownLocation();
        if (mapLocation != null) {
            params.put("latitude", mapLocation.getLatitude());
            params.put("longitude", mapLocation.getLongitude());
        }

        ApiRequest.request(ApiRequest.Method.GET, "/v1/feeds", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                // The returned offset is the cursor the caller passes back to fetch the next page.
                JSONArray results = data.optJSONArray("results");
                String offset = data.optString("offset");

                if (callback != null) {
                    callback.onCompletion(DiscoveredFeed.parseDatas(results), offset);
                }
            }
        });
    }

    /**
     * Lists feeds sorted by distance, narrowed by an optional filter. A zero gender, a zero age
     * range or a distance at the maximum each mean no limit and are not sent. For example, ageFrom
     * 18 with ageTo 0 still sends both values, because either one being non-zero sends the pair.
     */
    public static void nearby(
            final NearbyFilterDialog.NearbyFilter nearbyFilter,
            final String offset,
            final ResultsOffsetCallback<DiscoveredFeed> callback)
    {
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(offset)) {
            params.put("offset", offset);
        }

        if (nearbyFilter != null) {
            if (nearbyFilter.gender != 0) {
                params.put("gender", nearbyFilter.gender);
            }

            if (nearbyFilter.ageFrom != 0 || nearbyFilter.ageTo != 0) {
                params.put("age_from", nearbyFilter.ageFrom);
                params.put("age_to", nearbyFilter.ageTo);
            }

            // A distance at or above distanceMax is treated as unlimited and omitted.
            if (nearbyFilter.distance < NearbyFilterDialog.NearbyFilter.distanceMax) {
                params.put("distance", nearbyFilter.distance);
            }
        }

        params.put("sort", "distance");

        // Uses the same last-known-location rule as personalFeeds.
        AMapLocation mapLocation = MyApplication.getApplication().locationClient.getLastKnownLocation();
        if (mapLocation != null) {
            params.put("latitude", mapLocation.getLatitude());
            params.put("longitude", mapLocation.getLongitude());
        }

        ApiRequest.request(ApiRequest.Method.GET, "/v1/feeds", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                // Here offset is still the method's parameter, because the local declared further
                // down shadows it only from that point on. So only the reply to a request made
                // without an offset is cached.
                if (TextUtils.isEmpty(offset)) {
                    OfflineJSON offlineJSON = new OfflineJSON(
                            OfflineJSON.OfflineJSONName.DiscoverFeedsNearby.rawValue(),
                            data.toString());

                    // Opens a Realm instance for this single write and closes it straight after.
                    // copyToRealmOrUpdate updates a row with the same primary key instead of
                    // adding another.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(offlineJSON);
                    realm.commitTransaction();
                    realm.close();
                }

                JSONArray results = data.optJSONArray("results");
                String offset = data.optString("offset");

                if (callback != null) {
                    callback.onCompletion(DiscoveredFeed.parseDatas(results), offset);
                }
            }
        });
    }

    /**
     * Lists feeds of type hot. As in nearby, only the reply to a request without an offset is
     * written to the offline cache, under the hot-feeds name.
     */
    public static void hot(final String offset,final ResultsOffsetCallback<DiscoveredFeed> callback)
    {
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(offset)) {
            params.put("offset", offset);
        }

        params.put("type", "hot");

        ApiRequest.request(ApiRequest.Method.GET, "/v1/feeds", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (TextUtils.isEmpty(offset)) {
                    OfflineJSON offlineJSON = new OfflineJSON(
                            OfflineJSON.OfflineJSONName.DiscoverFeedsHot.rawValue(),
                            data.toString());

                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(offlineJSON);
                    realm.commitTransaction();
                    realm.close();
                }

                JSONArray results = data.optJSONArray("results");
                String offset = data.optString("offset");

                if (callback != null) {
                    callback.onCompletion(DiscoveredFeed.parseDatas(results), offset);
                }
            }
        });
    }

    /**
     * Lists one user's feeds through type user. Unlike the listings above, offset is put even when
     * null or empty, and no location is sent.
     */
    public static void feedsOfUser(
            String userID,
            String offset,
            final ResultsOffsetCallback<DiscoveredFeed> callBack)
    {
        RequestParams params = new RequestParams();
        params.put("user_id", userID);
        params.put("type", "user");
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/feeds", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callBack != null) {
                    callBack.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                JSONArray results = data.optJSONArray("results");
                String offset = data.optString("offset");

                if (callBack != null) {
                    callBack.onCompletion(DiscoveredFeed.parseDatas(results), offset);
                }
            }
        });
    }

    /**
     * Lists a circle's feeds from a circle-scoped path. The reply is parsed the same way as the
     * /v1/feeds listings.
     */
    public static void circleFeeds(
            String circleId,
            String offset,
            final ResultsOffsetCallback<DiscoveredFeed> callback)
    {
        String url = "/v1/circles/" + circleId + "/feeds";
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
                JSONArray results = data.optJSONArray("results");
                String offset = data.optString("offset");

                if (callback != null) {
                    callback.onCompletion(DiscoveredFeed.parseDatas(results), offset);
                }
            }
        });
    }

    /**
     * Hands the raw reply to the caller's own RequestCallback, so parsing the comment list is the
     * caller's job.
     */
    public static void commentsWithFeedID(
            String feedID,
            String offset,
            ApiRequest.RequestCallback callback)
    {
        String url = "/v1/feeds/" + feedID + "/comments";
        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, url, params, callback);
    }

    /**
     * Posts a comment on a feed. A non-empty commentID is sent as reply_id to make the comment a
     * reply to that comment; otherwise no reply_id is sent.
     */
    public static void sendCommentText(
            String text,
            String feedID,
            String commentID,
            ApiRequest.RequestCallback callback)
    {
        String url = "/v1/feeds/" + feedID + "/comments";
        RequestParams params = new RequestParams();
        params.put("content", text);
        if (!TextUtils.isEmpty(commentID)) {
            params.put("reply_id", commentID);
        }

        ApiRequest.request(ApiRequest.Method.POST, url, params, callback);
    }

    /**
     * Liking and unliking share one URL: isLike true sends a POST, false sends a DELETE.
     */
    public static void likeOne(String feedID, boolean isLike, ApiRequest.RequestCallback callback)
    {
        String url = "/v1/feeds/" + feedID + "/likes";

        if (isLike) {
            ApiRequest.request(ApiRequest.Method.POST, url, null, callback);
        } else {
            ApiRequest.request(ApiRequest.Method.DELETE, url, null, callback);
        }
    }
}
