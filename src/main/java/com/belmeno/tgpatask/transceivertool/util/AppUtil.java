/*
 * Keeps the application context given to init and reads the game's package name and version from
 * the package manager. Until init has run, or when the lookup fails, the getters answer "" or 0.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The game's package name and version, read once the SDK has its context.
 */
public class AppUtil {
    private static Context appContext;

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field never
        // holds on to a short-lived Activity.
        appContext = context.getApplicationContext();
    }

    public static String getGamePackageName() {
        return appContext == null ? "" : appContext.getPackageName();
    }

    public static String getAPPVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    public static int getAPPVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
