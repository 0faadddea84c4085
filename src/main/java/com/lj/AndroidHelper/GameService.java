/*
 * Background service that owns notification scheduling. Helper broadcasts PushNotification and
 * CancelNotification messages to the action packageName + ACTION_KEY_SUFFIX, and the receiver
 * registered in onCreate dispatches them. The AlarmManager then fires a broadcast to AlarmReceiver
 * at the requested time. Messages reach the service only while it runs, so Helper.init starts it
 * and BootReceiver restarts it after a reboot. Alarms are keyed by the notification id as request
 * code, which lets a cancel rebuild the matching PendingIntent.
 */
package com.lj.AndroidHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameService extends Service {

    /**
     * Appended to the package name to form the broadcast action that Helper sends and
     * GameMsgReceiver listens for.
     */
    public static final String ACTION_KEY_SUFFIX = ".GameService";

    private AlarmManager _alarmManager = null;
    private GameMsgReceiver _gameMsgReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("Unity", "GameService onCreate");

        super.onCreate();
        _alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        _gameMsgReceiver = new GameMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getApplicationInfo().packageName + ACTION_KEY_SUFFIX);
        // The receiver is registered dynamically, so messages sent while the service is not
        // created are dropped.
        registerReceiver(_gameMsgReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.i("Unity", "GameService onDestroy");

        unregisterReceiver(_gameMsgReceiver);

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i("Unity", "GameService onStartCommand");
    	
    	// 被杀后系统自动重启
    	return START_REDELIVER_INTENT;
    }

    public static class BootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the boot-completed action; other actions delivered here are ignored.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.i("Unity", "GameService.BootReceiver receive ACTION_BOOT_COMPLETED");

                Intent newIntent = new Intent(context, GameService.class);
                context.startService(newIntent);
            }
        }
    }

    /**
     * A non-static inner class, so it can call the service's handler methods and reach
     * _alarmManager.
     */
    public class GameMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a type extra are ignored, and unknown types fall through the
            // default case.
            if (intent.getExtras().containsKey("type")) {
                Log.i("Unity", "GameService.GameMsgReceiver receive an message with type " + intent.getExtras().getString("type"));

                switch (intent.getExtras().getString("type")) {
                    case "PushNotification":
                        onPushNotificationMsg(context, intent.getExtras());
                        break;
                    case "CancelNotification":
                        onCancelNotificationMsg(context, intent.getExtras());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void onCancelNotificationMsg(Context context, Bundle bundle) {
        // The Intent targets the same AlarmReceiver component with the same request code as in
        // onPushNotificationMsg. PendingIntent matching ignores extras, so this yields the pending
        // alarm for that id and cancels it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, bundle.getInt("id"), new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        _alarmManager.cancel(pendingIntent);
    }

    private static boolean isInsideFolder(File file, String folderPath) {
        try {
            // Canonical paths resolve .. segments and symbolic links. The trailing separator stops
            // a sibling folder whose name merely starts with notifySound from matching. For
            // example, a sound name of ../x.mp3 resolves outside the folder and returns false.
            String folder = new File(folderPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folder);
        } catch (IOException e) {
            // Any resolution error counts as outside the folder.
            return false;
        }
    }

    private void onPushNotificationMsg(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("type", "notification");
        intent.putExtra("title", bundle.getString("title"));
        intent.putExtra("content", bundle.getString("content"));
        intent.putExtra("ticker", bundle.getString("ticker"));
        intent.putExtra("id", bundle.getInt("id"));

        if (bundle.containsKey("sound")) {
            // 声音文件先从apk包内拷贝到外部存储（只会拷贝一次）
            String folderPath = Helper.getExternalStoragePath() + "/szdiyibo/notifySound/";
            String filePath = folderPath + bundle.getString("sound");

            File file = new File(filePath);
            boolean inFolder = isInsideFolder(file, folderPath);
            // A rejected name is logged, and the notification is scheduled without a sound.
            if (!inFolder) {
                Log.e("Unity", "PushNotification invalid sound file, file = " + bundle.getString("sound"));
            } else if (!file.exists()) {
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    File folder = new File(folderPath);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    outputStream = new FileOutputStream(filePath);
                    inputStream =getAssets().open(bundle.getString("sound"));

                    byte[] buffer = new byte[inputStream.available()];
                    new DataInputStream(inputStream).readFully(buffer);

                    outputStream.write(buffer);
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("Unity", "PushNotification copy file error, file = " + bundle.getString("sound"));
                    System.out.print(e);

                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException closeError) {
                        System.out.print(closeError);
                    }
                    // Deletes the partial file so the exists() check does not treat it as already
                    // copied on the next push.
                    file.delete();
                }
            }

            // Added even when the copy failed, as long as the path lies inside the folder.
            if (inFolder) {
                intent.putExtra("sound", "file://" + filePath);
            }
        }

        // Lets the alarm broadcast reach AlarmReceiver even when the app is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // FLAG_UPDATE_CURRENT with the id as request code means pushing the same id again replaces
        // the earlier alarm's extras and schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, bundle.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (bundle.containsKey("interval")) {
            // Seconds are multiplied by 1000L so the product is a long; 3,000,000 seconds is
            // 3,000,000,000 ms, beyond int range. A missing delaySeconds reads as 0 and fires at
            // once. interval is present only when Helper got a positive value.
            _alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + bundle.getInt("delaySeconds") * 1000L,
                    bundle.getInt("interval") * 1000L,
                    pendingIntent);
        } else {
            _alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + bundle.getInt("delaySeconds") * 1000L, pendingIntent);
        }
    }
}
