package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import java.io.File;

/**
 * The SDK's log: android.util.Log filtered by a level. INFO and above are written by default;
 * debug mode (enableDebugMode, the debug log file or the open-log signal) lowers it to VERBOSE.
 */
public class LogUtil {
    private static final int DEFAULT_LEVEL = Log.INFO;
    private static int level = DEFAULT_LEVEL;

    public static void setLevel(int androidLogLevel) {
        level = androidLogLevel;
    }

    public static boolean checkDebugLogFile(String path) {
        return path != null && new File(path).isFile();
    }

    public static void closeAllLogMode() {
        level = DEFAULT_LEVEL;
    }

    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }
}
