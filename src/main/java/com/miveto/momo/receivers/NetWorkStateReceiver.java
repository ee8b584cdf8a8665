/*
 * Logs each broadcast it receives and asks FayeIM to reconnect automatically; the intent is never
 * inspected, so every delivery triggers an attempt.
 */
package com.miveto.momo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.FayeIM;

/**
 * 网络状态发生改变时尝试自动重连
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetWorkStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "网络状态发生变化");

        FayeIM.autoReconnect();
    }
}
