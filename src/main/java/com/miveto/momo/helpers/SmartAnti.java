/*
 * Client-side checks on outgoing chat content. reportTextMessage counts, in the local Realm, the
 * user's own messages from the last two hours that contain the given text, and reports the text
 * through SmartAntiAPI once there are enough of them. antiChat decides whether sending, passed in
 * as furtherAction, goes ahead at once or waits for a server review. The decision uses the
 * needExamine flag and examineCount stored in UserSharedPreferencesUtil, and a confirming review
 * clears the flag so later calls skip review.
 */
package com.miveto.momo.helpers;

import android.text.TextUtils;

import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.SmartAntiAPI;
import com.miveto.momo.realms.Message;

import io.realm.Realm;
import io.realm.RealmQuery;

import org.json.JSONObject;

public class SmartAnti {

    private final static String TAG = SmartAnti.class.getSimpleName();

    // 2小时内相同的信息达到5次或以上时上报
    public static void reportTextMessage(String text) {
        int hours = 2;
        int count = 5;
        // Five matching messages trigger a report and four do not; texts shorter than 4 characters
        // always count 0, so they are never reported.
        long sameCount = sameTextMessageCount(text, hours);
        if (sameCount < count) {
            return;
        }

        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        SmartAntiAPI.reportText(userID, text, "message");

    }


    /**
     * Counts messages whose textContent contains text, rather than equals it, so longer messages
     * that include it also match.
     */
    public static long sameTextMessageCount(String text, int hours) {
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        // Returns 0 without touching Realm for null or empty text, text under 4 characters, or
        // when no user ID is stored.
        if (TextUtils.isEmpty(text) || text.length() < 4 || TextUtils.isEmpty(userID)) {
            return 0;
        }

        long now = System.currentTimeMillis() / 1000;
        // Times are in unix seconds; for hours = 2 the window starts 7200 seconds before now and
        // is exclusive at that bound.
        long targetTime = now - hours*60*60;

        Realm realm = Realm.getDefaultInstance();

        RealmQuery<Message> query = realm.where(Message.class)
                .equalTo("fromFriend.userID", userID)
                .greaterThan("createdUnixTime", targetTime);

        // contains() matches text literally, so * and ? inside text are not wildcards.
        query.contains("textContent", text);


        long result = query.count();
        // The Realm instance is opened per call and closed only after count() has run, since a
        // query cannot be evaluated on a closed Realm.
        realm.close();
        return result;
    }

    /**
     * furtherAction runs at most once per call, either immediately or after the review answer,
     * depending on needExamine and examineCount.
     */
    public static void antiChat(JSONObject message, String recipientID, final FurtherAction furtherAction) {

        UserSharedPreferencesUtil userSpUtil = UserSharedPreferencesUtil.getInstance();
        boolean needExamine = userSpUtil.getNeedExamine();
        int examineCount = userSpUtil.getExamineCount();

        boolean examineFirst = false;
        // Only the first 5 reviewed messages wait for the server; for example, with examineCount 4
        // this call waits, and after a successful reply the count becomes 5, so the next message
        // is sent immediately while still being reviewed.
        if (needExamine && examineCount < 5){
            examineFirst = true;
        }

        LogUtil.d(TAG, "examineCount: " + examineCount);
        // When no waiting is required the action runs before the review request is sent, so review
        // results cannot stop this message.
        if (!examineFirst && furtherAction != null) {
            furtherAction.execute();
        }

        // Users who no longer need review get no server call at all.
        if (!needExamine) {
            return;
        }

        final boolean finalExamineFirst = examineFirst;
        SmartAntiAPI.AntiChat(message, recipientID, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                boolean isConfirm = response.optBoolean("confirm");
                String isEthnic = response.optString("ethnic");

                // examineCount is increased only on a successful response, so failed requests do
                // not use up the 5 waiting turns.
                userSpUtil.setExamineCount(examineCount + 1);

                // 通过审核
                if (isConfirm) {
                    userSpUtil.setNeedExamine(false);
                    userSpUtil.setEthnic(isEthnic);
                } else {
                    // A non-confirming review still lets a held-back message go out; after a
                    // confirmation needExamine is false, so later calls return before any review
                    // request.
                    if (finalExamineFirst && furtherAction != null) {
                        furtherAction.execute();
                    }
                }
            }

            @Override
            public void onFailure(RequestError error) {
                // Network or server errors do not block a message that was waiting on the review.
                if (finalExamineFirst && furtherAction != null) {
                    furtherAction.execute();
                }
            }
        });

    }
}
