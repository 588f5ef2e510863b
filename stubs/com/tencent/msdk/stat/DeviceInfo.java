// Stand-in for MSDK's device info: the model and the app's version from the package manager.
package com.tencent.msdk.stat;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInfo {
    private final PackageInfo packageInfo;

    public DeviceInfo(Activity activity) {
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public int getVersionCode() {
        return packageInfo.versionCode;
    }

    public String getVersionName() {
        return packageInfo.versionName;
    }
}
