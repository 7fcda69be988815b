/*
 * Runs a started, unbound service whose only job is to stay in the foreground behind a
 * notification. From API 26 onCreate makes a minimum-priority notification channel and goes to the
 * foreground; below API 26 onStartCommand does so with a plain notification. Both paths use the
 * same notification id, and onDestroy leaves the foreground and removes the notification.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import tracker.sodaeji.antplus.R;

public class MyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("*sd_MyService","MyService onCreate");
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("*sd_MyService","MyService onDestroy");
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below API 26 no channel is needed, so the foreground notification is built here rather
        // than in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Notification notification =
                    new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText("Pedal Tracker")
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .build();
            // The id 234590 matches the one in startForegroundNotification, so either path fills
            // the same notification slot.
            startForeground(234590, notification);
        }
        Log.d("*sd_MyService","MyService onStartCommand");
        // START_NOT_STICKY: if the system kills the service it is not recreated until started
        // again.
        return Service.START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "AppForTrip";
            String channelName = "AppForTrip Background Service";
            // IMPORTANCE_NONE keeps the channel's notification from showing on the lock screen or
            // making sound.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setOngoing(true)
                    .setContentTitle("AppForTrip is running in background")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE);
            Notification notification = notificationBuilder.build();
            // Called from onCreate, so on API 26+ the service is in the foreground before
            // onStartCommand runs.
            startForeground(234590, notification);
        }
    }

}
