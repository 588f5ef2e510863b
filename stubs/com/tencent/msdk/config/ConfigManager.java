// Stand-in for MSDK's configuration: no MSDK config file ships here, so the stat log stays off.
package com.tencent.msdk.config;

import android.content.Context;

public class ConfigManager {
    public static boolean needStatLog(Context context) {
        return false;
    }
}
