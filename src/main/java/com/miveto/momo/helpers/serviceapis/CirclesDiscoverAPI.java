/*
 * Loads circle discovery data: the circles of one collection, paged by offset, and the recommended
 * collections. The recommendations are flattened into one list of title items and circle items.
 * The whole recommend response is stored in Realm as an OfflineJSON under a fixed name before it
 * is parsed. parseRecommendCirclesFromDatas needs only a results array. CircleCollection.parse
 * decides which collections enter that list.
 */
package com.miveto.momo.helpers.serviceapis;

import android.text.TextUtils;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.ui.circles.adapters.RecommendCirclesAdapter.RecommendItem;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CirclesDiscoverAPI {

    public static void collection(CircleCollection collection, String offset, int limit,
                                  final ResultsOffsetCallback<DiscoveredCircle> callback) {
        // Sends the collection's id and the offset. A null collection throws NullPointerException
        // when its id is read.
        String reqPath = "/v1/discover/circle_collections";

        RequestParams params = new RequestParams();
        params.put("id", collection.id);
        params.put("offset", offset);
        // The limit is sent as a string only when positive, so 0 or a negative value leaves the
        // server's default page size.
        if (limit > 0) {
            params.put("limit", limit + "");
        }

        ApiRequest.request(ApiRequest.Method.GET, reqPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray results_json = response.optJSONArray("results");

                String newOffset = response.optString("offset");

                if (callback != null) {
                    ArrayList<DiscoveredCircle> discoveredCircles = DiscoveredCircle.parseDatas(results_json);
                    callback.onCompletion(discoveredCircles, newOffset);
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


    public static void discoverRecommends(final ResultsCallback<RecommendItem> callback) {
        String reqPath = "/v1/discover/recommend_circles";

        RequestParams params = new RequestParams();

        ApiRequest.request(ApiRequest.Method.GET, reqPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                // save data offline
                OfflineJSON offlineJSON = new OfflineJSON(OfflineJSON.OfflineJSONName.DiscoverRecommendCircles.rawValue(), response.toString());
                // The response is saved before parsing, so it is stored even when the callback is
                // null.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(offlineJSON);
                realm.commitTransaction();
                realm.close();


                // Only "results" is flattened for the callback; the stored copy keeps the full
                // response.
                JSONArray results_json = response.optJSONArray("results");

                if (callback != null) {
                    ArrayList<RecommendItem> results = parseRecommendCirclesFromDatas(results_json);
                    callback.onCompletion(results);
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

    /**
     * Emits one title item per valid collection, followed by its parsed circles. For example,
     * collection A with two circles and B with one gives [A title, A1, A2, B title, B1]. An entry
     * whose collection fails to parse is dropped along with its circles. A circle that fails to
     * parse is dropped alone. A collection with no circles still yields its title.
     */
    public static ArrayList<RecommendItem> parseRecommendCirclesFromDatas(JSONArray results_json) {
        ArrayList<RecommendItem> results = new ArrayList<>();
        if (results_json != null && results_json.length() > 0) {
            for (int i = 0; i < results_json.length(); i++) {
                JSONObject json = results_json.optJSONObject(i);

                // title
                RecommendItem titleItem = new RecommendItem();
                titleItem.isTitle = true;
                CircleCollection collection = CircleCollection.parse(json);
                if (collection != null) {
                    titleItem.collection = collection;
                    results.add(titleItem);


                    // circles

                    JSONArray circles_json = json.optJSONArray("circles");
                    if (circles_json != null && circles_json.length() > 0) {
                        for (int j = 0; j < circles_json.length(); j++) {
                            JSONObject circle_json = circles_json.optJSONObject(j);

                            RecommendItem circleItem = new RecommendItem();
                            circleItem.isTitle = false;
                            // Only circles that DiscoveredCircle.parse accepts become items, so
                            // the items after a title may number fewer than that collection's raw
                            // circles.
                            circleItem.circle = DiscoveredCircle.parse(circle_json);
                            if (circleItem.circle != null) {
                                results.add(circleItem);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }


    /**
     * Holds a collection's id and name, and is used both as a request key and as a list title.
     */
    public static class CircleCollection {
        public String id;
        public String name;

        public static CircleCollection parse(JSONObject json) {
            if (json == null) {
                return null;
            }

            CircleCollection collection = new CircleCollection();
            collection.id = json.optString("id");
            collection.name = json.optString("name");

            // Both the id and the name must be non-empty; otherwise parse returns null and the
            // collection is skipped.
            if (TextUtils.isEmpty(collection.id) || TextUtils.isEmpty(collection.name)) {
                return null;
            }

            return collection;
        }
    }

}
