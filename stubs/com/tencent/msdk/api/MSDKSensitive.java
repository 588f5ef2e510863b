// Stand-in for MSDK's sensitive-info switch: the game says whether device details may be
// collected, and may hand a JSON of them; each registered observer hears every change. Off by default.
package com.tencent.msdk.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MSDKSensitive {
    private static final List<MSDKSensitiveInterface> observers = new CopyOnWriteArrayList<>();
    private static boolean couldCollect = false;
    private static String sensitiveInfo = "";

    public static void RegistSensitiveObserver(MSDKSensitiveInterface observer) {
        observers.add(observer);
    }

    public static boolean getCouldCollectSensitiveInfo() {
        return couldCollect;
    }

    public static String getSensitiveInfo() {
        return sensitiveInfo;
    }

    public static void setCouldCollectSensitiveInfo(boolean could) {
        couldCollect = could;
        for (MSDKSensitiveInterface observer : observers) observer.setCouldCollectSensitiveInfo(could);
    }

    public static void setSensitiveInfo(String info) {
        sensitiveInfo = info;
        for (MSDKSensitiveInterface observer : observers) observer.setSensitiveInfo(info);
    }
}
