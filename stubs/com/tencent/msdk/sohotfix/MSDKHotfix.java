// Stand-in for MSDK's native library loader: libMSDKSystem is not here, so a failed load is logged.
package com.tencent.msdk.sohotfix;

import android.util.Log;

public class MSDKHotfix {
    private static final MSDKHotfix instance = new MSDKHotfix();

    public static MSDKHotfix getInstance() {
        return instance;
    }

    public void loadSo() {
        try {
            System.loadLibrary("MSDKSystem");
        } catch (UnsatisfiedLinkError e) {
            Log.w("MSDK", "libMSDKSystem not loaded: " + e.getMessage());
        }
    }
}
