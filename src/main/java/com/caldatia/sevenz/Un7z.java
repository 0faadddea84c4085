/*
 * Runs a native 7z extraction from the app's assets on a background thread and reports the native
 * result code through an Android Handler. One overload retries a failed extraction and posts a
 * Message carrying the code, both paths and the current progress. The other tries once and maps
 * the code to an IUn7zCompleted status. Progress is one native value shared by every extraction,
 * so callers reset it before a batch and poll it while threads run.
 */
package com.caldatia.sevenz;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class Un7z {

    static {
        // Runs once at class initialisation, before any native method below can be called.
        System.loadLibrary("un7z");
    }

    private native static int un7zip(AssetManager am, String strInPath, String strDestPath, int idxFile);
    private native static double getprogress();
    private native static void resetprogress();

    private static final int MAX_ATTEMPTS = 3;

    public static void Extract7z(final AssetManager am,
                                 final String filePath,
                                 final String outPath,
                                 final int fileIndex,
                                 final Handler handler)
    {
        Thread thread = new Thread() {
            @Override
            public void run() {
                int result;
                int attempts = 0;
                do {
                    result = Un7z.un7zip(am, filePath, outPath, fileIndex);
                    Log.i("Unity", "un7zip result = " + result + ", filePath = " + filePath);
                    // 0 means success. attempts grows only on failure, so with MAX_ATTEMPTS of 3
                    // the third failed call makes ++attempts reach 3, and that last code is the
                    // one reported.
                    if (result == 0 || ++attempts == MAX_ATTEMPTS) {
                        if (handler != null) {
                            Message message = new Message();
                            message.what = result;

                            Bundle bundle = new Bundle();
                            bundle.putString("outPath", outPath);
                            bundle.putString("filePath", filePath);
                            // getprogress takes no file argument, so with several extractions
                            // running this value covers all of them, not just this file.
                            bundle.putDouble("progress", Un7z.GetProgress());
                            message.setData(bundle);

                            handler.sendMessage(message);
                        } else {
                            Log.w("Unity", "handler is null");
                        }
                        break;
                    }
                    // Waits two seconds before the next attempt; an interrupt only cuts the wait
                    // short and the loop still retries.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while(result != 0);
            }
        };
        thread.start();
    }

    public static void Extract7z(final AssetManager am,
                                 final String filePath,
                                 final String outPath,
                                 final int fileIndex,
                                 final IUn7zCompleted completed)
    {
        // new Handler(Callback) binds to the calling thread's Looper, so the callback runs on that
        // thread, which must have a Looper.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    completed.Compeleted(Un7zCompletedStatus.Success, outPath);
                } else {
                    completed.Compeleted(Un7zCompletedStatus.Error, outPath);
                }
                return false;
            }
        });

        Thread thread = new Thread() {
            @Override
            public void run() {
                // A single attempt with no retry; the result code becomes the message's what
                // field.
                int result = Un7z.un7zip(am, filePath, outPath, fileIndex);
                handler.sendEmptyMessage(result);
            }
        };
        thread.start();
    }

    public static double GetProgress()
    {
        return Un7z.getprogress();
    }

    public static void ResetProgress()
    {
        Un7z.resetprogress();
    }
}
