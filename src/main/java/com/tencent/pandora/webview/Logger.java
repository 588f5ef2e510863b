/*
 * Debug logging that writes only while the static verbose flag is set.
 */
package com.tencent.pandora.webview;

import android.util.Log;

public class Logger {
    public static boolean verbose;

    public static void d(String tag, String msg)
    {
    	if(verbose)
    		Log.d(tag, msg);
    }
}
