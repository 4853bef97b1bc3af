/*
 * Runs as a started service for the length of a call. startService launches it, and onStartCommand
 * builds the connected-call notification and moves the service to the foreground with it.
 * stopService ends it, and onDestroy removes the notification.
 */
package com.oblezo.android.pico.intentservice;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

/**
 * Keeps the application in the foreground while a call is connected, with the ongoing call
 * notification that leads back to the call screen.
 */
public class CallForegroundService extends Service {

    private static final String TAG = "CallForegroundService";

    public static void startService(Context context) {
        Intent intent = new Intent(context, CallForegroundService.class);
        // From Android O a service started this way must call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, CallForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "start call foreground service");
        Notification notification = NotificationUtils.getInstance().addDefaultNotification(ConnectedActivity.class,
                getString(R.string.app_name), getString(R.string.call_state_connected), R.drawable.indicator_green,
                true, false, NotificationUtils.NOTIFICATION_CALL);
        // startForeground runs only when a notification was built; with null, the service stays a
        // plain started service.
        if (notification != null) {
            startForeground(NotificationUtils.NOTIFICATION_CALL, notification);
        }
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "stop call foreground service");
        // true also removes the call notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
