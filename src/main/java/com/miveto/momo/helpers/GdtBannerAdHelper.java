/*
 * Wraps one banner ad view in a holder ViewGroup, creating it on the first show() and choosing
 * between the SDK's own refresh and a Handler-driven reload loop. The constructor runs an A/B
 * split that may replace posID and refresh before any view exists. A refresh below 30 seconds
 * switches to manual mode, where playTask reloads the banner every refresh seconds while the
 * banner and holder are visible, and reposts itself while isManualPlaying is set. setRefresh and
 * setShowClose only affect the view if called before the first show(). destroy drops pending
 * reloads, and pause/resume hide and reveal the banner over a snapshot background.
 */
package com.miveto.momo.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.utils.ImageUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.util.Random;

public class GdtBannerAdHelper {

    /**
     * Not final so that setLogTag can extend it. Each call appends, so two calls with "a" and "b"
     * give "GdtBannerAdHelper-a-b".
     */
    private String TAG = GdtBannerAdHelper.class.getSimpleName();
    
    private Activity activity;
    private ViewGroup holder;
    private BannerView bannerView;
    private String appID;
    private String posID;
    /**
     * Seconds between reloads. playTask multiplies it by 1000 for postDelayed.
     */
    private int refresh = 30;
    private boolean showClose = true;

    private final int retryLimit = 3;
    /**
     * Counts down on each onNoAD retry and is reset to retryLimit on onADReceiv. A run of failures
     * therefore triggers at most three extra loads.
     */
    private int retryTimes = retryLimit;

    private boolean manualRefresh = false;
    private boolean isManualPlaying = false;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so playTask runs
     * there.
     */
    private Handler handler = new Handler();
    private Runnable playTask = new Runnable() {
        @Override
        public void run() {
            if (bannerView == null || holder == null) {
                LogUtil.d(TAG, "bannerView == null");
                return;
            }

            // Loading only while both views are shown keeps hidden banners from loading. The task
            // still reschedules below, so the loop survives a hidden period.
            if (holder.isShown() && bannerView.isShown()) {
                bannerView.loadAD();
            }

            if (!manualRefresh) {
                LogUtil.d(TAG, "playTask !manualRefresh, not");
            }
            if (!isManualPlaying) {
                LogUtil.d(TAG, "playTask isPlaying false, not");
            }
            if (activity == null) {
                LogUtil.d(TAG, "playTask activity null, not");
            }

            // Reposting this same Runnable is what makes the loop periodic. With refresh 20 the
            // next load comes 20000 ms later.
            if (manualRefresh && isManualPlaying && activity != null) {
                handler.postDelayed(this, refresh * 1000);
            }
        }
    };

    public GdtBannerAdHelper(Activity activity, ViewGroup bannerHolder, String appID, String posID) {
        this.activity = activity;
        this.holder = bannerHolder;
        this.appID = appID;
        this.posID = posID;

        // Must run after posID is assigned, since the split compares against it and may overwrite
        // it.
        initAbTest();
    }

    public void setLogTag(String tag) {
        TAG = TAG + "-" + tag;
    }

