// Stand-in for MSDK's logger: lines go to the Android log.
package com.tencent.msdk.tools;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d("MSDK", msg);
    }
}
