/*
 * Walks one scripted session through Helper in the order a game would use it and prints each call
 * beside its result, so the output reads as a transcript. The environment is staged first, because
 * Helper reads storage, battery, memory and the launcher activity from Android. Then init is
 * called, the service it requested is created, and the notification, storage, extraction, asset,
 * device and install calls follow. State carries forward through one method: the alarm shadow, the
 * notification manager and the activity are read after each call, and the main looper is idled
 * wherever Helper's work reaches the main thread.
 */
package com.lj.AndroidHelper;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The example: plays the Unity game's part under Robolectric and calls each Helper job once, as a
 * game's script would, printing every call and what came back. Not a test: it asserts nothing, and
 * the default test run leaves it out. Start it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Prints one transcript line; the result goes through string concatenation, so null prints as
     * "null" and numbers in their default form.
     */
    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        // What Android gives the game: mounted storage and its figures, the battery, memory,
        // and the game's activity, which is its launcher.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With 4096-byte blocks, 50000 available blocks are 204,800,000 bytes, about 195 MiB; this
        // decides the two storage checks further down.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 GiB and 512L << 20 is 512 MiB; the L keeps the shifts in long.
        memoryInfo.totalMem = 3L << 30;
        memoryInfo.availMem = 512L << 20;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        ComponentName game = new ComponentName(application, Activity.class);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(game, launcher);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Helper.init(activity);
        Intent serviceIntent = shadowOf(application).getNextStartedService();
        show("Helper.init(activity)", "asked Android to start " + serviceIntent.getComponent().getClassName());
        // startCommand follows create as it would on a device, so the service is both created and
        // started before anything is pushed.
        Robolectric.buildService(GameService.class, serviceIntent).create().startCommand(0, 1);

        long now = System.currentTimeMillis();
        Helper.PushNotification(1, "Energy full", "Come back and play", "Energy is full", "notify.wav", 5, 0);
        idle();
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        show("Helper.PushNotification(1, \"Energy full\", ..., \"notify.wav\", 5, 0)",
                "alarm in " + Math.round((alarm.triggerAtTime - now) / 1000.0) + " s");
        // Firing the PendingIntent by hand stands in for the five seconds passing.
        alarm.operation.send();
        idle();
        Notification notification = shadowOf(notificationManager).getNotification(1);
        show("the alarm fires", "notification 1 posted: title \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "\", ticker \"" + notification.tickerText + "\", sound " + notification.sound);

        Helper.PushNotification(2, "Daily reward", "Your reward is waiting", "Daily reward", "notify.wav", 60, 86400);
        idle();
        show("Helper.PushNotification(2, \"Daily reward\", ..., 60, 86400)",
                "alarm repeating every " + shadowOf(alarmManager).getNextScheduledAlarm().interval / 1000 + " s");
        Helper.CancelNotification(2);
        idle();
        // Counts every scheduled alarm, so any left from id 1 shows up too.
        show("Helper.CancelNotification(2)", "alarms left: " + shadowOf(alarmManager).getScheduledAlarms().size());

        Helper.ClearCurrentNotification();
        show("Helper.ClearCurrentNotification()", "notifications shown: " + shadowOf(notificationManager).size());

        String storagePath = Helper.getExternalStoragePath();
        show("Helper.getExternalStoragePath()", storagePath);
        // 100 MB is 104,857,600 bytes and fits in the 204,800,000 available, so this prints true
        // with no dialog.
        show("Helper.checkStorageTotalSize(path, 100 MB)", Helper.checkStorageTotalSize(storagePath, 100L << 20));
        // 300 MB is 314,572,800 bytes, more than is available, so this prints false and queues the
        // dialog that the idle below lets appear.
        show("Helper.checkStorageTotalSize(path, 300 MB)", Helper.checkStorageTotalSize(storagePath, 300L << 20));
        idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        show("dialog shown", dialog.getTitle() + ": " + dialog.getMessage());

        File outDir = new File(activity.getFilesDir(), "data");
        Helper.extract7z(new String[] {"first.7z", "second.7z"}, outDir.getPath());
        show("Helper.extract7z({\"first.7z\", \"second.7z\"}, outDir)", "started");
        // Bounded poll, up to 200 rounds of 50 ms while the state is still 0, idling each round so
        // that what the extraction posts to the main thread is applied.
        for (int i = 0; i < 200 && Helper.getExtract7zState() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        show("Helper.getExtract7zState()", Helper.getExtract7zState());
        show("Helper.getExtract7zProgress()", Helper.getExtract7zProgress());
        // try-with-resources closes the directory handles that Files.walk keeps open; sorting
        // makes the printed order stable.
        try (Stream<Path> files = Files.walk(outDir.toPath())) {
            // The cast turns the stream's iterator method into an Iterable, so a for-each loop can
            // consume the stream.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                show("extracted " + outDir.toPath().relativize(file), new String(Files.readAllBytes(file), "UTF-8").trim());
            }
        }

        show("Helper.getAssetSize(\"notify.wav\")", Helper.getAssetSize("notify.wav"));
        show("Helper.getAssetBytes(\"notify.wav\")", Helper.getAssetBytes("notify.wav").length + " bytes");
        // A missing asset prints -1 rather than throwing.
        show("Helper.getAssetSize(\"missing.bin\")", Helper.getAssetSize("missing.bin"));
        show("Helper.getCurrentAvailableMemorySize()", Helper.getCurrentAvailableMemorySize());
        show("Helper.getMemorySize()", Helper.getMemorySize());
        show("Helper.getCurrentBatteryLevel()", Helper.getCurrentBatteryLevel());

        // The file need not exist; the intent that installApk starts is read back from the
        // activity.
        Helper.installApk(storagePath + "/update.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        show("Helper.installApk(path)", install.getAction() + " " + install.getData() + " as " + install.getType());
    }
}
