/*
 * Stores one user's profile in Realm, keyed by userID: names, avatar, personal details, location,
 * friendship and block state, and five tag lists. The constructor fills every field with "", 0 or
 * one of the static default* values, and leaves only doNotDisturb unset. Helper methods query
 * Conversation and Message rows linked to this userID, compare it with the user ID stored in
 * UserSharedPreferencesUtil, and build the chat display name. Field access goes through the
 * realmGet$/realmSet$ pairs, so managed instances read and write the database.
 */
package com.miveto.momo.realms;

import android.text.TextUtils;

import com.miveto.momo.helpers.UserSharedPreferencesUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.com_miveto_momo_realms_UserRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class User extends RealmObject implements com_miveto_momo_realms_UserRealmProxyInterface {

    /**
     * The raw values run 0 to 5 in declaration order; rawValue gives the int form, the same type
     * as the friendState field.
     */
    public enum UserFriendState {
        Stranger(0),
        IssuedRequest(1),
        Normal(2),
        Blocked(3),

        Me(4),
        Official(5);

        private int value;

        UserFriendState(int value) {
            this.value = value;
        }

        public int rawValue() {
            return value;
        }
    }

    /**
     * The constructor reads these static defaults each time a User is built. Realm does not
     * persist static fields. Because they are not final, changing one affects only Users built
     * afterwards.
     */
    static long defaultCreatedUnixTime = 0;
    static long defaultLastSignInUnixTime = 0;
    static long defaultBirthday = 0;
    static double defaultLongitude = 0;
    static double defaultLatitude = 0;

    /**
     * These have no initializer, so Java gives them 0 (defaultDistance 0.0). A new User therefore
     * starts with friendState 0, the raw value of UserFriendState.Stranger.
     */
    static int defaultGender;
    static int defaultFriendState;
    static boolean defaultNotificationEnabled = true;

    static int defaultBestfriendIndex = 0;
    static boolean defaultIsBestfriend = false;
    /**
     * The constructor uses this one value for both blocked and blockedMe, so changing it changes
     * both.
     */
    static boolean defaultBlocked = false;
    static double defaultDistance;


    /**
     * Primary key; conversations() and messages() match linked objects on this value.
     */
    @PrimaryKey
    public String userID;
    public String username;
    public String nickname;
    public String avatarURLString;
    /**
     * The constructor never sets this, so it stays null on a new User until assigned.
     */
    public UserDoNotDisturb doNotDisturb;  // 勿扰模式
    public int gender;
    public long birthday;
    public String introduction;
    public String badge;
    public int vipLevel;
    public long createdUnixTime;
    public long lastSignInUnixTime;

    /**
     * 位置信息
     */
    public double longitude;
    public double latitude;
    public String ethnic;  // 民族
    public String country;
    public String province;
    public String city;

    /**
     * 工作 / 感情状况 / 身体 / 吸引力
     */
    public int relationship;
    public int orientation;
    public String industry;
    public String occupation;
    public int height;
    public int weight;
    public int attractiveness;


    /**
     * Stored as an int; compare it with UserFriendState.rawValue() rather than with the enum.
     */
    public int friendState;
    public String friendshipID;
    public boolean isBestfriend;  // 是否是最好朋友
    public int bestfriendIndex; // best friend index
    public boolean blocked;
    public boolean blockedMe;

    /**
     * App
     */
    public boolean liked;  //是否喜欢
    public double distance;
    /**
     * Starts as true from defaultNotificationEnabled, unlike the other flags, which start false.
     */
    public boolean notificationEnabled;

    /**
     * 一些标签
     */
    public RealmList<UserTag> personalityTags;
    public RealmList<UserTag> lifeTags;
    public RealmList<UserTag> foodTags;
    public RealmList<UserTag> sportTags;
    public RealmList<UserTag> artTags;

    public User() {
        // Only a Realm-built managed proxy takes this branch; it attaches the Realm context before
        // the setter calls below run.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Every String field starts as "" rather than null, and numeric fields start at 0 or a
        // static default.
        realmSet$userID("");
        realmSet$username("");
        realmSet$nickname("");
        realmSet$avatarURLString("");
        realmSet$gender(defaultGender);
        realmSet$birthday(defaultBirthday);

        realmSet$introduction("");
        realmSet$badge("");
        realmSet$vipLevel(0);
        realmSet$createdUnixTime(defaultCreatedUnixTime);
        realmSet$lastSignInUnixTime(defaultLastSignInUnixTime);

        // 位置信息
        realmSet$longitude(defaultLongitude);
        realmSet$latitude(defaultLatitude);
        realmSet$ethnic("");  // 民族
        realmSet$country("");
        realmSet$province("");
        realmSet$city("");

        realmSet$relationship(0);
        realmSet$orientation(0);
        realmSet$industry("");
        realmSet$occupation("");
        realmSet$height(0);
        realmSet$weight(0);
        realmSet$attractiveness(0);

        realmSet$friendState(defaultFriendState);
        realmSet$friendshipID("");
        realmSet$isBestfriend(defaultIsBestfriend);  // 是否是最好朋友
        realmSet$bestfriendIndex(defaultBestfriendIndex); // best friend index
        realmSet$blocked(defaultBlocked);
        realmSet$blockedMe(defaultBlocked);

        realmSet$liked(false);
        realmSet$distance(defaultDistance);
        realmSet$notificationEnabled(defaultNotificationEnabled);

        // 一些标签
        realmSet$personalityTags(new RealmList<UserTag>());
        realmSet$lifeTags(new RealmList<UserTag>());
        realmSet$foodTags(new RealmList<UserTag>());
        realmSet$sportTags(new RealmList<UserTag>());
        realmSet$artTags(new RealmList<UserTag>());
    }

    /**
     * 以下为一些快捷方法
     */
    public String birthdayStr(String format, String defaultValue) {
        return defaultValue;
    }

    /**
     * Follows each Conversation's withFriend link and keeps those whose linked user has this
     * userID; findAll returns an empty result, not null, when nothing matches.
     */
    public RealmResults<Conversation> conversations(Realm realm) {
        return realm.where(Conversation.class)
                .equalTo("withFriend.userID", realmGet$userID())
                .findAll();
    }

    /**
     * Returns the first match in query order, or null when there is none. No sort is applied here,
     * so with several conversations this method does not fix which one comes first.
     */
    public Conversation conversation(Realm realm) {
        RealmResults<Conversation> conversations = this.conversations(realm);
        if (conversations == null || conversations.isEmpty()) {
            return null;
        } else {
            return conversations.first();
        }
    }

    /**
     * The same kind of link query, matched on Message.fromFriend.
     */
    public RealmResults<Message> messages(Realm realm) {
        return realm.where(Message.class)
                .equalTo("fromFriend.userID", realmGet$userID())
                .findAll();
    }

    /**
     * Returns false when UserSharedPreferencesUtil holds no user ID; otherwise true only on an
     * exact match with this userID.
     */
    public boolean isMe() {
        String meID = UserSharedPreferencesUtil.getInstance().getUserID();
        return meID != null && meID.equals(this.realmGet$userID());
    }

    /**
     * Returns the nickname alone when username is null or empty; otherwise nickname@username, so
     * "Ann" and "ann01" give "Ann@ann01".
     */
    public String chatCellCompositedName() {
        String compositedName = "";
        if (TextUtils.isEmpty(realmGet$username())) {
            compositedName = realmGet$nickname();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(realmGet$nickname())
                    .append("@")
                    .append(realmGet$username());
            compositedName = builder.toString();
        }

        return compositedName;
    }

    /**
     * deleteFromRealm needs this User to be managed and a write transaction to be open; it removes
     * this row through that call.
     */
    public void cascadeDeleteInRealm(Realm realm) {
        deleteFromRealm();
    }

    /**
     * Each accessor touches only the plain field; a managed proxy overrides them to use the
     * database, so other code should call these and not the fields.
     */
    @Override
    public RealmList<UserTag> realmGet$artTags() {
        return artTags;
    }

    @Override
    public int realmGet$attractiveness() {
        return attractiveness;
    }

    @Override
    public String realmGet$avatarURLString() {
        return avatarURLString;
    }

    @Override
    public String realmGet$badge() {
        return badge;
    }

    @Override
    public int realmGet$bestfriendIndex() {
        return bestfriendIndex;
    }

    @Override
    public long realmGet$birthday() {
        return birthday;
    }

    @Override
    public boolean realmGet$blocked() {
        return blocked;
    }

    @Override
    public boolean realmGet$blockedMe() {
        return blockedMe;
    }

    @Override
    public String realmGet$city() {
        return city;
    }

    @Override
    public String realmGet$country() {
        return country;
    }

    @Override
    public long realmGet$createdUnixTime() {
        return createdUnixTime;
    }

    @Override
    public double realmGet$distance() {
        return distance;
    }

    @Override
    public UserDoNotDisturb realmGet$doNotDisturb() {
        return doNotDisturb;
    }

    @Override
    public String realmGet$ethnic() {
        return ethnic;
    }

    @Override
    public RealmList<UserTag> realmGet$foodTags() {
        return foodTags;
    }

    @Override
    public int realmGet$friendState() {
        return friendState;
    }

    @Override
    public String realmGet$friendshipID() {
        return friendshipID;
    }

    @Override
    public int realmGet$gender() {
        return gender;
    }

    @Override
    public int realmGet$height() {
        return height;
    }

    @Override
    public String realmGet$industry() {
        return industry;
    }

    @Override
    public String realmGet$introduction() {
        return introduction;
    }

    @Override
    public boolean realmGet$isBestfriend() {
        return isBestfriend;
    }

    @Override
    public long realmGet$lastSignInUnixTime() {
        return lastSignInUnixTime;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public RealmList<UserTag> realmGet$lifeTags() {
        return lifeTags;
    }

    @Override
    public boolean realmGet$liked() {
        return liked;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$nickname() {
        return nickname;
    }

    @Override
    public boolean realmGet$notificationEnabled() {
        return notificationEnabled;
    }

    @Override
    public String realmGet$occupation() {
        return occupation;
    }

    @Override
    public int realmGet$orientation() {
        return orientation;
    }

    @Override
    public RealmList<UserTag> realmGet$personalityTags() {
        return personalityTags;
    }

    @Override
    public String realmGet$province() {
        return province;
    }

    @Override
    public int realmGet$relationship() {
        return relationship;
    }

    @Override
    public RealmList<UserTag> realmGet$sportTags() {
        return sportTags;
    }

    @Override
    public String realmGet$userID() {
        return userID;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public int realmGet$vipLevel() {
        return vipLevel;
    }

    @Override
    public int realmGet$weight() {
        return weight;
    }

    @Override
    public void realmSet$artTags(RealmList<UserTag> artTags) {
        this.artTags = artTags;
    }

    @Override
    public void realmSet$attractiveness(int attractiveness) {
        this.attractiveness = attractiveness;
    }

    @Override
    public void realmSet$avatarURLString(String avatarURLString) {
        this.avatarURLString = avatarURLString;
    }

    @Override
    public void realmSet$badge(String badge) {
        this.badge = badge;
    }

    @Override
    public void realmSet$bestfriendIndex(int bestfriendIndex) {
        this.bestfriendIndex = bestfriendIndex;
    }

    @Override
    public void realmSet$birthday(long birthday) {
        this.birthday = birthday;
    }

    @Override
    public void realmSet$blocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public void realmSet$blockedMe(boolean blockedMe) {
        this.blockedMe = blockedMe;
    }

    @Override
    public void realmSet$city(String city) {
        this.city = city;
    }

    @Override
    public void realmSet$country(String country) {
        this.country = country;
    }

    @Override
    public void realmSet$createdUnixTime(long createdUnixTime) {
        this.createdUnixTime = createdUnixTime;
    }

    @Override
    public void realmSet$distance(double distance) {
        this.distance = distance;
    }

    @Override
    public void realmSet$doNotDisturb(UserDoNotDisturb doNotDisturb) {
        this.doNotDisturb = doNotDisturb;
    }

    @Override
    public void realmSet$ethnic(String ethnic) {
        this.ethnic = ethnic;
    }

    @Override
    public void realmSet$foodTags(RealmList<UserTag> foodTags) {
        this.foodTags = foodTags;
    }

    @Override
    public void realmSet$friendState(int friendState) {
        this.friendState = friendState;
    }

    @Override
    public void realmSet$friendshipID(String friendshipID) {
        this.friendshipID = friendshipID;
    }

    @Override
    public void realmSet$gender(int gender) {
        this.gender = gender;
    }

    @Override
    public void realmSet$height(int height) {
        this.height = height;
    }

    @Override
    public void realmSet$industry(String industry) {
        this.industry = industry;
    }

    @Override
    public void realmSet$introduction(String introduction) {
        this.introduction = introduction;
    }

    @Override
    public void realmSet$isBestfriend(boolean isBestfriend) {
        this.isBestfriend = isBestfriend;
    }

    @Override
    public void realmSet$lastSignInUnixTime(long lastSignInUnixTime) {
        this.lastSignInUnixTime = lastSignInUnixTime;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$lifeTags(RealmList<UserTag> lifeTags) {
        this.lifeTags = lifeTags;
    }

    @Override
    public void realmSet$liked(boolean liked) {
        this.liked = liked;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$nickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void realmSet$notificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    @Override
    public void realmSet$occupation(String occupation) {
        this.occupation = occupation;
    }

    @Override
    public void realmSet$orientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void realmSet$personalityTags(RealmList<UserTag> personalityTags) {
        this.personalityTags = personalityTags;
    }

    @Override
    public void realmSet$province(String province) {
        this.province = province;
    }

    @Override
    public void realmSet$relationship(int relationship) {
        this.relationship = relationship;
    }

    @Override
    public void realmSet$sportTags(RealmList<UserTag> sportTags) {
        this.sportTags = sportTags;
    }

    @Override
    public void realmSet$userID(String userID) {
        this.userID = userID;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }

    @Override
    public void realmSet$vipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    @Override
    public void realmSet$weight(int weight) {
        this.weight = weight;
    }

    /**
     * These wrappers go through realmSet$, so on a managed User they write the database and need
     * an open write transaction.
     */
    public void setBlocked(boolean blocked) {
        realmSet$blocked(blocked);
    }

    public void setBlockedMe(boolean blockedMe) {
        realmSet$blockedMe(blockedMe);
    }

}
