/*
 * Looks up stored User records in a Realm and creates or updates them from four sources: the
 * signed-in user's saved preferences, a server JSON object, a DiscoveredUser, or a detached User.
 * Every write method takes a transactional flag. When it is true, the method opens and commits its
 * own write transaction; when it is false, the caller must already be inside one. The two merge
 * methods find or create the record by user ID and copy only the fields the source supplies. A tag
 * list is replaced only when the source provides that list, and each tag is stored as a UserTag
 * row keyed by its ID.
 */
package com.miveto.momo.realms;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.DiscoveredTag;
import com.miveto.momo.models.DiscoveredUser;

import io.realm.Realm;

import org.json.JSONObject;

import java.util.List;

public class UserHelper {

    /**
     * Matches userID exactly and returns the first hit, or null when no record has that ID, since
     * findFirst yields null on no match.
     */
    static public User userWithUserID(String userID, Realm realm) {
        return realm.where(User.class).equalTo("userID", userID).findFirst();
    }

    /**
     * If several records share a username, only the first in query order is returned; null means
     * none matched.
     */
    static public User userWithUsername(String username, Realm realm) {
        return realm.where(User.class).equalTo("username", username).findFirst();
    }

    /**
     * Returns the current user's record, creating it from the saved ID, nickname and avatar URL
     * when absent. Returns null when no user ID is saved. An existing record is returned as-is, so
     * later preference changes to nickname or avatar are not copied into it here.
     */
    static public User tryGetOrCreateMeInRealm(Realm realm, boolean transactional) {
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        if (userID != null) {
            User user = UserHelper.userWithUserID(userID, realm);
            if (user != null) {
                return user;
            }
            user = new User();
            user.realmSet$userID(userID);
            // The new record is tagged with the Me friend state's raw value.
            user.realmSet$friendState(User.UserFriendState.Me.rawValue());
            {
                String nickname = UserSharedPreferencesUtil.getInstance().getNickname();
                // A null preference leaves the field at the new object's default instead of
                // writing null.
                if (nickname != null) {
                    user.realmSet$nickname(nickname);
                }
                String avatarURLString = UserSharedPreferencesUtil.getInstance().getAvatarUrl();
                if (avatarURLString != null) {
                    user.realmSet$avatarURLString(avatarURLString);
                }
            }
            // With transactional false, the caller must already hold a write transaction, because
            // Realm rejects writes made outside one.
            if (transactional) {
                realm.beginTransaction();
            }
            // The managed copy returned by copyToRealm replaces the local detached object, so
            // callers get a live record.
            user = realm.copyToRealm(user);
            if (transactional) {
                realm.commitTransaction();
            }
            return user;
        }
        return null;
    }

