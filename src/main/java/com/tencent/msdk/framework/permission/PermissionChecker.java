/*
 * Static helpers for Android runtime permissions: checkPermission reports whether a permission is
 * held, treating it as granted when the device or the app's target API predates runtime
 * permissions, and requestPermissions hands the actual request to PermissionActivity through
 * Intent extras.
 */
package com.tencent.msdk.framework.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.tencent.msdk.PermissionActivity;
import com.tencent.msdk.tools.Logger;

public class PermissionChecker {

    /**
     * Zero doubles as "not yet read", so a failed lookup is retried on the next call.
     */
    private static int targetSdkVersion = 0;

    //通过PackageManager获取目标apk的targetSdkVersion，结果会缓存
    public static int getTargetApi(Context context) {

        if (targetSdkVersion != 0) {
            return targetSdkVersion;
        }

        if (null != context) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return targetSdkVersion;
    }


    public static void requestPermissions(Context ct, String permission, int requestCode, String extra) {
        try {
            Intent intent = new Intent(ct, PermissionActivity.class);
            intent.putExtra("permission", permission);
            intent.putExtra("requestCode", requestCode);
            if (!TextUtils.isEmpty(extra))
                intent.putExtra("extra", extra);
            // Launch failures, such as the activity not being declared, are logged and swallowed;
            // the caller gets no signal.
            ct.startActivity(intent);
        } catch (Exception e) {
            Logger.d("start PermissionActivity is Exception please add this activity to AndroidManifest.xml");
            e.printStackTrace();
        }
    }


    public static boolean checkPermission(Context ct, String permission) {

        // API 23 is Android M; below it, or for apps targeting below it, permissions are granted
        // at install, so true is returned. A null context gives false only when a target of 23 or
        // more is already cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTargetApi(ct) >= 23) {

            boolean isT = false;
            if (null != ct) {
                int curPermission = ContextCompat.checkSelfPermission(ct, permission);
                Logger.d("current Permission:" + curPermission);
                isT = (curPermission == PackageManager.PERMISSION_GRANTED);
            }

            return isT;

        } else {
            return true;
        }
    }

}
