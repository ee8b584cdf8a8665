/*
 * Sets up the app-wide services when the Android application starts. Analytics and push
 * registration run in every process, while core network settings, the per-user Realm database, the
 * FayeIM chat client and the location client are set up only in the main process. Foreground and
 * background callbacks stop FayeIM, reconnect it and re-sync server data, but only for a logged-in
 * user. Location fixes are filtered, saved to preferences, uploaded and broadcast. The
 * unRegisteredPush flag ties push alias registration to preference changes, logout and reset.
 */
package com.miveto.momo;

import android.content.Context;
import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.CoreConfig;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.fayeim.FayeIM;
import com.miveto.momo.fayeim.chat.ChatKit;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ChatAPI;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.helpers.serviceapis.FeedsConversationAPI;
import com.miveto.momo.helpers.serviceapis.NoticesAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.helpers.serviceapis.TrendsAPI;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.realms.FeedConversation;
import com.miveto.momo.realms.MyRealmMigration;
import com.miveto.momo.receivers.RemoteMessageHandler;
import com.miveto.momo.ui.chat.MyChatMessageReceiver;
import com.miveto.momo.utils.AmapUtils;
import com.miveto.momo.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONObject;

public class MyApplication extends BaseApplication {

  /**
   * Taken from the runtime class name and used as the log tag for every LogUtil call here.
   */
  private final String TAG = getClass().getSimpleName();

  /**
   * Assigned at the start of onCreate, so getApplication and getContext return null if called
   * before the application is created.
   */
  private static MyApplication mApplication;
  /**
   * Only stored here: it is set by updateBooted and cleared by reset.
   */
  private boolean isBooted = false;
  /**
   * Shared scratch map for callers; reset empties it.
   */
  public Map<String, Object> tempData = new HashMap<>();
  /**
   * Makes the first resume after launch or after reset skip reconnecting and syncing.
   */
  private boolean isFirstResumed = true;
  /**
   * One migration instance, shared by every configuration that realmConfig builds.
   */
  RealmMigration realmMigration = new MyRealmMigration();

  /**
   * Created only by initLocation inside initOnce, so startLocation and stopLocation must be called
   * in the main process after onCreate, or this is still null.
   */
  public AMapLocationClient locationClient = null;
  /**
   * Last accepted fix; the 500 distance filter in locationListener measures from it, and it stays
   * null until the first fix without an error.
   */
  public AMapLocation currentLocation = null;


  /**
   * Push and analytics are set up before the process check, so every process gets them; everything
   * else waits for the process-name test.
   */
  public void onCreate() {
    super.onCreate();

    mApplication = this;

    UMConfigure.setLogEnabled(false);

    UMConfigure.init(this, 1, "YOUR_UMENG_APP_KEY");

    MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

    initPush();

    String processName;
    // Android creates one Application instance per process, so the process name for this pid
    // decides which process this onCreate is running in.
    processName = CommonUtil.getProcessName(this, android.os.Process.myPid());
    LogUtil.d(TAG, "processName: " + processName);
    // A secondary process named with a suffix after the package, such as one ending in ":name",
    // does not pass this test and skips initOnce; a null name skips it too.
    if (processName != null && processName.endsWith("com.miveto.momo")) {
      initOnce();
    }

  }

  /**
   * The registration callbacks only log, so the device token is not kept anywhere by this class.
   */
  private void initPush() {
    PushAgent mPushAgent = PushAgent.getInstance(this);
    mPushAgent.setMessageHandler(new RemoteMessageHandler());
    mPushAgent.register(new IUmengRegisterCallback() {
      @Override
      public void onSuccess(String deviceToken) {
        LogUtil.d(TAG, "PushAgent：deviceToken：-------->  " + deviceToken);
      }

      @Override
      public void onFailure(String s, String s1) {
        LogUtil.e(TAG, "PushAgent 注册失败：-------->  s:" + s + ",s1:" + s1);
      }
    });

    MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
  }

