/*
 * Static helpers that read the activity and its asset and activity managers from static fields set
 * by init, so init must run first; init also starts GameService. Notification calls are broadcast
 * to GameService rather than scheduled here. Batch 7z extraction starts one Un7z thread per
 * archive and counts the results on the main thread, and getExtract7zState polls that count. The
 * remaining methods report asset, memory, battery and storage figures or launch system screens.
 */
package com.lj.AndroidHelper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.caldatia.sevenz.Un7z;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class Helper {

    static Activity _activity = null;
    private static AssetManager _assetManager = null;
    private static ActivityManager _activityManager = null;
    /**
     * Caches asset sizes by name, including -1 for assets that failed to open.
     */
    private static Hashtable<String, Integer> _fileSizeTable = new Hashtable<String, Integer>();
    /**
     * Batch counters written by extract7z and its main-thread Handler and read by
     * getExtract7zState.
     */
    private static int _extract7zEntryCount = 0;
    private static int _extract7zDoneEntryCount = 0;
    private static boolean _extract7zError = false;

    public static void CancelNotification(int notificationId) {
        Context context = _activity.getApplicationContext();

        // Goes to GameService's GameMsgReceiver, which cancels the pending alarm for this id; a
        // notification already shown is not removed.
        Intent intent = new Intent(context.getApplicationInfo().packageName + GameService.ACTION_KEY_SUFFIX);
        intent.putExtra("id", notificationId);
        intent.putExtra("type", "CancelNotification");
        context.sendBroadcast(intent);
    }

    public static void ClearCurrentNotification() {
        Context context= _activity.getApplicationContext();
        AlarmReceiver.ClearNotifications(context);
    }

    public static void PushNotification(int notificationId,
                                        String title,
                                        String content,
                                        String ticker,
                                        String sound,
                                        int delaySeconds,
                                        int intervalSeconds) {
        Context context = _activity.getApplicationContext();


        Intent intent = new Intent(context.getApplicationInfo().packageName + GameService.ACTION_KEY_SUFFIX);
        intent.putExtra("type", "PushNotification");
        intent.putExtra("id", notificationId);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("ticker", ticker);
        intent.putExtra("sound", sound);
        intent.putExtra("delaySeconds", delaySeconds);
        // interval is added only for a positive value, so 0 or a negative value schedules a
        // one-shot alarm in GameService.
        if (intervalSeconds > 0)
            intent.putExtra("interval", intervalSeconds);
        context.sendBroadcast(intent);
    }

    public static boolean checkStorageTotalSize(String path, long checkSize) {
        boolean enoughSpace = true;

        StatFs statFs = new StatFs(path);

        long availableSize = 0;
        // Before API 18 the byte count is available blocks times block size; both are held as
        // long, so the product cannot overflow int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long availableBlocks = statFs.getAvailableBlocks();
            long blockSize = statFs.getBlockSize();
            availableSize = availableBlocks * blockSize;
        } else {
            availableSize = statFs.getAvailableBytes();
        }

        Log.i("Unity", "checkStorageTotalSize checkSize = " + checkSize + ", availableSize = " + availableSize);

        // Rounds the shortfall up to whole megabytes: being 1 byte short gives (1 + 1048575) /
        // 1048576 = 1 MB. When space suffices the difference is negative, and integer division
        // truncates toward zero, so the result is 0 or less and no dialog is shown.
        final long shortSize = (checkSize - availableSize + 1024 * 1024 - 1) / 1024 / 1024;
        if (shortSize > 0) {
            enoughSpace = false;

            // Posts the dialog to the main looper so the check can run from any thread; the method
            // returns false at once without waiting for the user.
            Handler handler = new Handler(_activity.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    AlertDialog dialog = new AlertDialog.Builder(_activity)
                            .setTitle("存储空间不足")
                            .setMessage("为保证游戏流畅运行，还需要" + shortSize + "MB存储空间")
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog without pressing the button exits the
                                    // whole process.
                                    System.exit(0);
                                }
                            })
                            .setPositiveButton("前去清理垃圾", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                                }
                            })
                            .show();

                    return false;
                }
            });

            handler.sendEmptyMessage(0);
        }

        return enoughSpace;
    }

    public static void extract7z(String[] filePaths, String outPath) {
        // Each finished thread posts its code here on the main thread. Any non-zero code marks the
        // batch as failed, and every message counts one entry as done.
        Handler handler = new Handler(_activity.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != 0) {
                    _extract7zError = true;
                }

                _extract7zDoneEntryCount++;
                Log.i("Unity", "extract7z thread end with " + msg.what);
                return false;
            }
        });

        _extract7zEntryCount = filePaths.length; 
        _extract7zDoneEntryCount = 0;
        _extract7zError = false;

        Un7z.ResetProgress();

        for (int i = 0; i < filePaths.length; i++) {
            // The loop index is passed as fileIndex, and all threads share the one native progress
            // value reset above.
            Un7z.Extract7z(_assetManager, filePaths[i], outPath, i, handler);
        }
    }

    public static byte[] getAssetBytes(String assetName) {
        byte[] bytes = null;

        try {
            // Returns null when the asset cannot be opened or read; the array is sized by
            // available().
            InputStream inputStream = _assetManager.open(assetName);
            bytes = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(bytes);
            inputStream.close();
        } catch (Exception e) {
            System.out.print(e);
        }

        return bytes;
    }

    public static int getAssetSize(String assetName) {
        // A failed open is cached as -1, so later calls for that name return -1 without retrying.
        if (!_fileSizeTable.containsKey(assetName)) {
            InputStream inputStream;

            try {
                inputStream = _assetManager.open(assetName);
                _fileSizeTable.put(assetName, inputStream.available());
                inputStream.close();
            } catch (Exception e) {
                _fileSizeTable.put(assetName, -1);
            }
        }

        return _fileSizeTable.get(assetName);
    }

    public static long getCurrentAvailableMemorySize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        _activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.availMem;
    }

    public static float getCurrentBatteryLevel() {
        Context context = _activity.getApplicationContext();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky broadcast just returns its latest Intent, so
        // nothing needs unregistering.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // A fraction from 0 to 1; for example, level 45 on scale 100 gives 0.45.
        return (float)level/scale;
    }

    public static String getExternalStoragePath() {
        String path;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getPath();
        } else {
            // Falls back to the system root directory when external storage is not mounted.
            path = Environment.getRootDirectory().getPath();
        }

        return path;
    }

    public static double getExtract7zProgress() {
        return Un7z.GetProgress();
    }

    public static int getExtract7zState() {
        int state = 0;

        do {
            // Returns 0 while any entry is unfinished, otherwise 1 for success or -1 if any entry
            // failed. Before any extract7z call both counters are 0, so it reports 1.
            if (_extract7zEntryCount != _extract7zDoneEntryCount) {
                break;
            }

            state = _extract7zError ? -1 : 1;
        } while (false);

        return state;
    }

    public static long getMemorySize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        _activityManager.getMemoryInfo(memoryInfo);

        // Reports at least a third of total memory: with 3 GB total and 0.5 GB available it
        // returns 1 GB.
        return Math.max(memoryInfo.totalMem / 3, memoryInfo.availMem);
    }

    public static void init(Object activity) {
        _activity = (Activity)activity;
        _assetManager = _activity.getAssets();
        _activityManager = (ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE);

        Intent intent = new Intent(_activity, GameService.class);
        // Started through the application context; GameService then registers the receiver that
        // the notification methods broadcast to.
        _activity.getApplicationContext().startService(intent);
    }

    public static void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Hands a file URI to the system package installer in a new task.
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        _activity.startActivity(intent);
    }
}
