/*
 * Starts the native side: init stores the application context weakly, loads the shared library
 * through the configured loader, creates the cache and log directories, then passes the context
 * and configuration to nativeInit. getContext later returns that stored context.
 */
package com.tencent.coral;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.coral.common.CoralSoLoader;
import com.tencent.coral.log.LogConfig;

import java.io.File;
import java.lang.ref.WeakReference;

public class CoralManager {
    private static WeakReference<Context> weakContext;

    public static void loadSo() {
        DefaultSoLoader defaultSoLoader = new DefaultSoLoader();
        defaultSoLoader.loadLibrary();
    }

    public static boolean init(Context context, CoralInitConfig config) {
        // The application context is kept rather than the passed one, so a short-lived context
        // such as an activity is not held.
        weakContext = new WeakReference<>(context.getApplicationContext());
        CoralSoLoader loader = config.getLoader();
        if (loader != null) {
            // A loader reporting failure ends init before any directory is created or native code
            // runs.
            if (!loader.loadLibrary()) {
                return false;
            }
        }
        initLogDir(config.getLogConfig());
        return nativeInit(weakContext.get(), config);
    }

    private static boolean initLogDir(LogConfig config) {
        String logDir = config.logDir;
        String cacheDir = config.cacheDir;
        if (!TextUtils.isEmpty(cacheDir)) {
            File dir = new File(cacheDir);

            if (!dir.exists()) {
                dir.mkdirs();
            }

        }
        // Only the log directory's outcome is reported; an empty path or an existing directory
        // counts as success.
        boolean result = true;
        if (!TextUtils.isEmpty(logDir)) {
            File dir = new File(logDir);
            if (!dir.exists()) {
                result = dir.mkdirs();
            }
        }
        return result;
    }

    public static Context getContext() {
        // Requires init to have run first, since weakContext is null until then.
        return weakContext.get();
    }

    public static native boolean nativeInit(Context context, CoralInitConfig coralInitConfig);


    static class DefaultSoLoader implements CoralSoLoader {
        @Override
        public boolean loadLibrary() {
            // System.loadLibrary throws if the library cannot be loaded, so this method only ever
            // returns true.
            System.loadLibrary("coral");
            return true;
        }
    }
}