  /**
   * Realm.init must run before configureUserRealm sets a default configuration. configureKit
   * registers the preference listener that later switches the database and push alias.
   */
  private void initOnce() {
    LogUtil.d(TAG, "initOnce");

    configureKit();

    Realm.init(this);
    configureUserRealm();

    configureFayeIM();

    initLocation();

  }

  public static MyApplication getApplication() {
    return mApplication;
  }

  public static Context getContext() {
    return mApplication;
  }



  /**
   * The chat connection is dropped whenever the app goes to the background;
   * onApplicationDidResumed reopens it.
   */
  @Override
  protected void onApplicationDidEnterBackground() {
    LogUtil.d(TAG, "applicationDidEnterBackground");
    FayeIM.stop();
  }

  @Override
  protected void onApplicationDidResumed() {
    LogUtil.d(TAG, "applicationDidResumed");
    // Skipped on the first resume, so the launch path alone decides when chat and sync start.
    // Later resumes reconnect and sync, and both calls return early when logged out.
    if (!isFirstResumed) {
      startFaye();
      sync();
    }
    isFirstResumed = false;
  }

  /**
   * Does nothing when logged out; otherwise it refreshes the profile and the unread and trend data
   * against the new server.
   */
  public void onAppConfigApiBaseURLChanged() {
    UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
    boolean logined = userSharedPreferencesUtil.isLogined();
    if (!logined) {
      return;
    }
    UserAPI.syncMyInfoAndDoFurtherAction(null);
    sync();
  }

  /**
   * Stopping first makes sure the new connection uses the URLs that configureFayeIM reads again
   * from AppConfig; startFaye reconnects only for a logged-in user.
   */
  public void onAppConfigFayeIMChanged() {
    LogUtil.d(TAG, "FayeIM configs is different, restart");
    FayeIM.stop();
    configureFayeIM();
    startFaye();
  }

  /**
   * Each user gets a separate database file. For example, user ID "42" uses "42_db.realm", and
   * with no user ID the file is "default_db.realm". The listener calls this again when the access
   * token changes, so the default Realm follows account switches.
   */
  public void configureUserRealm() {
    String userID = UserSharedPreferencesUtil.getInstance().getUserID();
    if (userID != null) {
      Realm.setDefaultConfiguration(realmConfig(userID));
    } else {
      Realm.setDefaultConfiguration(realmConfig("default"));
    }
  }

  /**
   * Schema version 11 has to rise whenever the Realm model classes change; realmMigration is
   * attached for the upgrade.
   */
  private RealmConfiguration realmConfig(String name) {
    return new RealmConfiguration.Builder()
        .name(name + "_db.realm")
        .schemaVersion(11)
        .deleteRealmIfMigrationNeeded()
        .migration(realmMigration)
        .build();
  }

