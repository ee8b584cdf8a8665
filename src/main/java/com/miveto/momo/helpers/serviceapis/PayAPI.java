/*
 * Asks the server to prepare a payment for a product SKU and quantity, through either Alipay or
 * WeChat Pay. Both calls post the same two parameters to different paths. The caller's callback
 * gets the raw JSON response, so reading the prepared payment data is left to it.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestParams;

public class PayAPI {
    /**
     * 支付宝
     *
     * @param sku
     * @param quantity
     * @param callback
     */
    public static void alipay(String sku, int quantity, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("sku", sku);
        params.put("quantity", quantity);

        // The response is not parsed here and reaches the caller as returned.
        ApiRequest.request(ApiRequest.Method.POST, "/v1/pay/alipay_prepare", params, callback);
    }

    /**
     * 微信
     *
     * @param sku
     * @param quantity
     * @param callback
     */
    public static void wechatPay(String sku, int quantity, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("sku", sku);
        params.put("quantity", quantity);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/pay/wechat_prepare", params, callback);
    }
}
