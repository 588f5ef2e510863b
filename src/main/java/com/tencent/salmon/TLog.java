/*
 * Logcat wrappers that drop every message unless logcatEnable is true, which initSDK sets from
 * Config.loggable; tags gain the "Salmon-" prefix, so tag "Salmons" logs as "Salmon-Salmons".
 */
package com.tencent.salmon;

import android.util.Log;

public final class TLog {

    private static final String TAG_PREFIX = "Salmon-";
    static boolean logcatEnable = false;

    private TLog() {
        throw new UnsupportedOperationException("Can not create an object.");
    }


    public static void i(String tag, String msg) {
        if (logcatEnable) {
            Log.i(TAG_PREFIX + tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logcatEnable) {
            Log.d(TAG_PREFIX + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logcatEnable) {
            Log.e(TAG_PREFIX + tag, msg);
        }
    }


}
