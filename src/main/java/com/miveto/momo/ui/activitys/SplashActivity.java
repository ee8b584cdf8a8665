/*
 * Runs the launch screen: it waits for stored privacy consent, asks for runtime permissions on the
 * first launch on Android M and later, then starts an optional splash ad and the online-config
 * load side by side. The two paths share the flags isAdDone and isLoaded. A main-thread poll,
 * begun after a one-second minimum, waits for both flags before splashDone picks the next screen.
 * The config and ad callbacks only set those flags. run() is reached from in() directly or through
 * the permission callbacks, and in() is reached from onCreate or the privacy dialog buttons.
 */
package com.miveto.momo.ui.activitys;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.helpers.OnlineConfigUtil;
import com.miveto.momo.helpers.TouristInfoKeeper;
import com.miveto.momo.helpers.UsageStateUtil;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.utils.ScreenUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    /**
     * Delay in ms before the first readiness check, so the splash stays up at least this long;
     * with the 150 ms poll, the screen is left at 1000 ms or later.
     */
    private static final long SPLASH_MIN_TIME = 1000L;
    /**
     * UsageStateUtil key; when it is absent the read defaults to true, so a fresh install counts
     * as a first launch.
     */
    final String keyFirstLaunch = "keyFirstLaunch";

    private LinearLayout layout_ad;

    /**
     * 是否是首次在本设备上启动
     */
    private boolean firstLaunch = false;
    /**
     * 本次启动是否不需要播放广告
     */
    private boolean notAd = false;
    /**
     * 启动所需数据是否已加载完成
     */
    private boolean isLoaded = false;
    /**
     * 优量汇开屏広告是否已结束
     */
    private boolean isAdDone = true;
    /**
     * 在线配置是否读取成功
     */
    private boolean isSuccessful = true;
    /**
     * 该用户是否已登录
     */
    private boolean isLogin = false;

    private boolean isMaintenance = false;

    /**
     * Re-requests offered after a denial: at 1, onDenied shows the retry dialog once, and a second
     * denial goes straight to run().
     */
    protected int retryLimit = 1;
    /**
     * Extra ad loads allowed after onNoAD; at 3, one activity tries the splash ad up to four
     * times.
     */
    private int tryReloadLimit = 3;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        layout_ad = (LinearLayout) findViewById(R.id.layout_ad);

        // Runs before the consent check, so it happens even on launches that stop at the privacy
        // dialog.
        MyApplication.getApplication().updateBooted();

        // When the consent dialog is shown, in() is deferred to its agree buttons; choosing exit
        // finishes the activity without ever running it.
        if (autoShowPrivacyDialog()) return;

        in();
    }

    private void in() {
        firstLaunch = UsageStateUtil.getInstance().getBoolean(keyFirstLaunch, true);
        // Below API 23 permissions are granted at install, and later launches skip the prompt, so
        // both cases go straight to run().
        if (Build.VERSION.SDK_INT < 23 || (!firstLaunch))  //小于 Android M 或非首次启动，直接进入
            run();
        else
            initPermissions();
    }

    private void run() {
        LogUtil.d(TAG, "开始走正常启动流程");

        // 自动加载广告
        autoLoadAd();

        // 聪明跳转
        smartLaunch();

        // The flag is cleared only once run() starts, so a first launch that never reaches run()
        // shows the permission dialog again next time.
        if (firstLaunch) {
            UsageStateUtil.getInstance().setBoolean(keyFirstLaunch, false);
        }
    }

    private void smartLaunch() {
        // The Handler is created on the main thread, so the poll and splashDone run there, on the
        // same thread as the flag writes made through runOnUiThread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cycleMonitorSplashDone();
            }
        }, SPLASH_MIN_TIME);

        // api地址已就绪，在后台更新一下接口配置
        if (!TextUtils.isEmpty(AppConfig.getInstance().apiBaseURL)) {
            OnlineConfigUtil.startGetConfigs(null, null);
            boolean logined = UserSharedPreferencesUtil.getInstance().isLogined();

            loadSucceed(logined);
            return;
        }

        // 一定要等在线配置
        OnlineConfigUtil.startGetConfigs(new FurtherAction() {
            @Override
            public void execute() {
                // The config callback can arrive after the activity has gone; it then returns, and
                // the flags are only written on the UI thread.
                if (activityDestroyed()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean logined = UserSharedPreferencesUtil.getInstance().isLogined();

                        loadSucceed(logined);
                    }
                });
            }
        }, new FurtherAction() {
            @Override
            public void execute() {
                if (activityDestroyed()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch still sets isLoaded, so splashDone runs anyway, with
                        // isLogin still false and the tourist gender deciding the screen.
                        loadError(true);
                    }
                });
            }
        });
    }

    private void loadSucceed(boolean isLogin) {
        this.isSuccessful = true;
        this.isLogin = isLogin;
        this.isLoaded = true;
    }

    /**
     * Leaves isLogin as it was, false unless set earlier.
     */
    private void loadError(boolean isMaintenance) {
        this.isSuccessful = false;
        this.isMaintenance = isMaintenance;
        this.isLoaded = true;
    }

    /**
     * This re-posts itself every 150 ms until the ad and loading are both done, or the activity
     * is destroyed; there is no timeout.
     */
    private void cycleMonitorSplashDone() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityDestroyed()) return;
                // isAdDone starts true and only autoLoadAd sets it false, so with no ad only
                // isLoaded holds the screen.
                if (isAdDone && isLoaded) splashDone();
                else cycleMonitorSplashDone();
            }
        }, 150);
    }

    /**
     * 核心启动完成，跳转操作
     */
    private void splashDone() {
        if (activityDestroyed()) return;

        // Logged-in users, and tourists with a stored gender above 0, go to MainActivity; everyone
        // else goes to EntryActivity. Both branches finish the splash so Back does not return to
        // it.
        if (isLogin) {
            showMain();
        } else {
            if (TouristInfoKeeper.getInstance().getGender() > 0) {
                showMain();
            } else {
                startActivity(new Intent(this, EntryActivity.class));
                finish();
            }
        }
    }

    private void showMain() {
        // A notification's target_page, handed here before the app had booted, goes on to MainActivity.
        startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
        // Finishing removes the splash from the back stack.
        finish();
    }

    /**
     * 走动态权限代码，并弹窗说明
     */
    private void initPermissions() {
        LogUtil.d(TAG, "需要申请权限");
        final String appName = getString(R.string.app_name);
        // The dialog can't be cancelled and has only the positive button, so the launch goes on
        // only through the dispatcher.
        new AlertDialog.Builder(this)
                .setTitle("权限申请")
                .setMessage("使用" + appName + "之前，需要开启以下权限以确保功能正常使用和账号安全\n\n" +
                        "【手机状态权限】\n 功能需要和保护账号安全\n" +
                        "【存储权限】\n 保存图片和缓存数据\n" +
                        "【相机权限】\n 设置头像和发布动态\n" +
                        "【语音权限】\n 语音聊天和发布问候\n" +
                        "【位置权限】\n 根据位置匹配附近的人")
                .setCancelable(false)
                .setPositiveButton("一键开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SplashActivityPermissionsDispatcher.requestPermissionsWithPermissionCheck(SplashActivity.this);
                    }
                }).show();
    }

    @NeedsPermission({Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION})
    protected void requestPermissions() {
        // Reached once all five permissions are granted, either already held or granted in the
        // system prompt.
        run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which chooses requestPermissions, onDenied or
        // onNeverAsk.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION})
    protected void onDenied() {
        // Example with retryLimit starting at 1: the first denial shows this dialog, and retrying
        // drops it to 0; a second denial skips the dialog and runs with whatever was granted.
        if (retryLimit < 1) {
            run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("权限不足")
                .setMessage("有些功能可能没办法正常使用哦\n要去重新申请吗")
                .setPositiveButton("重新申请", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryLimit--;
                        SplashActivityPermissionsDispatcher.requestPermissionsWithPermissionCheck(SplashActivity.this);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @OnNeverAskAgain({Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION})
    protected void onNeverAsk() {
        // The launch goes on without the permissions rather than stopping.
        run();
    }

    /* 自动弹出隐私弹窗 */
    private boolean autoShowPrivacyDialog() {
        // Returns false once consent is stored, and onCreate then calls in() itself.
        boolean agree = UsageStateUtil.getInstance().getBoolean("privacy_agree", false);
        if (agree) return false;

        // The dialog is shown before its content view and window attributes are set, and those
        // settings are made on the shown window.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context, R.style.EmptyDialog).create();
        dialog.show();
        dialog.setCancelable(false);

        View view = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null);
        dialog.getWindow().setContentView(view);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attributes = window.getAttributes();
        int screenWidth = ScreenUtil.screenWidthPixels(context);
        // Size comes from the screen: on a 1080x1920 screen the dialog is 972 px wide and 1152 px
        // high.
        attributes.width = (int) (0.9 * screenWidth);
        int screenHeight = ScreenUtil.screenHeightPixels(context);
        attributes.height = (int) (0.6 * screenHeight);
        window.setAttributes(attributes);

        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        final String appName = getString(R.string.app_name);
        final String appAgreement = getString(R.string.app_agreement);
        final String appPrivacy = getString(R.string.app_privacy);
        String content = "欢迎使用 " + appName + " !\n" +
                "我们依据最新的监管要求更新了" + appName + " " + appAgreement + "和" + appPrivacy +
                "，特向您说明如下：\n\n" +
                "1.为了帮助您发现更多有趣的内容，会根据您的使用习惯推荐更好的内容；\n\n" +
                "2.基于您的授权，我们可能会获取您的位置等信息来推荐给您附近的内容，您可以选择拒绝或取消授权；\n\n" +
                "3.未经您的同意，我们不会从第三方获取、共享或向其提供您的信息；\n\n" +
                "您可以查询、更正、删除您的个人信息，我们也提供账户注销的渠道。\n\n" +
                "我们非常重视您的个人信息保护，关于个人信息收集和使用的详细信息，您可以点击 " +
                appName + " " + appAgreement + "和" + appPrivacy + "进行了解。\n" +
                "需要您的同意，我们才能为您提供服务哦。";

        final SpannableString spannable = new SpannableString(content);

        int startSearchIndex = 0;
        // Marks each place the agreement title appears, at most 10; each search starts one past
        // the last match, and -1 ends the loop. The text below holds the title twice.
        for (int i = 0; i < 10; i++) {
            int index = content.indexOf(appAgreement, startSearchIndex + 1);
            startSearchIndex = index;
            if (index == -1) break;
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String urlStr = Consts.BaseURL + Consts.AgreementURL;
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    // With no available network the bundled asset copy under android_asset/www is
                    // opened instead of the remote page.
                    if (info == null || !info.isAvailable()) {
                        urlStr = "file:///android_asset/www" + Consts.AgreementURL;
                    }
                    startActivity(CommonWebActivity.createIntent(context, urlStr));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Keeps the default link styling except the underline and the colour, which
                    // becomes main_light.
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(context, R.color.main_light));
                }
            }, index, index + appAgreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            LogUtil.d(TAG, "index: " + index);
        }

        startSearchIndex = 0;
        // Same scan as above, for the privacy policy title.
        for (int i = 0; i < 10; i++) {
            int index = content.indexOf(appPrivacy, startSearchIndex + 1);
            startSearchIndex = index;
            if (index == -1) break;
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String urlStr = Consts.BaseURL + Consts.PrivacyURL;
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info == null || !info.isAvailable()) {
                        urlStr = "file:///android_asset/www" + Consts.PrivacyURL;
                    }
                    startActivity(CommonWebActivity.createIntent(context, urlStr));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(context, R.color.main_light));
                }
            }, index, index + appPrivacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            LogUtil.d(TAG, "index: " + index);
        }

        tvContent.setText(spannable);
        // Without LinkMovementMethod the ClickableSpans would draw but never get clicks.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Storing consent first means later launches skip this dialog, even if this launch
                // stops during the permission step.
                UsageStateUtil.getInstance().setBoolean("privacy_agree", true);

                // 继续启动流程（首次启动时会先申请权限）
                in();
            }
        });
        view.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing opens a second, non-cancellable prompt: agreeing there stores consent
                // and goes on like the yes button, and exiting finishes the activity.
                dialog.dismiss();

                String appName = getString(R.string.app_name);
                String remindContent = appName + " 仅会将您的信息用于为您提供服务和改善体验，我们将全力保障您的信息安全，请您放心同意后可使用。\n" +
                        "若您不同意本隐私政策，很遗憾我们将无法为您提供服务。";
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setTitle("温馨提示").setMessage(remindContent)
                        .setPositiveButton("【同意并继续使用】", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UsageStateUtil.getInstance().setBoolean("privacy_agree", true);
                                in();
                            }
                        })
                        .setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });

        // True tells onCreate to stop; the launch goes on only from the dialog buttons.
        return true;
    }


    /* 添加开屏广告*/
    private void autoLoadAd() {
        if (notAd) return;
        boolean logined = UserSharedPreferencesUtil.getInstance().isLogined();
        // Only logged-in users may see the splash ad.
        if (!logined) return;

        final AppConfig appConfig = AppConfig.getInstance();
        // Server controls, defaulting to 2 and 10; a negative interval limit turns the splash ad
        // off.
        int intervalLimit = appConfig.getControl("ad_splash_interval_limit", 2);
        int timeLagLimit = appConfig.getControl("ad_splash_time_lag_limit", 10);
        if (intervalLimit < 0) return;

        // The last display time is stored as whole seconds since the epoch in an int, matching now
        // below.
        long lastTime = UserSharedPreferencesUtil.getInstance().getInt("splash_last_time");
        int intervaled = UserSharedPreferencesUtil.getInstance().getInt("splash_intervaled");
        final int now = (int) (System.currentTimeMillis() / 1000);
        long sec = now - lastTime;
        // Within seven hours (25200 s) of the last shown ad, the ad is skipped while fewer than
        // timeLagLimit minutes have passed or fewer than intervalLimit launches have been skipped,
        // and each skip adds one to the count. With the defaults and an ad 20 minutes ago: 1200 s
        // ≥ 600 s, so a count of 2 shows the ad and a count of 1 skips and stores 2. After seven
        // hours the ad is always tried.
        if (sec < 7 * 60 * 60) {   // 七个小时内
            // 未超过时间差限制，或间隔次数未达上限，本次跳过
            if (sec < timeLagLimit * 60 || intervaled < intervalLimit) {
                UserSharedPreferencesUtil.getInstance().setInt("splash_intervaled", intervaled + 1);
                return;
            }
        }

        // From here the poll waits for the ad to dismiss or give up as well as for loading.
        isAdDone = false;

        // The skip count read above, kept so the final failure can add one to it.
        final int finalIntervaled = intervaled;
        new SplashAD(getActivity(), layout_ad, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {
            @Override
            public void onADDismissed() {
                // Frees the poll to leave the splash.
                isAdDone = true;
            }

            @Override
            public void onNoAD(AdError adError) {
                LogUtil.d(TAG, "SplashAD error " + adError.getErrorMsg());
                // A retry calls autoLoadAd again; since no counter was written, it passes the same
                // checks and builds a new ad.
                if (tryReloadLimit > 0) {
                    LogUtil.d(TAG, "try reload SplashAD");
                    tryReloadLimit--;
                    autoLoadAd();
                } else {
                    // After the last failed try, the launch counts as skipped and the poll is
                    // released.
                    UserSharedPreferencesUtil.getInstance().setInt("splash_intervaled", finalIntervaled + 1);
                    isAdDone = true;
                }
            }

            @Override
            public void onADPresent() {
                // A shown ad resets the skip count and stamps the time that starts the next
                // seven-hour window.
                UserSharedPreferencesUtil.getInstance().setInt("splash_intervaled", 0);
                UserSharedPreferencesUtil.getInstance().setInt("splash_last_time", now);
            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADTick(long l) {

            }

            @Override
            public void onADExposure() {

            }
        });
    }
}
