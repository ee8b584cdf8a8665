package com.miveto.momo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.fayeim.FayeIM;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.SystemTask;
import com.miveto.momo.helpers.UpdateManager;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.BlacklistAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.helpers.xlog.XLogSystem;
import com.miveto.momo.realms.ConversationHelper;
import com.miveto.momo.ui.activitys.NotificationControllerActivity;
import com.miveto.momo.ui.activitys.UnLoginFragmentMessage;
import com.miveto.momo.ui.activitys.UnLoginFragmentMore;
import com.miveto.momo.ui.base.BaseMainActivity;
import com.umeng.message.PushAgent;

import io.realm.Realm;
import io.realm.RealmChangeListener;

/**
 * Main activity
 */
public class MainActivity extends BaseMainActivity implements View.OnClickListener {
    public static final String KEY_TAB_ITEM = "tab_item";

    public static final int ITEM_HOME = 0;
    public static final int ITEM_PEOPLE = 1;
    public static final int ITEM_MESSAGE = 2;
    public static final int ITEM_DISCOVER = 3;
    public static final int ITEM_MINE = 4;

    // define the fragments
    private FragmentFeeds fgmFeeds;
    private FragmentPeople fgmPeople;
    private FragmentDiscover fgmDiscover;
    private FragmentMessage fgmMessage;
    private FragmentMore fgmMore;

    private UnLoginFragmentMessage unLoginFgmMessage;
    private UnLoginFragmentMore unLoginFgmMore;

    // tab widgets
    private TextView tabTvHome;
    private TextView tabTvNearby;
    private TextView tabTvMessage;
    private TextView tabTvDiscover;
    private TextView tabTvMore;

    private ImageView tabImgHome;
    private ImageView tabImgNearby;
    private ImageView tabImgMessage;
    private ImageView tabImgDiscover;
    private ImageView tabImgMore;

    private int normal = 0xffabb5be;
    private int choiced = 0xff0093ff;

    private int currentTab = ITEM_HOME;

    private SystemTask systemTask;

    private MyReceiver mReceiver;
    private Realm realm;

    // manage the fragments
    private static FragmentManager fManager;

