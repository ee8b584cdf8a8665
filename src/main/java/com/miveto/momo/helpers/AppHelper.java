package com.miveto.momo.helpers;

import android.app.Activity;

import com.miveto.momo.MyApplication;
import com.miveto.momo.fayeim.FayeIM;
import com.miveto.momo.helpers.serviceapis.AccountAPI;
import com.miveto.momo.models.LoginUser;

import io.realm.Realm;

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

    /**
     * Ends the login on this device, as logging out and deleting the account do: messaging,
     * session and push are stopped before local data is wiped, then the app state is reset. The
     * caller opens the login screen.
     */
    public static void clearLogin(Activity activity) {
        FayeIM.stop();
        AccountAPI.logout(null);

        MyApplication.getApplication().unregisterThirdPartyPush();

        // delete all User Data
        Realm myRealm = Realm.getDefaultInstance();
        // Realm allows deleteAll only inside a write transaction. close releases the instance
        // taken from getDefaultInstance.
        myRealm.beginTransaction();
        myRealm.deleteAll();
        myRealm.commitTransaction();
        myRealm.close();

        FileManager.cleanCaches();
        UserSharedPreferencesUtil.getInstance().clearAllData();
        new NotificationHelper(activity).cancelAll();
        MyApplication.getApplication().reset();
    }
}
