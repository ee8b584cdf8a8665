/*
 * Holds a logged-in account's access token and profile strings, built from a login JSON response
 * by parse. parse reads a "token" object and a "user" object. It returns null unless both are
 * present and non-empty and the access token, uid, nickname and pusher_id strings are all
 * non-empty. username and avatar are optional.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import org.json.JSONObject;

public class LoginUser {
    public String accessToken;
    public String userID;
    public String username;
    public String nickname;
    public String avatarURLString;
    public String pusherID;

    public LoginUser(String accessToken,
                     String userID,
                     String username,
                     String nickname,
                     String avatarURLString,
                     String pusherID) {

        this.accessToken = accessToken;
        this.userID = userID;
        this.username = username;
        this.nickname = nickname;
        this.avatarURLString = avatarURLString;
        this.pusherID = pusherID;
    }

    @Override
    public String toString() {
        return "accessToken: " + accessToken +
                ", userID: " + userID +
                ", username: " + username +
                ", nickname: " + nickname +
                ", avatarURLString: " + avatarURLString +
                ", pusherID: " + pusherID;
    }

    /**
     * A missing required piece gives null instead of an exception, so callers must null-check. For
     * example, a user object with uid and nickname but no pusher_id yields null.
     */
    public static LoginUser parse(JSONObject jsonObject) {
        final JSONObject jsonToken = jsonObject.optJSONObject("token");
        final JSONObject jsonUser = jsonObject.optJSONObject("user");
        if (jsonToken == null || jsonToken.length() < 1
                || jsonUser == null || jsonUser.length() < 1) {

            return null;
        }

        final String accessToken = jsonToken.optString("access_token");
        if (TextUtils.isEmpty(accessToken)) {
            return null;
        }

        String userID = jsonUser.optString("uid");
        if (TextUtils.isEmpty(userID)) {
            return null;
        }
        String nickname = jsonUser.optString("nickname");
        if (TextUtils.isEmpty(nickname)) {
            return null;
        }
        String pusherID = jsonUser.optString("pusher_id");
        if (TextUtils.isEmpty(pusherID)) {
            return null;
        }
        // optString returns an empty string for an absent key, so username or avatar may be stored
        // as "" rather than null.
        String username = jsonUser.optString("username");
        String avatarURLString = jsonUser.optString("avatar");

        return new LoginUser(accessToken,
                userID, username, nickname, avatarURLString, pusherID);
    }
}