    /**
     * Any value under 30 turns manual mode on, and nothing here turns it off again. setRefresh(20)
     * gives manual reloads every 20 s, while setRefresh(45) passes 45 to the SDK in show().
     */
    public void setRefresh(int refresh) {
        this.refresh = refresh;

        if (refresh < 30) {
            manualRefresh = true;
        }
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void show() {
        if (holder == null) {
            LogUtil.e(TAG, "BannerHolder null");
            return;
        }

        // The view is built only once. Later show() calls only reload and start the loop, so
        // refresh and close settings are fixed at this point.
        if (bannerView == null) {
            bannerView = new BannerView(activity, ADSize.BANNER, appID, posID);
            // 注意：如果开发者的banner不是始终展示在屏幕中的话，请关闭banner的自动刷新，否则将导致曝光率过低。
            // 并且应该自行处理：当banner广告区域出现在屏幕后，再手动loadAD。
            if (manualRefresh) {
                bannerView.setRefresh(0);
            } else {
                bannerView.setRefresh(refresh);
            }
            bannerView.setShowClose(showClose);
            bannerView.setADListener(new BannerADListener() {
                @Override
                public void onNoAD(AdError error) {
                    LogUtil.d(TAG, "onNoAD error: " + error.getErrorMsg());
                    // A failed load immediately requests another while the retry budget lasts.
                    // After three failures in a row, onNoAD just logs.
                    if (retryTimes > 0) {
                        bannerView.loadAD();
                        retryTimes -= 1;
                    }
                }

                @Override
                public void onADReceiv() {
                    LogUtil.d(TAG, "onADReceiv");
                    // Any successful load restores the full retry budget.
                    retryTimes = retryLimit;
                }

                @Override
                public void onADExposure() {
                    LogUtil.d(TAG, "onADExposure");
                }

                @Override
                public void onADClosed() {
                    LogUtil.d(TAG, "onADClosed");
                }

                @Override
                public void onADClicked() {
                    LogUtil.d(TAG, "onADClicked");
                }

                @Override
                public void onADLeftApplication() {
                    LogUtil.d(TAG, "onADLeftApplication");
                }

                @Override
                public void onADOpenOverlay() {
                    LogUtil.d(TAG, "onADOpenOverlay");
                }

                @Override
                public void onADCloseOverlay() {
                    LogUtil.d(TAG, "onADCloseOverlay");
                }
            });
            // Added to the holder only inside the creation branch, so repeated show() calls never
            // add duplicates.
            holder.addView(bannerView);
        }

        if (bannerView != null) {
            // Every show() triggers a load, including the first one right after creation.
            bannerView.loadAD();
        }

        // The isManualPlaying guard stops repeated show() calls from stacking several timers.
        if (manualRefresh && !isManualPlaying) {
            LogUtil.d(TAG, "manualRefresh");
            isManualPlaying = true;
            handler.postDelayed(playTask, refresh * 1000);
        }
    }

    public void destroy() {
        // A null token removes every pending post on this handler, including playTask.
        handler.removeCallbacksAndMessages(null);
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    public void resume() {
        if (bannerView != null && holder != null) {
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    public void pause() {
        if (bannerView != null && holder != null) {
            // A bitmap of the holder is set as its background before the banner is hidden, so the
            // area keeps the last picture instead of going blank. resume() does not clear this
            // background.
            Bitmap overlayBitmap = ImageUtil.getCacheBitmapFromView(holder);
            if (overlayBitmap != null) {
                holder.setBackground(new BitmapDrawable(activity.getResources(), overlayBitmap));
            }
            bannerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs only when posID equals the "ab_test_banner_id" control. nextInt(10) yields 0 to 9: 0 to
     * 4 picks variant A and 5 to 9 picks variant B, an even split. Each variant's refresh control
     * is applied only when non-zero.
     */
    private void initAbTest() {
        String defaultPosId = "GDT_BANNER_POS_ID_A";
        String testConfPosId = "GDT_BANNER_POS_ID_B";
        String testPosId = AppConfig.getInstance().getControl("ab_test_banner_id", "");
        int testConfRefreshA = AppConfig.getInstance().getControl("ab_test_banner_refresh_a", 0);
        int testConfRefreshB = AppConfig.getInstance().getControl("ab_test_banner_refresh_b", 0);

        if(!posID.equals(testPosId)) {
            return;
        }
        int number  = new Random().nextInt(10);
        LogUtil.d(TAG, "number: " + number);
        if (number <= 4) {
            posID = defaultPosId;
            abTestConf(testConfRefreshA);
            LogUtil.d(TAG, "testConfA");
        } else {
            posID = testConfPosId;
            abTestConf(testConfRefreshB);
            LogUtil.d(TAG, "testConfB");
        }
    }

    /**
     * A zero from config leaves the current refresh and mode untouched.
     */
    private void abTestConf(int refresh) {
        if (refresh != 0) {
            setRefresh(refresh);
        }
    }
}
