/*
 * Installs itself once as the process-wide default handler for uncaught exceptions, keeping
 * whatever handler was set before so crashes still reach it. initialize must run once the Unity
 * activity exists, because the dump folder is built from that activity's files directory.
 */
package com.tencent.tmgp.WePop;

import android.app.Activity;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * On a crash caused by OutOfMemoryError, writes a heap dump to the app's files folder
 * (oom/&lt;time&gt;.hprof), then hands the crash on to the handler that was there before.
 */
public class OutOfMemoryDumper implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "OutOfMemoryDumper";
    private static boolean installed = false;

    private final Thread.UncaughtExceptionHandler previous;
    private final File dumpDir;

    private OutOfMemoryDumper(Thread.UncaughtExceptionHandler previous, File dumpDir) {
        this.previous = previous;
        this.dumpDir = dumpDir;
    }

    public static synchronized void initialize() {
        Activity activity = UnityPlayer.currentActivity;
        // Returns without installing when already installed or when no activity is set yet, so a
        // later call can still install it.
        if (installed || activity == null) {
            return;
        }
        installed = true;
        Thread.setDefaultUncaughtExceptionHandler(new OutOfMemoryDumper(
                Thread.getDefaultUncaughtExceptionHandler(), new File(activity.getFilesDir(), "oom")));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Walks the cause chain, so an OutOfMemoryError wrapped inside another exception still
        // leads to a dump.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof OutOfMemoryError) {
                try {
                    dumpDir.mkdirs();
                    Debug.dumpHprofData(new File(dumpDir, System.currentTimeMillis() + ".hprof").getAbsolutePath());
                } catch (Throwable dumpError) {
                    Log.e(TAG, "heap dump failed: " + dumpError);
                }
                // Stops after the first match, so a chain with several OutOfMemoryErrors writes
                // only one dump.
                break;
            }
        }
        // The earlier handler, when there was one, still receives the original crash whether the
        // dump was written or failed.
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
