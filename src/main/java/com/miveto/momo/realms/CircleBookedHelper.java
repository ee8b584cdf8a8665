/*
 * Looks up, lists and upserts booked circles in Realm. save parses the "circle" part of a server
 * entry, finds or creates the stored record by ID, and copies over its fields. It also recomputes
 * operatedUnixTime, which bookedCirclesInRealm uses as the second sort key. save writes to managed
 * objects, so it must run inside a Realm write transaction.
 */
package com.miveto.momo.realms;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miveto.momo.ui.circles.models.DiscoveredCircle;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONObject;

public class CircleBookedHelper {
    public static CircleBooked circleBookedWithID(String ID, Realm realm) {
        if (TextUtils.isEmpty(ID)) {
            return null;
        }

        return realm.where(CircleBooked.class).equalTo("ID", ID).findFirst();
    }

    /**
     * The larger stuckUnixTime comes first; among equal values, the larger operatedUnixTime comes
     * first.
     */
    public static RealmResults<CircleBooked> bookedCirclesInRealm(Realm realm) {
        return realm.where(CircleBooked.class).
                sort("stuckUnixTime", Sort.DESCENDING, "operatedUnixTime", Sort.DESCENDING).findAll();
    }

    @Nullable
    public static CircleBooked save(JSONObject jsonObject, Realm realm) {
        final long viewedAt = jsonObject.optLong("viewed_at");
        final long stuckAt = jsonObject.optLong("stuck_at");
        final long createdAt = jsonObject.optLong("created_at");

        DiscoveredCircle circle = null;
        final JSONObject jsonCircle = jsonObject.optJSONObject("circle");
        if (jsonCircle != null && jsonCircle.length() > 0) {
            circle = DiscoveredCircle.parse(jsonCircle);
        }

        if (circle == null) {
            return null;
        }

        final String ID = circle.id;
        CircleBooked circleBooked = circleBookedWithID(ID, realm);
        if (circleBooked == null) {
            circleBooked = new CircleBooked();
            circleBooked.ID = ID;
            // The managed copy replaces the local object, so the field writes below are persisted.
            circleBooked = realm.copyToRealm(circleBooked);
        }

        // Previous values are captured before they are overwritten, so the operated time and the
        // intro change can be compared with the stored state.
        final long oldNewCount = circleBooked.newCount;
        final long oldOperatedUnixTime = circleBooked.operatedUnixTime;
        final String oldIntro = circleBooked.intro;

        circleBooked.name = circle.name;
        circleBooked.intro = circle.intro;
        circleBooked.icon = circle.icon;
        circleBooked.newCount = circle.newCount;
        circleBooked.stuckUnixTime = stuckAt;
        circleBooked.createdUnixTime = createdAt;

        // operatedUnixTime never decreases. It takes the largest of the old value, createdAt, and
        // the current time when the new count rises from 0. For example, old 100, createdAt 50 and
        // count 0→3 at time 200 give 200; if the count was already 2, it stays 100.
        long newOperatedUnixTime = 0;
        if (oldNewCount == 0 && circle.newCount > 0) {
            newOperatedUnixTime = System.currentTimeMillis() / 1000;
        }
        newOperatedUnixTime = Math.max(newOperatedUnixTime, createdAt);
        circleBooked.operatedUnixTime = Math.max(newOperatedUnixTime, oldOperatedUnixTime);

        // A non-empty intro that differs from the stored one resets infoClosed.
        if (!circle.intro.isEmpty() && !circle.intro.equals(oldIntro)) {
            circleBooked.infoClosed = false;
        }

        return circleBooked;
    }
}
