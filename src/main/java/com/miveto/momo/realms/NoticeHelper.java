/*
 * Turns a notice JSON object into a stored Notice. It looks the notice up by its "id", creates the
 * row if none exists, then overwrites every field from the JSON, optionally inside its own write
 * transaction.
 */
package com.miveto.momo.realms;

import android.text.TextUtils;

import io.realm.Realm;

import org.json.JSONObject;

public class NoticeHelper {

    public static Notice noticeWithID(String ID, Realm realm) {
        return realm
                .where(Notice.class)
                .equalTo("ID", ID)
                .findFirst();
    }

    /**
     * When beginTransaction is false, the caller must already hold a write transaction, because
     * creating and setting managed objects needs one; the same flag is passed on to
     * UserHelper.cache.
     */
    public static Notice cache(JSONObject noticeJSON, Realm realm, boolean beginTransaction) {
        if (noticeJSON == null) {
            return null;
        }

        String noticeID = noticeJSON.optString("id");
        if (TextUtils.isEmpty(noticeID)) {
            return null;
        }

        Notice notice = noticeWithID(noticeID, realm);
        if (beginTransaction) {
            realm.beginTransaction();
        }
        if (notice == null) {
            notice = new Notice();
            notice.realmSet$ID(noticeID);
            notice = realm.copyToRealmOrUpdate(notice);
        }
        notice.realmSet$textContent(noticeJSON.optString("content"));
        // A missing "created_at" falls back to the current time in seconds, e.g. 1700000000123 ms
        // / 1000 = 1700000000.
        notice.realmSet$createdUnixTime(noticeJSON.optLong("created_at", System.currentTimeMillis() / 1000));
        // The flag only moves toward read: a notice already read locally stays read even if
        // "is_read" is 0.
        if (!notice.realmGet$readed()) {
            notice.realmSet$readed(noticeJSON.optInt("is_read", 0) == 1);
        }
        notice.realmSet$fromUser(UserHelper.cache(noticeJSON.optJSONObject("from_user"), realm, beginTransaction));
        notice.realmSet$type(noticeJSON.optString("type"));
        notice.realmSet$extType(noticeJSON.optString("ext_type"));
        notice.realmSet$extID(noticeJSON.optString("ext_id"));
        notice.realmSet$extText(noticeJSON.optString("ext_text"));
        notice.realmSet$extPictureURLString(noticeJSON.optString("ext_picture"));
        notice.realmSet$extDataString(noticeJSON.optString("ext_data"));
        if (beginTransaction) {
            realm.commitTransaction();
        }
        return notice;
    }

}
