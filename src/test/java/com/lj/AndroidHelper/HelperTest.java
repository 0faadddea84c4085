/*
 * Exercises Helper's static calls against Robolectric's shadows of the Android services they
 * touch: notification scheduling through AlarmManager and GameService, the storage check and its
 * dialog, asset reading, device figures and APK install. Every test starts from Helper.init on a
 * fresh activity, which asks Android to start GameService. Tests that need the service build it
 * from that recorded intent. Work that Helper posts to the main thread is seen only after the main
 * looper is idled, so most checks idle it before reading the shadows.
 */
package com.lj.AndroidHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    private Application application;
    private Activity activity;

    @Before
    public void initLikeTheGame() {
        application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Helper.init(activity);
    }

    /** What Android does for the game: the service that init asked for, mounted storage, a launcher activity. */
    private void startServiceAsAndroidDoes() throws Exception {
        // Mounted storage lets the notification sound be copied out, and the launcher filter gives
        // the notification's content intent the game activity to point at.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName game = new ComponentName(application, Activity.class);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // Creating the service from the intent that init recorded mirrors Android starting it, so
        // its receiver is registered before anything is pushed.
        Intent intent = shadowOf(application).getNextStartedService();
        Robolectric.buildService(GameService.class, intent).create();
    }

    private ScheduledAlarm pushAndGetAlarm(String sound, int delaySeconds, int intervalSeconds) throws Exception {
        startServiceAsAndroidDoes();
        // Id 7 is the key the tests later look up in NotificationManager and pass to
        // CancelNotification.
        Helper.PushNotification(7, "Title", "Content", "Ticker", sound, delaySeconds, intervalSeconds);
        // Idling delivers whatever the push posted to the main thread before the scheduled alarm
        // is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(alarmManager()).getNextScheduledAlarm();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void initStartsTheServiceThatListensForTheGame() {
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(GameService.class.getName(), intent.getComponent().getClassName());

        GameService service = Robolectric.buildService(GameService.class, intent).create().get();
        boolean listening = false;
        // Scans every registered receiver for one of GameService's own receiver type bound to that
        // action; the |= keeps the result true once any receiver matches.
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            listening |= wrapper.broadcastReceiver instanceof GameService.GameMsgReceiver
                    && wrapper.intentFilter.hasAction("com.lj.AndroidHelper.GameService");
        }
        assertTrue(listening);
        // START_REDELIVER_INTENT makes Android restart the service with its last intent if the
        // process is killed.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 1));
    }

    @Test
    public void bootCompletedStartsTheService() {
        // Drops the start that init already recorded, so the intent read afterwards can only come
        // from the boot broadcast.
        shadowOf(application).clearStartedServices();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(GameService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pushedNotificationIsPostedWithItsSoundWhenItsAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        ScheduledAlarm alarm = pushAndGetAlarm("notify.wav", 60, 0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A delay of 60 s becomes 60000 ms added to the wall-clock time taken before the push, so
        // the trigger must be at least that late.
        assertTrue(alarm.triggerAtTime >= before + 60000);
        assertEquals(0, alarm.interval);

        // Sending the alarm's PendingIntent by hand stands in for the alarm time arriving; idling
        // then lets the notification be posted.
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();

        Notification notification = shadowOf(notificationManager()).getNotification(7);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ticker", notification.tickerText.toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The sound is expected to be copied from the assets into a fixed folder on external
        // storage and referenced by a file URI; the byte comparison checks the copy against the
        // source asset.
        File sound = new File(Environment.getExternalStorageDirectory(), "szdiyibo/notifySound/notify.wav");
        assertEquals(Uri.parse("file://" + sound.getPath()), notification.sound);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/notify.wav")), Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void soundNameLeadingOutOfTheSoundFolderIsRefused() throws Exception {
        // Joined to the sound folder, "../x" would point outside it; the push is still scheduled,
        // but its intent must carry no sound extra and a message must be logged under the tag
        // Unity.
        ScheduledAlarm alarm = pushAndGetAlarm("../x", 0, 0);

        assertFalse(shadowOf(alarm.operation).getSavedIntent().hasExtra("sound"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            logged |= item.msg.contains("invalid sound file, file = ../x");
        }
        assertTrue(logged);
    }

    @Test
    public void intervalMakesTheAlarmRepeat() throws Exception {
        // Thirty days is 2,592,000 s.
        int thirtyDays = 30 * 24 * 3600;
        long before = System.currentTimeMillis();
        ScheduledAlarm alarm = pushAndGetAlarm("notify.wav", thirtyDays, thirtyDays);
        // The 1000L keeps the arithmetic in long: 2,592,000,000 ms is above Integer.MAX_VALUE
        // (2,147,483,647) and would overflow as an int.
        assertTrue(alarm.triggerAtTime >= before + thirtyDays * 1000L);
        assertEquals(thirtyDays * 1000L, alarm.interval);
    }

    @Test
    public void cancelledNotificationLosesItsAlarm() throws Exception {
        assertNotNull(pushAndGetAlarm("notify.wav", 60, 0));
        Helper.CancelNotification(7);
        shadowOf(getMainLooper()).idle();

        // No alarm left means the cancel removed the PendingIntent that was scheduled for id 7.
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
    }

    @Test
    public void clearRemovesShownNotifications() {
        // Posted straight through NotificationManager, so clearing must remove any shown
        // notification, not only those Helper pushed.
        notificationManager().notify(3, new Notification());
        Helper.ClearCurrentNotification();
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void storageCheckPassesWhenTheSpaceIsThere() {
        // Robolectric's StatFs shadow counts 4096-byte blocks, so 500 available blocks are exactly
        // 2,048,000 bytes, equal to the request below; an exact fit must pass and show no dialog.
        ShadowStatFs.registerStats("/data", 1000, 500, 500);
        assertTrue(Helper.checkStorageTotalSize("/data", 500 * 4096));
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tooLittleStorageGivesFalseAndADialogThatOpensTheSettings() {
        ShadowStatFs.registerStats("/data", 1000, 0, 0);
        // With no free blocks all 512 KiB is missing; the message is expected to name 1MB, so half
        // a megabyte is not shown as 0.
        assertFalse(Helper.checkStorageTotalSize("/data", 512 * 1024));
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("存储空间不足", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("还需要1MB"));
        // Clicking the positive button must start the internal-storage settings screen from the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void assetBytesAndSize() throws Exception {
        byte[] expected = Files.readAllBytes(Paths.get("src/test/assets/notify.wav"));
        assertArrayEquals(expected, Helper.getAssetBytes("notify.wav"));
        assertEquals(expected.length, Helper.getAssetSize("notify.wav"));
    }

    @Test
    public void missingAssetGivesNullAndMinusOne() {
        // A missing asset is reported by value, as null bytes and a size of -1, rather than by an
        // exception.
        assertNull(Helper.getAssetBytes("missing.bin"));
        assertEquals(-1, Helper.getAssetSize("missing.bin"));
    }

    @Test
    public void deviceInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 100;
        memoryInfo.totalMem = 900;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        assertEquals(100, Helper.getCurrentAvailableMemorySize());
        assertEquals(300, Helper.getMemorySize());

        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 200));
        // Level 50 on a scale of 200 gives 50 / 200 = 0.25, a fraction of the scale rather than a
        // percentage.
        assertEquals(0.25f, Helper.getCurrentBatteryLevel(), 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), Helper.getExternalStoragePath());
        // When storage is not mounted, the path falls back to the system root directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(Environment.getRootDirectory().getPath(), Helper.getExternalStoragePath());
    }

    @Test
    public void installApkViewsTheFileInANewTask() {
        Helper.installApk("/sdcard/game.apk");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The path is expected to become a plain file URI, opened with the package-archive MIME
        // type in a new task.
        assertEquals(Uri.parse("file:///sdcard/game.apk"), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
