package com.miveto.momo.helpers;

import com.miveto.momo.models.LoginUser;

public class AppHelper {
    /**
     * Stores the login user's ID, nickname, avatar URL, pusher ID and access token in user
     * preferences.
     */
    public static void saveTokenAndUserInfoOfLoginUser(LoginUser loginUser) {
        UserSharedPreferencesUtil spUtil = UserSharedPreferencesUtil.getInstance();
        spUtil.setUserID(loginUser.userID);
        spUtil.setNickname(loginUser.nickname);
        spUtil.setAvatarUrl(loginUser.avatarURLString);
        spUtil.setPusherID(loginUser.pusherID);
        spUtil.setAccessToken(loginUser.accessToken);
    }

}
