// Stand-in for the Tencent GDT ad SDK's SplashAD: the constructor requests the ad, and the answer
// is always "no ad", given to the listener on the main looper. Nothing is added to the container.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    public SplashAD(Activity activity, ViewGroup container, String appId, String posId, final SplashADListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError("没有广告"));
            }
        });
    }
}
