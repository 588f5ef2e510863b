/*
 * Routes log calls through one tag prefix and an optional sink. Each level method builds the tag
 * as GlobalUtil's log tag, then "NBCore_", then the caller's tag, and sends it to GlobalUtil's log
 * interface when one is set, otherwise to android.util.Log. The Throwable overloads append the
 * throwable's string form to the message instead of passing a stack trace.
 */
package com.tencent.up.nb.core.utils;

import android.util.Log;

public final class TLog {
    public static final String TAG = "NBCore_";

    public static void v(String tag, String msg) {
        // With caller tag "MD5Util" the final tag is the configured log tag followed by
        // "NBCore_MD5Util"; the interface is fetched again on every call, so one set later takes
        // effect at once.
        tag = GlobalUtil.getInstance().getLogTag() + TAG + tag;
        if (GlobalUtil.getInstance().getLogInterface() != null) {
            GlobalUtil.getInstance().getLogInterface().v(tag, msg);
        } else {
            Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        tag = GlobalUtil.getInstance().getLogTag() + TAG + tag;
        if (GlobalUtil.getInstance().getLogInterface() != null) {
            GlobalUtil.getInstance().getLogInterface().i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        tag = GlobalUtil.getInstance().getLogTag() + TAG + tag;
        if (GlobalUtil.getInstance().getLogInterface() != null) {
            GlobalUtil.getInstance().getLogInterface().d(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        tag = GlobalUtil.getInstance().getLogTag() + TAG + tag;
        if (GlobalUtil.getInstance().getLogInterface() != null) {
            GlobalUtil.getInstance().getLogInterface().w(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        w(tag, msg + tr);
    }

    public static void e(String tag, String msg) {
        tag = GlobalUtil.getInstance().getLogTag() + TAG + tag;
        if (GlobalUtil.getInstance().getLogInterface() != null) {
            GlobalUtil.getInstance().getLogInterface().e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        e(tag, msg + tr);
    }
}
