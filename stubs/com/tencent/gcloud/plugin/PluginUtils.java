// Stand-in for GCloud's plug-in library loader. The plug-ins' native libraries can't be had here,
// so nothing is loaded; the call is logged.
package com.tencent.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    public static void loadLibrary(String name) {
        Log.i("PluginUtils", "native plug-in not loaded on this host: " + name);
    }
}
