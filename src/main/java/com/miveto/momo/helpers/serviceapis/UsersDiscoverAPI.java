/*
 * Static helpers that turn discovery requests into query parameters, send them through ApiRequest,
 * and hand the parsed DiscoveredUser lists and the next-page offset to the caller's callback. The
 * nearby and tinder calls share the same filter translation: a filter field is sent only when it
 * narrows the default range, and the last known location is attached when one exists. For the
 * nearby and moments lists, the first page (empty offset) is also stored as raw JSON in Realm
 * under a fixed name. Failures are forwarded unchanged, and a null callback is skipped.
 * viewedFriendUpdate is a POST whose response is ignored.
 */
package com.miveto.momo.helpers.serviceapis;

import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.miveto.momo.MyApplication;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.ui.people.NearbyFilterDialog;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state, so each call builds its parameters from its arguments, the stored user ID or the
 * location client at the moment it is called.
 */
public class UsersDiscoverAPI {
    // nearby users
    public static void nearbyUsers(final NearbyFilterDialog.NearbyFilter filter,
                                   final String offset,
                                   final ResultsOffsetCallback<DiscoveredUser> callback) {
        RequestParams params = new RequestParams();
        // A null or empty offset leaves the parameter out, which asks for the first page; the same
        // check below decides whether the response is cached.
        if (!TextUtils.isEmpty(offset)) {
            params.put("offset", offset);
        }
        if (filter != null) {
            // A gender of 0 is not sent.
            if (filter.gender != 0) {
                params.put("gender", filter.gender);
            }
            // A value of 0 and the last entry of activeAtData or anything above it are all left
            // out, so active_at is sent only for values strictly between them.
            if (filter.activeAt != 0 && filter.activeAt < NearbyFilterDialog.NearbyFilter.activeAtData[NearbyFilterDialog.NearbyFilter.activeAtData.length - 1]) {
                params.put("active_at", filter.activeAt);
            }
            // Both age bounds are sent together when either one differs from its default, so
            // ageFrom=ageMin with a lowered ageTo still sends a full range.
            if (filter.ageFrom != NearbyFilterDialog.NearbyFilter.ageMin ||
                filter.ageTo != NearbyFilterDialog.NearbyFilter.ageMax) {
                params.put("age_from", filter.ageFrom);
                params.put("age_to", filter.ageTo);
            }
            // A distance at or above distanceMax is not sent.
            if (filter.distance < NearbyFilterDialog.NearbyFilter.distanceMax) {
                params.put("distance", filter.distance);
            }
        }

        // add user location info
        MyApplication app = MyApplication.getApplication();
        // The last known location may be null before any fix, and then the request goes out
        // without coordinates.
        AMapLocation lastKnownLocation = app.locationClient.getLastKnownLocation();
        if (lastKnownLocation != null) {
            params.put("latitude", lastKnownLocation.getLatitude());
            params.put("longitude", lastKnownLocation.getLongitude());
        }

        ApiRequest.request(ApiRequest.Method.GET, "/v1/discover/nearby_users", params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                // Only the first page is cached, so paging further never overwrites the stored
                // first page. copyToRealmOrUpdate replaces any stored object with the same primary
                // key.
                if (TextUtils.isEmpty(offset)) {
                    OfflineJSON offlineJSON = new OfflineJSON(
                            OfflineJSON.OfflineJSONName.DiscoverUsersNearby.rawValue(),
                            obj.toString());
                    // The copy must sit between beginTransaction and commitTransaction, and the
                    // instance is closed afterwards so each success releases its Realm reference.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(offlineJSON);
                    realm.commitTransaction();
                    realm.close();
                }

                // optJSONArray gives null when "results" is missing. optString gives "" when
                // "offset" is missing, and passing that back requests and caches the first page
                // again.
                JSONArray nearbyUsers = obj.optJSONArray("results");
                String nextOffset = obj.optString("offset");

                if (callback != null) {
                    callback.onCompletion(DiscoveredUser.parseDatas(nearbyUsers), nextOffset);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    // discover users moments
    public static void discoverUsersMomentsWithOffset(final String offset, final ResultsOffsetCallback<DiscoveredUser> callback) {
        // The offset is put unconditionally here, unlike nearbyUsers, but the caching check below
        // still treats an empty offset as the first page.
        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/discover/moment_users", params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (TextUtils.isEmpty(offset)) {
                    OfflineJSON offlineJSON = new OfflineJSON(
                            OfflineJSON.OfflineJSONName.DiscoverUsersMoments.rawValue(),
                            obj.toString());
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(offlineJSON);
                    realm.commitTransaction();
                    realm.close();
                }

                JSONArray momentUsers = obj.optJSONArray("results");
                String nextOffset = obj.optString("offset");

                if (callback != null) {
                    callback.onCompletion(DiscoveredUser.parseDatas(momentUsers), nextOffset);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    // lucky users
    public static void luckyUsers(final ResultsCallback<DiscoveredUser> callback) {
        // Takes no parameters and no offset, and the result is not cached.
        ApiRequest.request(ApiRequest.Method.GET, "/v1/discover/lucky_users", null, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray luckyUsers = obj.optJSONArray("results");

                if (callback != null) {
                    callback.onCompletion(DiscoveredUser.parseDatas(luckyUsers));
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    // tinder users
    public static void tinderUsers(final NearbyFilterDialog.NearbyFilter filter,
                                   final String offset,
                                   final ResultsOffsetCallback<DiscoveredUser> callback) {
        // The same filter and location translation as nearbyUsers, but the offset is always put
        // and no page is cached.
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        if (filter != null) {
            if (filter.gender != 0) {
                params.put("gender", filter.gender);
            }
            if (filter.activeAt != 0 && filter.activeAt < NearbyFilterDialog.NearbyFilter.activeAtData[NearbyFilterDialog.NearbyFilter.activeAtData.length - 1]) {
                params.put("active_at", filter.activeAt);
            }
            if (filter.ageFrom != NearbyFilterDialog.NearbyFilter.ageMin ||
                filter.ageTo != NearbyFilterDialog.NearbyFilter.ageMax) {
                params.put("age_from", filter.ageFrom);
                params.put("age_to", filter.ageTo);
            }
            if (filter.distance < NearbyFilterDialog.NearbyFilter.distanceMax) {
                params.put("distance", filter.distance);
            }
        }

        // add user location info
        MyApplication app = MyApplication.getApplication();
        AMapLocation lastKnownLocation = app.locationClient.getLastKnownLocation();
        if (lastKnownLocation != null) {
            params.put("latitude", lastKnownLocation.getLatitude());
            params.put("longitude", lastKnownLocation.getLongitude());
        }

        ApiRequest.request(ApiRequest.Method.GET, "/v1/discover/tinder_users", params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray tinderUsers = obj.optJSONArray("results");
                String nextOffset = obj.optString("offset");

                if (callback != null) {
                    callback.onCompletion(DiscoveredUser.parseDatas(tinderUsers), nextOffset);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    // updated friends
    public static void updatedFriends(final String offset, final ResultsOffsetCallback<DiscoveredUser> callback) {
        // The stored user ID is placed directly into the path; it is not checked for emptiness
        // here.
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        String url = "/v1/users/" + userID + "/updated_friends";

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(offset)) {
            params.put("offset", offset);
        }

        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray usersArr = obj.optJSONArray("results");
                String nextOffset = obj.optString("offset");

                if (callback != null) {
                    callback.onCompletion(DiscoveredUser.parseDatas(usersArr), nextOffset);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    // updated friend was viewed
    public static void viewedFriendUpdate(String friendID) {
        // Without a stored user ID no request is made, since the path would have no user segment.
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        if (TextUtils.isEmpty(userID)) {
            return;
        }

        String url = "/v1/users/" + userID + "/updated_friends/" + friendID + "/mark_as_viewed";
        // A null callback means the outcome of the mark-as-viewed request is not observed.
        ApiRequest.request(ApiRequest.Method.POST, url, null, null);
    }
}
