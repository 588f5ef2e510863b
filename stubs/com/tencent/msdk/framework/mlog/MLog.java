// Stand-in for MSDK's log: warnings go to the Android log.
package com.tencent.msdk.framework.mlog;

import android.util.Log;

public class MLog {
    public static void w(Exception e) {
        Log.w("MSDK", e);
    }
}
