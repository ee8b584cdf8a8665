/*
 * Wraps a Context to build, post and cancel notifications. On API 26 and later it registers two
 * channels: a default-importance one that is private on the lock screen and a high-importance one
 * that is public. getNotification1 builds a plain auto-cancel notification on the first channel.
 * getNotification2 uses the second channel, high priority and all default sound, vibration and
 * lights, which older versions rely on in place of channel importance. The NotificationManager is
 * fetched lazily and cached.
 */
package com.miveto.momo.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.miveto.momo.R;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager manager;

    private static final String PRIMARY_CHANNEL = "default";
    private static final String SECONDARY_CHANNEL = "second";

    public NotificationHelper(Context base) {
        super(base);
        // Channels exist only from Android O. On older versions NotificationCompat ignores the
        // channel id. Each new helper registers the same two ids again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel(PRIMARY_CHANNEL,
                    "Primary Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel1.setLightColor(Color.GREEN);
            channel1.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getManager().createNotificationChannel(channel1);

            NotificationChannel channel2 = new NotificationChannel(SECONDARY_CHANNEL,
                    "Secondary Channel", NotificationManager.IMPORTANCE_HIGH);
            channel2.setLightColor(Color.BLUE);
            channel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(channel2);
        }
    }

    public NotificationCompat.Builder getNotification1(String title, String body) {
        return new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);
    }

    public NotificationCompat.Builder getNotification2(String title, String body) {
        // DEFAULT_ALL requests the default sound, vibration and lights.
        int defaults = Notification.DEFAULT_ALL;

        return new NotificationCompat.Builder(getApplicationContext(), SECONDARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(defaults);
    }

    /**
     * Builds at call time. Posting again with the same id replaces the earlier notification
     * instead of adding one.
     */
    public void notify(int id, NotificationCompat.Builder notification) {
        getManager().notify(id, notification.build());
    }

    public void cancel(int id) {
        getManager().cancel(id);
    }

    public void cancelAll() {
        getManager().cancelAll();
    }

    /**
     * Cached after the first lookup, so the constructor and later calls share one manager.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private int getSmallIcon() {
        return R.drawable.icon_notification;
    }
}
