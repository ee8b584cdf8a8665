/*
 * Keeps JSON text offline, one row per name taken from OfflineJSONName. withName finds the row for
 * an enum value by its raw string. JSON() and jsonArray() parse the stored text when called and
 * return null if it does not parse as that kind of value.
 */
package com.miveto.momo.realms;

import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_miveto_momo_realms_OfflineJSONRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineJSON extends RealmObject implements com_miveto_momo_realms_OfflineJSONRealmProxyInterface {

    /**
     * The raw values are the stored keys; renaming one means rows saved under the old string are
     * no longer found by withName.
     */
    public enum OfflineJSONName {
        PostTips("postTips"),
        DiscoverUsersMoments("discoverUsersMoments"),
        DiscoverUsersNearby("discoverUsersNearby"),
        DiscoverFeedsNearby("discoverFeedsNearby"),
        DiscoverFeedsHot("discoverFeedsHot"),
        FeedsOfType("feedsOfType"),
        DiscoverViewpagers("discoverViewpagers"),
        DiscoverRecommendCircles("discoverRecommendCircles"),
        ChatHistories("ChatHistories");

        private String value;

        OfflineJSONName(String value) {
            this.value = value;
        }

        public String rawValue() {
            return this.value;
        }
    }

    /**
     * The primary key holds an OfflineJSONName raw value, so each name has at most one row.
     */
    @PrimaryKey
    public String name;
    public String data;

    public OfflineJSON() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$name("");
        realmSet$data("");
    }

    /**
     * The name and data passed in replace the defaults set just before.
     */
    public OfflineJSON(String name, String data) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$name("");
        realmSet$data("");

        realmSet$name(name);
        realmSet$data(data);
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$data() {
        return data;
    }

    @Override
    public void realmSet$data(String data) {
        this.data = data;
    }

    /**
     * 以下为一些快捷方法
     */
    public JSONObject JSON() {
        JSONObject jsonObject = null;
        try {
            // The parse error is printed and swallowed; data that is not a JSON object, including
            // an array, yields null.
            jsonObject = new JSONObject(realmGet$data());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public @Nullable JSONArray jsonArray() {
        JSONArray jsonArray = null;
        try {
            // In the same way, this returns null when data holds an object rather than an array.
            jsonArray = new JSONArray(realmGet$data());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * Returns null when no row is stored under that name yet.
     */
    public static OfflineJSON withName(OfflineJSONName name, Realm realm) {
        return realm
                .where(OfflineJSON.class)
                .equalTo("name", name.rawValue())
                .findFirst();
    }
}