  /**
   * Only the pusher ID and access token callbacks act; the other preference callbacks are left
   * empty on purpose.
   */
  private void configureKit() {
    final UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
    userSharedPreferencesUtil.addListener(new UserSharedPreferencesUtil.PrefValueChangedListener() {
      @Override
      public void onSetPusherID(String s) {
        // Registration happens once per login cycle. Setting the pusher ID again does nothing
        // until unregisterThirdPartyPush or reset sets the flag back to true.
        if (unRegisteredPush) {
          registerThirdPartyPush(s);
        }
      }

      @Override
      public void onSetNickname(String nickname) {

      }

      @Override
      public void onSetAvatarUrl(String avatarUrl) {

      }

      @Override
      public void onSetMobile(String mobile) {

      }

      @Override
      public void onSetEmail(String email) {

      }

      @Override
      public void onSetIntroduction(String introduction) {

      }

      @Override
      public void onVipChanged(boolean vip) {

      }

      @Override
      public void onSetLatitude(double latitude) {

      }

      @Override
      public void onSetLongitude(double longitude) {

      }

      @Override
      public void onSetLocationName(String locationName) {

      }

      @Override
      public void onSetAccessToken(String s) {
        // A new access token means a login or account change, so the default Realm is switched to
        // that user's file before the new-migrate flag is set.
        configureUserRealm();
        userSharedPreferencesUtil.setNewMigrate(true);
      }

      @Override
      public void onSetDCoin(int dcoin) {

      }
    });

    // Passed to CoreConfig.init as the failure action; it shows the login prompt.
    FurtherAction failureAction = new FurtherAction() {
      @Override
      public void execute() {
        AppUtil.showNeedLogin();
      }

    };

    String tempPath = FileManager.appTempPath();

    // Each getter reads the current AppConfig or preference value on every call, so base-URL
    // changes and logins take effect without calling init again.
    CoreConfig.Getter getter = new CoreConfig.Getter() {
      @Override
      public String baseURL() {
        return AppConfig.getInstance().apiBaseURL;
      }

      @Override
      public String userID() {
        return UserSharedPreferencesUtil.getInstance().getUserID();
      }

      @Override
      public String accessToken() {
        return UserSharedPreferencesUtil.getInstance().getAccessToken();
      }

    };

    CoreConfig.init(getter, tempPath, failureAction);
    // The version code is joined with an empty string to turn the int into a String.
    CoreConfig.initMoreConfig("momo", "android", CommonUtil.getUmengChannel(getContext()), "" + CommonUtil.getVersionCode(getContext()));

  }

  private void configureFayeIM() {
    // Reads the current AppConfig FayeIM URLs, which is why onAppConfigFayeIMChanged calls this
    // again after a config change.
    FayeIM.init("momo", AppConfig.getInstance().fayeIM.imBaseURL, AppConfig.getInstance().fayeIM.apiBaseURL);
    FayeIM.setChatMessageReceiver(new MyChatMessageReceiver());
  }

  /**
   * 初始化定位客户端
   */
  private void initLocation() {

    // The API key is set before the client is built; the client is only configured here and does
    // not run until startLocation.
    AMapLocationClient.setApiKey(Consts.Amap.appKey());
    //初始化定位
    locationClient = new AMapLocationClient(getApplicationContext());
    //设置定位参数和定位回调监听
    locationClient.setLocationOption(getDefaultOption());
    locationClient.setLocationListener(locationListener);

  }

