/*
 * Fetches purchasable product price lists, VIP and D-coin, from one products endpoint told apart
 * only by the "product" parameter. Each call parses the "results" array into ProductItem objects
 * through ProductItem.parseDatas and hands the list to a ResultsCallback. A null callback makes
 * the response get dropped. ProductItem reads each field leniently, so absent keys yield defaults
 * instead of errors.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseAPI {
    /**
     * 充值vip价格列表
     *
     * @param callback
     */
    public static void vipProducts(final ResultsCallback<ProductItem> callback) {
        RequestParams params = new RequestParams();
        // "vip" selects the VIP list; dCoinProducts below sends "dcoin" to the same path.
        params.put("product", "vip");

        ApiRequest.request(ApiRequest.Method.GET, "/v1/products", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                JSONArray resultsJSONArray = responseObject.optJSONArray("results");
                if (callback != null)
                    callback.onCompletion(ProductItem.parseDatas(resultsJSONArray));
            }
        });
    }

    /**
     * D币价格列表
     *
     * @param callback
     */
    public static void dCoinProducts(final ResultsCallback<ProductItem> callback) {
        RequestParams params = new RequestParams();
        params.put("product", "dcoin");

        ApiRequest.request(ApiRequest.Method.GET, "/v1/products", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                JSONArray resultsJSONArray = responseObject.optJSONArray("results");
                if (callback != null)
                    callback.onCompletion(ProductItem.parseDatas(resultsJSONArray));
            }
        });
    }

    /**
     * One price-list entry; price and originalPrice sit side by side so a discount can be shown
     * against the original.
     */
    public static class ProductItem {
        public String sku;
        public String name;
        public String intro;
        public double price;
        public double originalPrice;

        public static ProductItem parse(JSONObject json) {
            ProductItem item = new ProductItem();
            // optString gives "" for a missing key.
            item.sku = json.optString("sku");
            item.name = json.optString("name");
            item.intro = json.optString("intro");
            // optDouble gives NaN when the key is missing or not numeric, so callers should check
            // before formatting or comparing.
            item.price = json.optDouble("price");
            item.originalPrice = json.optDouble("original_price");
            return item;
        }

        public static List<ProductItem> parseDatas(JSONArray jsonArray) {
            List<ProductItem> items = new ArrayList<>();
            // A null or empty array gives an empty list; the result is never null.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject json = jsonArray.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    if (json == null) continue;
                    final ProductItem item = parse(json);
                    if (item != null) items.add(item);
                }
            }
            return items;
        }
    }
}
