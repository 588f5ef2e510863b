// Stand-in for the X5 (TBS) QbSdk: there is no TBS core to load, so initX5Environment only
// records that it ran and the core version is 0 (none).
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    private static boolean coreInited;

    public interface PreInitCallback {
    }

    public static boolean isTbsCoreInited() {
        return coreInited;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        coreInited = true;
    }

    public static void forceSysWebView() {
    }

    public static int getTbsVersion(Context context) {
        return 0;
    }
}
