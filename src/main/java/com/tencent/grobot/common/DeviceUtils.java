/*
 * Provides device and build details: the OS version, brand and model from android.os.Build, an SDK
 * version string, a static GUID held for the whole process, and device info taken from Devices.
 */
package com.tencent.grobot.common;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.grobot.system.Devices;

public class DeviceUtils {
    public static final String BuildNo = "${2003201453}";
    public static String verName = "3.1.0";
    public static String guid = "";

    public static void setGUID(String targetGUID) {
        // Null or empty input is ignored, so this method cannot clear a GUID once it is set, and
        // getGUID returns "" until the first set.
        if (!TextUtils.isEmpty(targetGUID)) {
            DeviceUtils.guid = targetGUID;
        }
    }

    public static String getGUID() {
        return guid;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getVersion() {
        // Joins verName and BuildNo with an underscore; BuildNo is appended exactly as written.
        return verName + "_" + BuildNo;
    }
    
    public static String getDeviceInfo() {
        return Devices.getDeviceInfo();
    }

}
