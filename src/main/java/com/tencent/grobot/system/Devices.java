/*
 * Supplies device descriptors (model, brand, system version, a persistent device id and a combined
 * info string) and detects cloud-hosted platforms. Each value is cached in the settings_grobot
 * SharedPreferences of the context from AppContexts.host(), so after the first read it comes from
 * storage. getDeviceInfo joins systemVersion, deviceBrand and model into one string kept in a
 * static field.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.grobot.common.DeviceUtils;

import java.util.UUID;

/**
 * <p>
 * 设备信息
 */

public class Devices {
    public static final String UNKNOWN = "unknown";
    /** 设备信息描述 **/
    private static String deviceInfo = "";
    public static String model() {
        Context context = AppContexts.host();
        // Without a host context the model is an empty string; once stored, Build.MODEL is not
        // read again.
        String model_system = "";
        if (null != context) {
            final SharedPreferences sp = context.getSharedPreferences("settings_grobot", 0);
            model_system = sp.getString("system_model","");
            if(TextUtils.isEmpty(model_system)){
                model_system = Build.MODEL;
                sp.edit().putString("system_model", model_system).apply();
            }
        }

        return model_system;
    }

    public static String deviceId() {
        Context context = AppContexts.host();
        if (null != context) {
            final SharedPreferences sp = context.getSharedPreferences("settings_grobot", 0);
            String devId = sp.getString("device_id", "");
            if (TextUtils.isEmpty(devId)) {
                // The generated id is persisted, so it stays the same across calls and launches;
                // with no context every call returns a fresh, unsaved id.
                devId = UUID.randomUUID().toString();
                sp.edit().putString("device_id", devId).apply();
            }
            return devId;
        }
        return UUID.randomUUID().toString();
    }

    public static String systemVersion() {
        Context context = AppContexts.host();
        if (null == context) {
            return "";
        }
        final SharedPreferences sp = context.getSharedPreferences("settings_grobot", 0);
        String sysVersion = sp.getString("system_version", "");
        String currentVersion = DeviceUtils.getSystemVersion();
        // Unlike the other values, the stored version is compared with the live one on every call
        // and rewritten when it changes, e.g. after a system update.
        if (!TextUtils.equals(sysVersion, currentVersion)) {
            sysVersion = currentVersion;
            sp.edit().putString("system_version", sysVersion).apply();
        }
        return sysVersion;
    }

    public static String deviceBrand() {
        Context context = AppContexts.host();
        if (null == context) {
            return "";
        }
        final SharedPreferences sp = context.getSharedPreferences("settings_grobot", 0);
        String devBrand = sp.getString("device_brand","");
        if(TextUtils.isEmpty(devBrand)){
            devBrand = DeviceUtils.getDeviceBrand();
            sp.edit().putString("device_brand", devBrand).apply();
        }
        return devBrand;
    }

    public static String getDeviceInfo() {
        // The built string always starts with Android and so is never empty, so after the first
        // build later calls reuse it, even if a missing context left its parts empty.
        if (TextUtils.isEmpty(deviceInfo))
            initDeviceInfo();
        return deviceInfo;
    }

    private static void initDeviceInfo() {
        StringBuilder builder = new StringBuilder();
        String systemVersion = Devices.systemVersion();
        String deviceBrand = Devices.deviceBrand();
        String deviceModel = Devices.model();
        // With system version 12, verName 2.1, brand b and model m, the result is
        // Android_12_2.1_(b_m).
        builder.append("Android").append("_").append(systemVersion).append("_")
                .append(DeviceUtils.verName).append("_")
                .append("(").append(deviceBrand).append("_").append(deviceModel).append(")");

        deviceInfo = builder.toString();
    }

    public static boolean isRunningOnCloudSystem(Context context){
        SharedPreferences sp = context.getSharedPreferences("settings_grobot", 0);
        String running_system = sp.getString("running_system", "");
        if(TextUtils.isEmpty(running_system)){
            // The platform property is read once and saved; if it was absent, UNKNOWN is saved and
            // the result stays false on later calls.
            running_system = SysEnv.getString(context, "ro.vendor.platform", Devices.UNKNOWN);
            sp.edit().putString("running_system", running_system).apply();
        }
        return "cloudmatrix".equals(running_system) ||
                "cloudmatrix1".equals(running_system) ||
                "gamematrix".equals(running_system);
    }
}
