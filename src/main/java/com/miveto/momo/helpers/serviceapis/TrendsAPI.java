/*
 * Fetches the new-activity counters (likers, matches, visitors, gifts) from the trends endpoint
 * and stores each one in the user's shared preferences under the same key name. An optional
 * follow-up action then runs. It runs after success and after failure alike, so callers can chain
 * on it without handling errors. On failure the stored counters are left as they were.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;

import org.json.JSONObject;

public class TrendsAPI {

    public static void syncTrendsAndDoFurtherAction(final FurtherAction furtherAction) {
        trends(new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSON) {
                int newLikers, newMatches, newVisitors, newGifts;
                // optInt yields 0 for a missing or non-numeric field, so an absent counter resets
                // its stored value to 0.
                newLikers = responseJSON.optInt("new_likers");
                newMatches = responseJSON.optInt("new_matches");
                newVisitors = responseJSON.optInt("new_visitors");
                newGifts = responseJSON.optInt("new_gifts");

                UserSharedPreferencesUtil userSP = UserSharedPreferencesUtil.getInstance();
                userSP.setInt("new_likers", newLikers);
                userSP.setInt("new_matches", newMatches);
                userSP.setInt("new_visitors", newVisitors);
                userSP.setInt("new_gifts", newGifts);

                // The follow-up runs only after all four counters are written, so it reads the
                // fresh values.
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }
        });
    }

    /**
     * GET with no parameters; the raw callback receives the whole response.
     */
    public static void trends(ApiRequest.RequestCallback cb) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/trends", null, cb);
    }

}
