/*
 * Thin wrappers that send visitor-list GET requests through ApiRequest and pass the raw response
 * to the caller's callback; the paged list is scoped to the stored user ID, the non-VIP list is
 * not.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;

public class VisitorsAPI {
    // visitors
    public static void visitors(String offset, ApiRequest.RequestCallback cb) {
        String path = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/visitors";

        RequestParams ps = new RequestParams();
        ps.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, path, ps, cb);
    }

    // visitors for no vip users
    public static void visitorsNoVip(ApiRequest.RequestCallback cb) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/visitors/novip", null, cb);
    }
}
