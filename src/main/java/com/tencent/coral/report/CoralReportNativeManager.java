/*
 * Native bridge for data reporting. Most calls pass straight through to native methods.
 * setReportStrategy and notifyNetChange take enums and convert them to int codes before calling
 * their private native overloads.
 */
package com.tencent.coral.report;

class CoralReportNativeManager {

    public static native void setCacheRootDir(String rootDir);

    public static native void setClientInfo(String info);

    public static native void updateClientInfo(String info);

    /**
     * Private, so callers must go through the StrategyType overload, which supplies the enum's
     * code.
     */
    private static native void setReportStrategy(int type, int strategy);

    public static void setReportStrategy(StrategyType type, int strategy) {
        setReportStrategy(type.getCode(), strategy);
    }

    public static native void setAppBizType(String appName, int appId);

    public static native boolean reportData(String msg);

    public static native boolean reportMonitorData(String msg);

    public static native void notifyAppLaunch();

    /**
     * Receives NetworkType codes, for example 1 for kWifi and 2 for kOther, via the public
     * overload below.
     */
    private static native void notifyNetChange(int type);

    public static void notifyNetChange(NetworkType type) {
        notifyNetChange(type.getCode());
    }

    public static native void commitAllData();
}
