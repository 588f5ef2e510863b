// Stand-in for the XG/TPNS push SDK's configuration; the vendor channels are not used here.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    /**
     * Every method here ignores its arguments, while the real SDK keeps these settings.
     */
    public static void setAutoInit(boolean autoInit) {
    }

    public static void enableDebug(Context context, boolean debug) {
    }

    public static void setMiPushAppId(Context context, String appId) {
    }

    public static void setMiPushAppKey(Context context, String appKey) {
    }

    public static void setMzPushAppId(Context context, String appId) {
    }

    public static void setMzPushAppKey(Context context, String appKey) {
    }

    public static void setOppoPushAppId(Context context, String appId) {
    }

    public static void setOppoPushAppKey(Context context, String appKey) {
    }

    public static void enableOtherPush(Context context, boolean enable) {
    }
}