    /**
     * Merges a server user object into the record keyed by "uid" and returns the managed User, or
     * null when the object is null or uid is missing or empty. Only keys present in the JSON are
     * written. For example, {"uid":"42","nickname":"Al"} changes just user 42's nickname and keeps
     * every other stored field.
     */
    @Nullable
    static public User cache(JSONObject jsonObject, Realm realm, boolean transactional) {
        if (jsonObject == null) {
            return null;
        }

        // optString gives an empty string when "uid" is absent, which the isEmpty check below
        // rejects.
        String userID = jsonObject.optString("uid");
        if (TextUtils.isEmpty(userID)) {
            return null;
        }

        // The lookup runs before the transaction opens, since reading needs none.
        User user = UserHelper.userWithUserID(userID, realm);
        if (transactional) {
            realm.beginTransaction();
        }
        // A new record gets only its ID and is made managed at once, so every setter below writes
        // directly to the stored row.
        if (user == null) {
            user = new User();
            user.realmSet$userID(userID);
            user = realm.copyToRealmOrUpdate(user);
        }

        // Presence is tested with has(), so a key sent with a blank value still overwrites the
        // stored field.
        if (jsonObject.has("username")) {
            user.realmSet$username(jsonObject.optString("username"));
        }
        if (jsonObject.has("nickname")) {
            user.realmSet$nickname(jsonObject.optString("nickname"));
        }
        if (jsonObject.has("avatar")) {
            user.realmSet$avatarURLString(jsonObject.optString("avatar"));
        }
        if (jsonObject.has("gender")) {
            // optInt coerces a numeric string such as "3" to 3 and yields 0 for anything not
            // numeric.
            user.realmSet$gender(jsonObject.optInt("gender"));
        }
        if (jsonObject.has("birthday")) {
            // Timestamps are read as long, so large values are not cut down to int range.
            user.realmSet$birthday(jsonObject.optLong("birthday"));
        }
        if (jsonObject.has("intro")) {
            user.realmSet$introduction(jsonObject.optString("intro"));
        }
        if (jsonObject.has("badge")) {
            user.realmSet$badge(jsonObject.optString("badge"));
        }
        if (jsonObject.has("vip")) {
            user.realmSet$vipLevel(jsonObject.optInt("vip"));
        }
        if (jsonObject.has("created_at")) {
            user.realmSet$createdUnixTime(jsonObject.optLong("created_at"));
        }
        if (jsonObject.has("active_at")) {
            user.realmSet$lastSignInUnixTime(jsonObject.optLong("active_at"));
        }
        if (jsonObject.has("longitude")) {
            // optDouble yields NaN when the value can't be read as a number, and NaN is then
            // stored.
            user.realmSet$longitude(jsonObject.optDouble("longitude"));
        }
        if (jsonObject.has("latitude")) {
            user.realmSet$latitude(jsonObject.optDouble("latitude"));
        }
        if (jsonObject.has("ethnic")) {
            user.realmSet$ethnic(jsonObject.optString("ethnic"));
        }
        if (jsonObject.has("country")) {
            user.realmSet$country(jsonObject.optString("country"));
        }
        if (jsonObject.has("province")) {
            user.realmSet$province(jsonObject.optString("province"));
        }
        if (jsonObject.has("city")) {
            user.realmSet$city(jsonObject.optString("city"));
        }
        if (jsonObject.has("relationship")) {
            user.realmSet$relationship(jsonObject.optInt("relationship"));
        }
        if (jsonObject.has("orientation")) {
            user.realmSet$orientation(jsonObject.optInt("orientation"));
        }
        if (jsonObject.has("industry")) {
            user.realmSet$industry(jsonObject.optString("industry"));
        }
        if (jsonObject.has("occupation")) {
            user.realmSet$occupation(jsonObject.optString("occupation"));
        }
        if (jsonObject.has("height")) {
            user.realmSet$height(jsonObject.optInt("height"));
        }
        if (jsonObject.has("weight")) {
            user.realmSet$weight(jsonObject.optInt("weight"));
        }
        if (jsonObject.has("attractiveness")) {
            user.realmSet$attractiveness(jsonObject.optInt("attractiveness"));
        }
        if (jsonObject.has("blocked")) {
            // optBoolean is true only for boolean true or the string "true" in any case; any other
            // present value stores false.
            user.realmSet$blocked(jsonObject.optBoolean("blocked"));
        }
        if (jsonObject.has("blocked_me")) {
            user.realmSet$blockedMe(jsonObject.optBoolean("blocked_me"));
        }
        if (jsonObject.has("liked")) {
            user.realmSet$liked(jsonObject.optBoolean("liked"));
        }
        if (jsonObject.has("distance")) {
            // Boxed into a Double for the setter; an unreadable value arrives here as NaN.
            Double distance = jsonObject.optDouble("distance");
            user.realmSet$distance(distance);
        }

        // Sending the key replaces the whole list. It is cleared, then rebuilt in array order.
        // Clearing a RealmList drops only the links, so the UserTag rows themselves stay stored.
        if (jsonObject.has("personality_tags")) {
            user.realmGet$personalityTags().clear();
            List<DiscoveredTag> discoveredTags = DiscoveredTag.parse(jsonObject.optJSONArray("personality_tags"));
            for (DiscoveredTag discoveredTag : discoveredTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                // copyToRealmOrUpdate upserts by the tag's ID, so a tag shared by many users is
                // one row, and its name takes the latest value received. The list links to the
                // managed copy it returns.
                user.realmGet$personalityTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        // Same clear-and-rebuild rule as personality tags, applied to life tags.
        if (jsonObject.has("life_tags")) {
            user.realmGet$lifeTags().clear();
            List<DiscoveredTag> discoveredTags = DiscoveredTag.parse(jsonObject.optJSONArray("life_tags"));
            for (DiscoveredTag discoveredTag : discoveredTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$lifeTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        // Same clear-and-rebuild rule, applied to food tags.
        if (jsonObject.has("food_tags")) {
            user.realmGet$foodTags().clear();
            List<DiscoveredTag> discoveredTags = DiscoveredTag.parse(jsonObject.optJSONArray("food_tags"));
            for (DiscoveredTag discoveredTag : discoveredTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$foodTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        // Same clear-and-rebuild rule, applied to sport tags.
        if (jsonObject.has("sport_tags")) {
            user.realmGet$sportTags().clear();
            List<DiscoveredTag> discoveredTags = DiscoveredTag.parse(jsonObject.optJSONArray("sport_tags"));
            for (DiscoveredTag discoveredTag : discoveredTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$sportTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        // Same clear-and-rebuild rule, applied to art tags.
        if (jsonObject.has("art_tags")) {
            user.realmGet$artTags().clear();
            List<DiscoveredTag> discoveredTags = DiscoveredTag.parse(jsonObject.optJSONArray("art_tags"));
            for (DiscoveredTag discoveredTag : discoveredTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$artTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        // Commits only when this call opened the transaction, leaving a caller's outer transaction
        // open.
        if (transactional) {
            realm.commitTransaction();
        }
        return user;
    }

    /**
     * Same merge as the JSON version, but a field counts as supplied when it is non-null. A null
     * field therefore never clears a stored value. The blocked and blockedMe flags have no source
     * here and stay as stored.
     */
    @Nullable
    static public User cache(DiscoveredUser discoveredUser, Realm realm, boolean transactional) {
        if (discoveredUser == null) {
            return null;
        }

        User user = UserHelper.userWithUserID(discoveredUser.userID, realm);
        if (transactional) {
            realm.beginTransaction();
        }
        if (user == null) {
            user = new User();
            user.realmSet$userID(discoveredUser.userID);
            user = realm.copyToRealmOrUpdate(user);
        }

        if (discoveredUser.username != null) {
            user.realmSet$username(discoveredUser.username);
        }
        if (discoveredUser.nickname != null) {
            user.realmSet$nickname(discoveredUser.nickname);
        }
        if (discoveredUser.avatarURLString != null) {
            user.realmSet$avatarURLString(discoveredUser.avatarURLString);
        }
        if (discoveredUser.gender != null) {
            // The null check comes first because the boxed value is unboxed when passed to the
            // setter.
            user.realmSet$gender(discoveredUser.gender);
        }
        if (discoveredUser.birthday != null) {
            user.realmSet$birthday(discoveredUser.birthday);
        }
        if (discoveredUser.introduction != null) {
            user.realmSet$introduction(discoveredUser.introduction);
        }
        if (discoveredUser.badge != null) {
            user.realmSet$badge(discoveredUser.badge);
        }
        if (discoveredUser.vipLevel != null) {
            user.realmSet$vipLevel(discoveredUser.vipLevel);
        }
        if (discoveredUser.createdUnixTime != null) {
            user.realmSet$createdUnixTime(discoveredUser.createdUnixTime);
        }
        if (discoveredUser.lastSignInUnixTime != null) {
            user.realmSet$lastSignInUnixTime(discoveredUser.lastSignInUnixTime);
        }
        if (discoveredUser.longitude != null) {
            user.realmSet$longitude(discoveredUser.longitude);
        }
        if (discoveredUser.latitude != null) {
            user.realmSet$latitude(discoveredUser.latitude);
        }
        if (discoveredUser.ethnic != null) {
            user.realmSet$ethnic(discoveredUser.ethnic);
        }
        if (discoveredUser.country != null) {
            user.realmSet$country(discoveredUser.country);
        }
        if (discoveredUser.province != null) {
            user.realmSet$province(discoveredUser.province);
        }
        if (discoveredUser.city != null) {
            user.realmSet$city(discoveredUser.city);
        }
        if (discoveredUser.relationship != null) {
            user.realmSet$relationship(discoveredUser.relationship);
        }
        if (discoveredUser.orientation != null) {
            user.realmSet$orientation(discoveredUser.orientation);
        }
        if (discoveredUser.industry != null) {
            user.realmSet$industry(discoveredUser.industry);
        }
        if (discoveredUser.occupation != null) {
            user.realmSet$occupation(discoveredUser.occupation);
        }
        if (discoveredUser.height != null) {
            user.realmSet$height(discoveredUser.height);
        }
        if (discoveredUser.weight != null) {
            user.realmSet$weight(discoveredUser.weight);
        }
        if (discoveredUser.attractiveness != null) {
            user.realmSet$attractiveness(discoveredUser.attractiveness);
        }
        if (discoveredUser.liked != null) {
            user.realmSet$liked(discoveredUser.liked);
        }
        if (discoveredUser.distance != null) {
            user.realmSet$distance(discoveredUser.distance);
        }

        // A null list leaves stored tags untouched, while an empty list clears them.
        if (discoveredUser.personalityTags != null) {
            user.realmGet$personalityTags().clear();
            for (DiscoveredTag discoveredTag : discoveredUser.personalityTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$personalityTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        if (discoveredUser.lifeTags != null) {
            user.realmGet$lifeTags().clear();
            for (DiscoveredTag discoveredTag : discoveredUser.lifeTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$lifeTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        if (discoveredUser.foodTags != null) {
            user.realmGet$foodTags().clear();
            for (DiscoveredTag discoveredTag : discoveredUser.foodTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$foodTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        if (discoveredUser.sportTags != null) {
            user.realmGet$sportTags().clear();
            for (DiscoveredTag discoveredTag : discoveredUser.sportTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$sportTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        if (discoveredUser.artTags != null) {
            user.realmGet$artTags().clear();
            for (DiscoveredTag discoveredTag : discoveredUser.artTags) {
                UserTag userTag = new UserTag();
                userTag.realmSet$ID(discoveredTag.ID);
                userTag.realmSet$name(discoveredTag.name);
                user.realmGet$artTags().add(realm.copyToRealmOrUpdate(userTag));
            }
        }

        if (transactional) {
            realm.commitTransaction();
        }
        return user;
    }

    /**
     * Upserts a whole detached User by copyToRealmOrUpdate, so every stored field, tag lists
     * included, takes the argument's values, unlike the field-by-field merges above. Returns the
     * managed copy, or null for a null argument.
     */
    @Nullable
    static public User cache(User user, Realm realm, boolean transactional) {
        if (user == null) {
            return null;
        }

        if (transactional) {
            realm.beginTransaction();
        }
        user = realm.copyToRealmOrUpdate(user);
        if (transactional) {
            realm.commitTransaction();
        }

        return user;
    }
}
