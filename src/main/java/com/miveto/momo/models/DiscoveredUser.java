/*
 * Represents a user profile built from a server object or a stored Realm User, with helpers for
 * display names and for comparing against the signed-in user. Most fields are boxed, so null means
 * the value was not supplied, which is different from zero or false. Only userID is required when
 * parsing. Both paths build the tag lists through DiscoveredTag.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.realms.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredUser {
    public String userID;
    public String username;
    public String nickname;
    public String avatarURLString;
    public Integer gender;
    public Long birthday;
    public String introduction;
    public String badge;
    public Integer vipLevel;
    public Long createdUnixTime;
    public Long lastSignInUnixTime;
    public Double longitude;
    public Double latitude;
    public String ethnic;
    public String country;
    public String province;
    public String city;
    public Integer relationship;
    public Integer orientation;
    public String industry;
    public String occupation;
    public Integer height;
    public Integer weight;
    public Integer attractiveness;
    public Long postCount;
    public Boolean liked;
    public Double distance;

    public List<DiscoveredTag> personalityTags;
    public List<DiscoveredTag> artTags;
    public List<DiscoveredTag> lifeTags;
    public List<DiscoveredTag> sportTags;
    public List<DiscoveredTag> foodTags;

    public String mentionedUsername() {
        if (TextUtils.isEmpty(this.username) == false) {
            return "@" + this.username;
        } else {
            return "";
        }
    }

    /**
     * Joins nickname and username with "@"; for example, nickname "Ann" and username "ann" give
     * "Ann@ann". Without a username, the result is the nickname alone, which may be null.
     */
    public String compositedName() {
        if (TextUtils.isEmpty(this.username) == false) {
            return this.nickname + "@" + this.username;
        } else {
            return this.nickname;
        }
    }

    /**
     * Compares against the ID held by UserSharedPreferencesUtil. this.userID must be non-null;
     * parse guarantees that, but from(User) does not check it.
     */
    public boolean isMe() {
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        return this.userID.equals(userID);
    }

    /**
     * Delegates to AppUtil.hometown with country, province and city, any of which may be null.
     */
    public String hometown() {
        return AppUtil.hometown(this.country, this.province, this.city);
    }

    /**
     * Returns null for a null object or a missing or empty uid. Every other field is set only when
     * its key is present, so absent keys leave nulls rather than defaults.
     */
    public static DiscoveredUser parse(JSONObject object) {
        if (object == null) { return null; }

        DiscoveredUser result = new DiscoveredUser();

        result.userID = object.optString("uid");
        if (TextUtils.isEmpty(result.userID)) { return null; }

        if (object.has("username")) { result.username = object.optString("username"); }
        if (object.has("nickname")) { result.nickname = object.optString("nickname"); }
        if (object.has("avatar")) { result.avatarURLString = object.optString("avatar"); }
        // A present key with a wrong-typed value still sets the field: 0 for integers, false for
        // booleans, NaN for doubles.
        if (object.has("gender")) { result.gender = object.optInt("gender"); }
        if (object.has("birthday")) { result.birthday = object.optLong("birthday"); }
        if (object.has("intro")) { result.introduction = object.optString("intro"); }
        if (object.has("badge")) { result.badge = object.optString("badge"); }
        // The explicit default of 0 matches what the other optInt calls fall back to.
        if (object.has("vip")) { result.vipLevel = object.optInt("vip", 0); }
        if (object.has("created_at")) { result.createdUnixTime = object.optLong("created_at"); }
        if (object.has("active_at")) { result.lastSignInUnixTime = object.optLong("active_at"); }
        // The coordinates are separate boxed values, so either one can be present without the
        // other.
        if (object.has("longitude")) { result.longitude = object.optDouble("longitude"); }
        if (object.has("latitude")) { result.latitude = object.optDouble("latitude"); }
        if (object.has("ethnic")) { result.ethnic = object.optString("ethnic"); }
        if (object.has("country")) { result.country = object.optString("country"); }
        if (object.has("province")) { result.province = object.optString("province"); }
        if (object.has("city")) { result.city = object.optString("city"); }
        if (object.has("relationship")) { result.relationship = object.optInt("relationship"); }
        if (object.has("orientation")) { result.orientation = object.optInt("orientation"); }
        if (object.has("industry")) { result.industry = object.optString("industry"); }
        if (object.has("occupation")) { result.occupation = object.optString("occupation"); }
        if (object.has("height")) { result.height = object.optInt("height"); }
        if (object.has("weight")) { result.weight = object.optInt("weight"); }
        if (object.has("attractiveness")) { result.attractiveness = object.optInt("attractiveness"); }
        if (object.has("post_count")) { result.postCount = object.optLong("post_count"); }
        if (object.has("liked")) { result.liked = object.optBoolean("liked"); }
        if (object.has("distance")) { result.distance = object.optDouble("distance"); }

        // A tag key holding something other than an array still gives an empty list, because
        // DiscoveredTag.parse treats null as empty.
        if (object.has("personality_tags")) {
            result.personalityTags = DiscoveredTag.parse(object.optJSONArray("personality_tags"));
        }
        if (object.has("life_tags")) {
            result.lifeTags = DiscoveredTag.parse(object.optJSONArray("life_tags"));
        }
        if (object.has("food_tags")) {
            result.foodTags = DiscoveredTag.parse(object.optJSONArray("food_tags"));
        }
        if (object.has("sport_tags")) {
            result.sportTags = DiscoveredTag.parse(object.optJSONArray("sport_tags"));
        }
        if (object.has("art_tags")) {
            result.artTags = DiscoveredTag.parse(object.optJSONArray("art_tags"));
        }

        return result;
    }

    /**
     * Null or empty arrays yield an empty list; elements that are not objects or lack a uid are
     * skipped.
     */
    public static ArrayList<DiscoveredUser> parseDatas(JSONArray array) {
        ArrayList<DiscoveredUser> results = new ArrayList<>();
        if (array == null || array.length() <= 0) { return results; }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject userJSONObject = array.optJSONObject(i);
            DiscoveredUser result = parse(userJSONObject);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Copies each profile field from the Realm user as is, without the uid check that parse
     * applies; postCount is not copied and stays null.
     */
    public static DiscoveredUser from(User user) {
        DiscoveredUser result = new DiscoveredUser();
        result.userID = user.realmGet$userID();
        result.username = user.realmGet$username();
        result.nickname = user.realmGet$nickname();
        result.avatarURLString = user.realmGet$avatarURLString();
        result.gender = user.realmGet$gender();
        result.birthday = user.realmGet$birthday();
        result.introduction = user.realmGet$introduction();
        result.badge = user.realmGet$badge();
        result.vipLevel = user.realmGet$vipLevel();
        result.createdUnixTime = user.realmGet$createdUnixTime();
        result.lastSignInUnixTime = user.realmGet$lastSignInUnixTime();
        result.longitude = user.realmGet$longitude();
        result.latitude = user.realmGet$latitude();
        result.ethnic = user.realmGet$ethnic();
        result.country = user.realmGet$country();
        result.province = user.realmGet$province();
        result.city = user.realmGet$city();
        result.relationship = user.realmGet$relationship();
        result.orientation = user.realmGet$orientation();
        result.industry = user.realmGet$industry();
        result.occupation = user.realmGet$occupation();
        result.height = user.realmGet$height();
        result.weight = user.realmGet$weight();
        result.attractiveness = user.realmGet$attractiveness();
        result.liked = user.realmGet$liked();
        result.distance = user.realmGet$distance();

        // A null Realm tag list leaves the matching field null, while an empty one becomes an
        // empty list.
        if (user.realmGet$personalityTags() != null) {
            result.personalityTags = DiscoveredTag.from(user.realmGet$personalityTags());
        }
        if (user.realmGet$lifeTags() != null) {
            result.lifeTags = DiscoveredTag.from(user.realmGet$lifeTags());
        }
        if (user.realmGet$foodTags() != null) {
            result.foodTags = DiscoveredTag.from(user.realmGet$foodTags());
        }
        if (user.realmGet$sportTags() != null) {
            result.sportTags = DiscoveredTag.from(user.realmGet$sportTags());
        }
        if (user.realmGet$artTags() != null) {
            result.artTags = DiscoveredTag.from(user.realmGet$artTags());
        }

        return result;
    }
}
