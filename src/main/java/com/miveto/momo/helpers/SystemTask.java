/*
 * Sends a periodic heartbeat while the user is logged in, passing a counter that rises by one with
 * each call. startHeartbeat posts the first run at once on the Handler, and each run reschedules
 * itself every period seconds. stopHeartbeat removes everything queued on the Handler and resets
 * the counter.
 */
package com.miveto.momo.helpers;

import android.os.Handler;

import com.miveto.momo.helpers.serviceapis.SystemAPI;

public class SystemTask {
    /**
     * The value sent with the next heartbeat; it starts at 1, and after stopHeartbeat the next run
     * sends 0.
     */
    private int count = 1;
    private int period = 180;
    private Handler handler = new Handler();

    public void startHeartbeat() {
        UserSharedPreferencesUtil userSpUtil = UserSharedPreferencesUtil.getInstance();
        boolean isLogin = userSpUtil.isLogined();
        if (isLogin == false) {
            return;
        }

        if (handler == null) {
            handler = new Handler();
        }
        // Each call queues another self-rescheduling chain, so starting twice without a stop
        // leaves two chains running.
        handler.post(heartbeatTask);
    }

    public void stopHeartbeat() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // removeCallbacksAndMessages(null) clears every pending post on this Handler, which ends
        // the chain.
        count = 0;
    }

    private Runnable heartbeatTask = new Runnable() {
        public void run() {
            SystemAPI.heartbeat(count);
            count++;
            // 180 seconds between beats.
            handler.postDelayed(this, period * 1000);
        }
    };

}
