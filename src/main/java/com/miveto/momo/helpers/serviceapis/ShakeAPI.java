/*
 * Runs a "shake" request for a given result type and the caller's current shake count, and turns
 * the reply into a ShakeResult. The server reply names its own type. ShakeResult.parse maps that
 * string through Type.parse, then fills a user from "data" for user results or returns a bare
 * result for ad results. If either step fails, parse returns null, and that null is what the
 * callback's onCompletion gets, so callers must expect it.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.models.DiscoveredUser;

import org.json.JSONObject;

public class ShakeAPI {
    public static void shake(final Type type, int currTimes, final ResultCallback<ShakeResult> callback) {
        RequestParams params = new RequestParams();
        // The enum's wire string is sent, e.g. Type.Ad sends "ad".
        params.put("type", type.rawValue());
        params.put("curr_times", currTimes);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/shakes", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseObject) {
                final ShakeResult result = ShakeResult.parse(responseObject);
                if (callback != null) callback.onCompletion(result);
            }
        });
    }

    public enum Type {
        User("user"),
        Ad("ad");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }

        /**
         * Unknown strings, including the "" optString gives for a missing key, return null instead
         * of throwing.
         */
        public static Type parse(String type) {
            switch (type) {
                case "user":
                    return User;
                case "ad":
                    return Ad;
            }

            return null;
        }
    }

    public static class ShakeResult {
        public Type type;
        public DiscoveredUser user;

        public static ShakeResult parse(JSONObject json) {
            // The type comes from the response, not from the type that was requested.
            final String typeString = json.optString("type");
            final JSONObject dataJSON = json.optJSONObject("data");

            final Type type = Type.parse(typeString);
            // An unrecognised type ends parsing with null.
            if (type == null) return null;

            ShakeResult result = new ShakeResult();
            result.type = type;

            switch (type) {
                case User:
                    DiscoveredUser user = DiscoveredUser.parse(dataJSON);
                    // A user result whose data does not parse falls to the final null.
                    if (user != null) {
                        result.user = user;
                        return result;
                    }
                    break;
                case Ad:
                    // Ad results carry only their type; user stays null.
                    return result;
                default:
                    break;
            }

            return null;
        }
    }
}
