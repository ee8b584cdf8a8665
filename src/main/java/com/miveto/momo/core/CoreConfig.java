package com.miveto.momo.core;

/**
 * Settings the network layer reads. The getter's values are read anew on every call, so a new
 * base URL or login takes effect at once.
 */
public class CoreConfig {

    public interface Getter {
        String baseURL();
        String userID();
        String accessToken();
    }

    private static CoreConfig instance;

    private Getter getter;
    private String tempPath;
    private FurtherAction authFailedAction;
    private String appID;
    private String channel;
    private String versionCode;

    public static void init(Getter getter, String tempPath, FurtherAction authFailedAction) {
        CoreConfig config = getInstance();
        config.getter = getter;
        config.tempPath = tempPath;
        config.authFailedAction = authFailedAction;
    }

    /**
     * os is not kept: requests always send sys_os=android.
     */
    public static void initMoreConfig(String appID, String os, String channel, String versionCode) {
        CoreConfig config = getInstance();
        config.appID = appID;
        config.channel = channel;
        config.versionCode = versionCode;
    }

    public static CoreConfig getInstance() {
        if (instance == null) {
            instance = new CoreConfig();
        }
        return instance;
    }

    public String baseURL() {
        return getter.baseURL();
    }

    public String userID() {
        return getter.userID();
    }

    public String accessToken() {
        return getter.accessToken();
    }

    public String sysAppID() {
        return appID;
    }

    public String sysChannel() {
        return channel;
    }

    public String sysVersionCode() {
        return versionCode;
    }

    public FurtherAction authFailedAction() {
        return authFailedAction;
    }

    /**
     * Ends with "/".
     */
    public String tempPath() {
        return tempPath;
    }
}
