/*
 * Logs errors under the GSDK tag: exceptions with their stack trace, and plain messages through
 * Logger.
 */
package com.tencent.gsdk.utils;

import android.util.Log;

public class LogHelper {
    public static final LogHelper Impl = new LogHelper();

    public void logException(Exception e, String msg) {
        Log.e("GSDK", msg, e);
    }

    public void logError(String msg) {
        Logger.e(msg);
    }
}
