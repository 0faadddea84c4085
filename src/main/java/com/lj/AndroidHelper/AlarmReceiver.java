/*
 * Receives the alarm broadcasts that GameService schedules and turns those of type notification
 * into a system notification that opens the app's launch activity when tapped. The id from the
 * extras serves both as the PendingIntent request code and as the notify id. A later alarm with
 * the same id therefore replaces the shown notification instead of adding another.
 */
package com.lj.AndroidHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    private static NotificationManager _notificationManager = null;

    /**
     * Removes every notification this app is showing; scheduled alarms stay set and will still
     * post later.
     */
    public static void ClearNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Unity", "AlarmReceiver onReceive intent, type = " + intent.getExtras().getString("type"));

        switch (intent.getExtras().getString("type")) {
            case "notification":
                OnNotification(context, intent.getExtras());
                break;
            default:
                break;
        }
    }

    private static void OnNotification(Context context, Bundle bundle) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(bundle.getString("title"))
                .setContentText(bundle.getString("content"))
                .setContentIntent(PendingIntent.getActivity(context, bundle.getInt("id"),
                        context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName),
                        0))
                .setTicker(bundle.getString("ticker"))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setOngoing(false);

        if (bundle.containsKey("sound")) {
            // The sound is optional; GameService adds it as a file URI only when the name resolved
            // inside its sound folder.
            builder.setSound(Uri.parse(bundle.getString("sound")));
        }

        // Created lazily on the first notification and kept in a static field for later ones.
        if (_notificationManager == null) {
            _notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        _notificationManager.notify(bundle.getInt("id"), builder.build());
    }
}
