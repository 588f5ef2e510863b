// Stand-in for the Hippy SDK's ContextHolder: the application context the engine was made with.
package com.tencent.mtt.hippy.utils;

import android.content.Context;

public class ContextHolder {
    private static Context appContext;

    public static void initAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }
}