  /**
   * 默认的定位参数
   *
   */
  private AMapLocationClientOption getDefaultOption() {
    AMapLocationClientOption mOption = new AMapLocationClientOption();
    mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
    mOption.setGpsFirst(false);//可选，设置是否gpsfirst，其实只有在高精度模式下的单次定位有效，其他方式无效
    mOption.setHttpTimeOut(30000);//可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效
    // Continuous mode, with one fix about every 30000 ms because setOnceLocation is false.
    mOption.setInterval(30000);//可选，设置定位间隔。默认为2秒
    mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息。默认是true
    mOption.setOnceLocation(false);//可选，设置是否单次定位。默认是false
    mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
    AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);//可选， 设置网络请求的协议。可选HTTP或者HTTPS。默认为HTTP
    mOption.setSensorEnable(false);//可选，设置是否使用传感器。默认是false
    return mOption;
  }

  AMapLocationListener locationListener = new AMapLocationListener() {
    @Override
    public void onLocationChanged(AMapLocation location) {
      // Only a non-null location with error code 0 is used; errors and nulls are just logged.
      if (null != location) {
        if (location.getErrorCode() == 0) {
          if (currentLocation != null) {
            // A fix closer than 500 by CommonUtil.getDistance to the stored fix is dropped:
            // nothing is stored, uploaded or broadcast, and currentLocation keeps the older fix.
            // Slow drift therefore adds up until it crosses 500 from the last accepted point.
            double distance = CommonUtil.getDistance(currentLocation.getLatitude(), currentLocation.getLongitude(), location.getLatitude(), location.getLongitude());
            if (distance < 500) {
              return;
            }
          }
          currentLocation = location;
          UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
          // The coordinates and address are saved even when logged out; only the upload below
          // needs a login.
          userSharedPreferencesUtil.setLatitude(location.getLatitude());
          userSharedPreferencesUtil.setLongitude(location.getLongitude());
          userSharedPreferencesUtil.setLocationName(location.getAddress());
          //上传位置
          if (UserSharedPreferencesUtil.getInstance().isLogined()) {
            Map<String, Object> params = new HashMap<>();
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            JSONObject locationJSON = AmapUtils.getLocationJSON(location);
            // The location JSON is added only when AmapUtils builds one, so the server may get the
            // coordinates alone.
            if (locationJSON != null) {
              params.put("location", locationJSON);
            }
            // Fire-and-forget upload: a null callback means its result is ignored.
            UserAPI.update(params, null);
          }
          // Broadcast for every accepted fix, whether or not the user is logged in.
          Intent intent = new Intent("android.intent.action.BROADCAST_LOCATION_UPDATED");
          MyApplication.getContext().sendBroadcast(intent);
          LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_LOCATION_UPDATED");

        } else {
          //错误信息
          String str = AmapUtils.getLocationStr(location);
          LogUtil.d(TAG, "location: " + str);

        }

      } else {
        LogUtil.d(TAG, "定位失败，loc is null");
      }

    }
  };


  public boolean isBooted() {
    return isBooted;
  }

  public void updateBooted() {
    isBooted = true;
  }

  /**
   * Puts the flags back to their launch state: the next resume skips sync, and the next pusher-ID
   * set registers push again.
   */
  public void reset() {
    isBooted = false;
    tempData.clear();
    isFirstResumed = true;
    unRegisteredPush = true;
  }

  /**
   * Notices and feed conversations run one after the other through the callback chain, while
   * trends are fetched at the same time and announce themselves with their own broadcast.
   */
  public void sync() {
    UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
    boolean logined = userSharedPreferencesUtil.isLogined();
    if (!logined) {
      return;
    }

    syncUnreadNotices(new FurtherAction() {
      @Override
      public void execute() {

        // Ends the chain; nothing waits for the feed conversation sync to finish.
        syncUnreadFeedConversation(null);
      }
    });

    TrendsAPI.syncTrendsAndDoFurtherAction(new FurtherAction() {
      @Override
      public void execute() {
        Intent intent = new Intent("android.intent.action.BROADCAST_TRENDS_UPDATED");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_TRENDS_UPDATED");
      }
    });
  }

  public void startFaye() {
    final UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
    // Nothing connects without a login, so each caller can use this without checking first.
    if (userSharedPreferencesUtil.isLogined()) {
      FayeIM.tryStartConnect(userSharedPreferencesUtil.getUserID(), userSharedPreferencesUtil.getAccessToken());
    }
  }

  public void startLocation() {
    locationClient.startLocation();
  }

  public void stopLocation() {
    locationClient.stopLocation();
  }

  /**
   * True means no alias is bound to this device; registerThirdPartyPush clears it, and
   * unregisterThirdPartyPush and reset set it back.
   */
  public boolean unRegisteredPush = true;

  public void registerThirdPartyPush(final String pusherID) {
    LogUtil.d(TAG, "registerThirdPartyPush");
    final PushAgent mPushAgent = PushAgent.getInstance(this);
    // The "android" tag is added independently and its result is only logged.
    mPushAgent.getTagManager().addTags(new TagManager.TCallBack() {
      @Override
      public void onMessage(boolean b, ITagManager.Result result) {
        LogUtil.d(TAG, "addTags: " + b + ", result: " + result.toString());
      }
    }, "android");
    // The old alias is deleted first and the new one is set inside that callback, so the set
    // follows the delete whatever its outcome.
    mPushAgent.deleteAlias(pusherID, "default", new UTrack.ICallBack() {
      @Override
      public void onMessage(boolean b, String s) {
        LogUtil.d(TAG, "deleteAlias " + b + ", message: " + s);
        mPushAgent.setAlias(pusherID, "default", new UTrack.ICallBack() {
          @Override
          public void onMessage(boolean b, String s) {
            LogUtil.d(TAG, "setAlias: " + b + ", message: " + s);
          }
        });
      }
    });
    // Cleared as soon as the calls are issued, before any callback reports, so a failed alias call
    // does not bring back a retry.
    unRegisteredPush = false;
  }

  public void unregisterThirdPartyPush() {
    String pusherID = UserSharedPreferencesUtil.getInstance().getPusherID();
    // With no stored pusher ID there is no alias to remove, yet the flag is still set to true so
    // the next pusher ID registers.
    if (pusherID != null) {
      PushAgent mPushAgent = PushAgent.getInstance(this);
      mPushAgent.deleteAlias(pusherID, "default", new UTrack.ICallBack() {
        @Override
        public void onMessage(boolean b, String s) {
          LogUtil.d(TAG, "deleteAlias: " + b + ", message: " + s);
        }
      });
    } else {
      LogUtil.d(TAG, "unregisterThirdPartyPush but pusherID null");
    }
    unRegisteredPush = true;

  }

  public void syncNewMessages() {
    FayeIM.syncNewMessages();
  }

  /**
   * When logged out the follow-up still runs, so chains such as the one in sync keep going and
   * their later steps do their own login checks.
   */
  public void syncUnreadNotices(final FurtherAction furtherAction) {
    UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
    boolean logined = userSharedPreferencesUtil.isLogined();
    if (!logined) {
      if (furtherAction != null) {
        furtherAction.execute();
      }
      return;
    }
    NoticesAPI.syncUnreadNoticesAndDoFurtherAction(furtherAction);
  }
  /**
   * Feed conversations are synced through the booked-channel request; both names lead to the same
   * call.
   */
  public void syncUnreadFeedConversation(final FurtherAction furtherAction) {
    syncBookedChannels(furtherAction);
  }

  public void syncBookedChannels(final FurtherAction furtherAction) {
    UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
    boolean logined = userSharedPreferencesUtil.isLogined();
    if (!logined) {
      if (furtherAction != null) {
        furtherAction.execute();
      }
      return;
    }
    // Only newer conversations are asked for. On failure neither the broadcast nor furtherAction
    // runs, so any chain stops here.
    FeedsConversationAPI.syncFeedConversationsWithRequestDirection(FeedsConversationAPI.RequestDirection.New, new ResultsCallback<FeedConversation>() {
      @Override
      public void onCompletion(List<FeedConversation> list) {
        Intent intent = new Intent("android.intent.action.FEED_CONVERSATION_NEW");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.FEED_CONVERSATION_NEW");

        if (furtherAction != null) {
          furtherAction.execute();
        }
      }

      @Override
      public void onFailure(RequestError error) {

      }
    });
  }

  /**
   * Unlike the other sync methods, this one does not check login before calling CirclesAPI.
   */
  public void syncBookedCircles(final FurtherAction furtherAction) {
    CirclesAPI.syncMyBookedCirclesAndDoFurtherAction(new FurtherAction() {
      @Override
      public void execute() {
        Intent intent = new Intent("android.intent.action.BROADCAST_CIRCLE_BOOK_CHANGED");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CIRCLE_BOOK_CHANGED");

        if (furtherAction != null) {
          furtherAction.execute();
        }
      }
    });
  }

  /**
   * Returns when logged out; otherwise it starts the friendships, chat conversations and booked
   * channels syncs, which run independently. Chat settings sync only after conversations finish.
   */
  public void syncOnceImportantData() {
    UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
    boolean logined = userSharedPreferencesUtil.isLogined();
    if (!logined) {
      return;
    }
    UserAPI.syncFriendshipsAndDoFurtherAction(null);
    ChatKit.syncConversations(new com.miveto.momo.fayeim.core.FurtherAction() {
      @Override
      public void execute() {
        ChatAPI.syncSettings(null);
      }
    });
    syncBookedChannels(null);
  }
}