    private boolean haveUnreadMessages = false;
    private boolean haveUnreadMineTrends = false;
    private boolean updateDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        display();
        startService();
    }

    protected void startService() {
        PushAgent.getInstance(this).onAppStart();

        UserSharedPreferencesUtil userSp = UserSharedPreferencesUtil.getInstance();
        if (userSp.getAccessToken() != null && !userSp.isLogined()) {

            AppUtil.showNeedLogin();
            return;
        }

        if (userSp.isLogined()) {
            UserAPI.syncMyInfoAndDoFurtherAction(new ResultCallback<Void>() {

                @Override
                public void onCompletion(Void result) {
                    BlacklistAPI.syncBlacklistsAndDoFurtherAction(new FurtherAction() {

                        @Override
                        public void execute() {
                            MainActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    MyApplication.getApplication().startFaye();
                                    MyApplication.getApplication().sync();
                                    if (UserSharedPreferencesUtil.getInstance().getNewMigrate()) {
                                        MyApplication.getApplication().syncOnceImportantData();
                                        UserSharedPreferencesUtil.getInstance().setNewMigrate(false);
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(RequestError error) {}

            });
            if (systemTask == null) {
                systemTask = new SystemTask();
            }

            systemTask.startHeartbeat();
        }

        XLogSystem.start();

    }

    protected void display() {
        // assign to main layout
        setContentView(R.layout.activity_main);
        realm = Realm.getDefaultInstance();
        // assign the manager of fragment
        fManager = getSupportFragmentManager();
        initComponent();
        bindEvent();
        setChioceItem(getIntent().getIntExtra(KEY_TAB_ITEM, ITEM_HOME));

        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BROADCAST_CHAT_NEW_MESSAGES");
        filter.addAction("android.intent.action.BROADCAST_CHAT_MARK_AS_READ");
        filter.addAction("android.intent.action.BROADCAST_NOTICE_NEW");
        filter.addAction("android.intent.action.BROADCAST_NOTICE_MARK_AS_READ");
        filter.addAction("android.intent.action.FEED_CONVERSATION_NEW");
        filter.addAction("android.intent.action.FEED_CONVERSATION_MARK_AS_READ");
        filter.addAction("android.intent.action.BROADCAST_TRENDS_UPDATED");
        filter.addAction("android.intent.action.BROADCAST_ONLINE_CONFIG");

        registerReceiver(mReceiver, filter);

        RealmChangeListener messageListener = new RealmChangeListener() {

            @Override
            public void onChange(Object element) {
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateTabUnread();
                    }
                });
            }
        };

        realm.addChangeListener(messageListener);

        // open the target page if one was passed in
        if (this.getIntent().hasExtra("target_page")) {
            goToTargetPage(getIntent());
        }
        else {
            autoShowUpdateDialog();
        }
    }

    private void initComponent() {

        LinearLayout tabItemHome = (LinearLayout) findViewById(R.id.tabItemHome);
        LinearLayout tabItemPeople = (LinearLayout) findViewById(R.id.tabItemNearby);
        LinearLayout tabItemDiscover = (LinearLayout) findViewById(R.id.tabItemDiscover);
        LinearLayout tabItemMessage = (LinearLayout) findViewById(R.id.tabItemMessage);
        LinearLayout tabItemMore = (LinearLayout) findViewById(R.id.tabItemMore);

        tabImgHome = (ImageView) findViewById(R.id.tabImgHome);
        tabImgNearby = (ImageView) findViewById(R.id.tabImgNearby);
        tabImgDiscover = (ImageView) findViewById(R.id.tabImgDiscover);
        tabImgMessage = (ImageView) findViewById(R.id.tabImgMessage);
        tabImgMore = (ImageView) findViewById(R.id.tabImgMore);

        tabTvHome = (TextView) findViewById(R.id.tabTvHome);
        tabTvNearby = (TextView) findViewById(R.id.tabTvNearby);
        tabTvDiscover = (TextView) findViewById(R.id.tabTvDiscover);
        tabTvMessage = (TextView) findViewById(R.id.tabTvMessage);
        tabTvMore = (TextView) findViewById(R.id.tabTvMore);

        tabItemHome.setOnClickListener(this);
        tabItemPeople.setOnClickListener(this);
        tabItemDiscover.setOnClickListener(this);
        tabItemMessage.setOnClickListener(this);
        tabItemMore.setOnClickListener(this);

        this.updateTabUnread();
    }

    private void bindEvent() {

    }

    /**
     * Switch to the tapped tab
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tabItemHome:
            setChioceItem(ITEM_HOME);
            break;

        case R.id.tabItemNearby:
            setChioceItem(ITEM_PEOPLE);
            break;

        case R.id.tabItemMessage:
            setChioceItem(ITEM_MESSAGE);
            break;

        case R.id.tabItemDiscover:
            setChioceItem(ITEM_DISCOVER);
            break;

        case R.id.tabItemMore:
            setChioceItem(ITEM_MINE);
            break;
        default:
            setChioceItem(ITEM_HOME);
            break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.hasExtra("target_page")) {
            goToTargetPage(intent);
        }
    }

    private void goToTargetPage(Intent intent) {
        // NotificationControllerActivity routes by target_page; the app has booted by now.
        Intent target = new Intent(this, NotificationControllerActivity.class);
        target.putExtras(intent);
        startActivity(target);
    }

    @Override
    protected void beforeFinish() {
        FayeIM.stop();

        if (systemTask != null) {
            systemTask.stopHeartbeat();
        }

        MyApplication.getApplication().stopLocation();
        MyApplication.getApplication().reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (realm != null) {
            realm.removeAllChangeListeners();
            realm.close();
        }
    }

    @Override
    public void onBackPressed() {
        if (fgmFeeds != null && fgmFeeds.onBackPressed()) return;
        super.onBackPressed();
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 处理接受到的BroadcastReceiver
            String action = intent.getAction();
            switch (action) {
            case "android.intent.action.BROADCAST_ONLINE_CONFIG":
                autoShowUpdateDialog();
                break;
            default:
                updateTabUnread();
                break;
            }

        }
    }

    private void updateTabUnread() {

        haveUnreadMessages = ConversationHelper.countOfUnreadMessage(realm) > 0;

        int newVisitorCount = UserSharedPreferencesUtil.getInstance().getInt("new_visitors", 0);
        int newLikerCount = UserSharedPreferencesUtil.getInstance().getInt("new_likers", 0);
        int newMatchCount = UserSharedPreferencesUtil.getInstance().getInt("new_matches", 0);
        int newGiftCount = UserSharedPreferencesUtil.getInstance().getInt("new_gifts", 0);
        haveUnreadMineTrends = newVisitorCount > 0 || newLikerCount > 0 || newMatchCount > 0 || newGiftCount > 0;
        updateItemsBg();
    }

    /**
     * set the current item to active status
     *
     * @param index which tab action is chosen
     */
    protected void setChioceItem(int index) {
        currentTab = index;
        FragmentTransaction fragmentTransaction = fManager.beginTransaction();
        hideFragments(fragmentTransaction);

        switch (index) {
        case ITEM_HOME:
            // create the fragment on first use
            if (fgmFeeds == null) {
                fgmFeeds = new FragmentFeeds();
                fragmentTransaction.add(R.id.content, fgmFeeds);
            }
            else {
                fragmentTransaction.show(fgmFeeds);
            }
            if (fgmFeeds != null) {
                fgmFeeds.startCreateBtnAnimation();
            }
            break;
        case ITEM_PEOPLE:
            if (fgmPeople == null) {
                fgmPeople = new FragmentPeople();
                fragmentTransaction.add(R.id.content, fgmPeople);
            }
            else {
                fragmentTransaction.show(fgmPeople);
            }
            break;
        case ITEM_DISCOVER:
            if (fgmDiscover == null) {
                fgmDiscover = new FragmentDiscover();
                fragmentTransaction.add(R.id.content, fgmDiscover);
            }
            else {
                fragmentTransaction.show(fgmDiscover);
            }
            break;
        case ITEM_MESSAGE:
            if (UserSharedPreferencesUtil.getInstance().isLogined()) {
                if (fgmMessage == null) {
                    fgmMessage = new FragmentMessage();
                    fragmentTransaction.add(R.id.content, fgmMessage);
                }
                else {
                    fragmentTransaction.show(fgmMessage);
                }
            }
            else {
                if (unLoginFgmMessage == null) {
                    unLoginFgmMessage = new UnLoginFragmentMessage();
                    fragmentTransaction.add(R.id.content, unLoginFgmMessage);
                }
                else {
                    fragmentTransaction.show(unLoginFgmMessage);
                }
            }
            break;
        case ITEM_MINE:
            if (UserSharedPreferencesUtil.getInstance().isLogined()) {
                if (fgmMore == null) {
                    fgmMore = new FragmentMore();
                    fragmentTransaction.add(R.id.content, fgmMore);
                }
                else {
                    fragmentTransaction.show(fgmMore);
                }
            }
            else {
                if (unLoginFgmMore == null) {
                    unLoginFgmMore = new UnLoginFragmentMore();
                    fragmentTransaction.add(R.id.content, unLoginFgmMore);
                }
                else {
                    fragmentTransaction.show(unLoginFgmMore);
                }
            }
            break;
        }
        fragmentTransaction.commitAllowingStateLoss();
        updateItemsBg();
    }

    private void updateItemsBg() {
        // reset all tabs to the normal state first
        tabImgHome.setImageResource(R.drawable.tab_home);
        tabImgNearby.setImageResource(R.drawable.tab_nearby);
        tabImgDiscover.setImageResource(R.drawable.tab_discover);
        if(haveUnreadMessages) tabImgMessage.setImageResource(R.drawable.tab_chat_unread);
        else tabImgMessage.setImageResource(R.drawable.tab_chat);
        if(haveUnreadMineTrends) tabImgMore.setImageResource(R.drawable.tab_me_unread);
        else tabImgMore.setImageResource(R.drawable.tab_me);

        tabTvHome.setTextColor(normal);
        tabTvNearby.setTextColor(normal);
        tabTvMessage.setTextColor(normal);
        tabTvDiscover.setTextColor(normal);
        tabTvMore.setTextColor(normal);

        // set the active status

        switch (currentTab) {
        case ITEM_HOME:
            tabImgHome.setImageResource(R.drawable.tab_home_active);
            tabTvHome.setTextColor(choiced);
            break;
        case ITEM_PEOPLE:
            tabImgNearby.setImageResource(R.drawable.tab_nearby_active);
            tabTvNearby.setTextColor(choiced);
            break;
        case ITEM_DISCOVER:
            tabImgDiscover.setImageResource(R.drawable.tab_discover_active);
            tabTvDiscover.setTextColor(choiced);
            break;
        case ITEM_MESSAGE:
            if(haveUnreadMessages) tabImgMessage.setImageResource(R.drawable.tab_chat_unread_active);
            else tabImgMessage.setImageResource(R.drawable.tab_chat_active);
            tabTvMessage.setTextColor(choiced);
            break;
        case ITEM_MINE:
            if(haveUnreadMineTrends) tabImgMore.setImageResource(R.drawable.tab_me_unread_active);
            else tabImgMore.setImageResource(R.drawable.tab_me_active);
            tabTvMore.setTextColor(choiced);
            break;
        }
    }

    private void hideFragments(FragmentTransaction ft) {
        if (fgmFeeds != null) {
            ft.hide(fgmFeeds);
        }
        if (fgmPeople != null) {
            ft.hide(fgmPeople);
        }
        if (fgmDiscover != null) {
            ft.hide(fgmDiscover);
        }
        if (fgmMessage != null) {
            ft.hide(fgmMessage);
        }
        if (fgmMore != null) {
            ft.hide(fgmMore);
        }
        if (unLoginFgmMessage != null) {
            ft.hide(unLoginFgmMessage);
        }
        if (unLoginFgmMore != null) {
            ft.hide(unLoginFgmMore);
        }
    }

    private void autoShowUpdateDialog() {
        if (updateDialogShowing) {
            // if a dialog is showing, we don't need to show a new one
            LogUtil.d("MainActivity", "updateDialogShowing");
            return;
        }
        updateDialogShowing = true;
        UpdateManager um = new UpdateManager(this);
        um.autoShowNoticeDialog();
    }
}
