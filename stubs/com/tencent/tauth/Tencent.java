// Stand-in for the QQ open SDK's entry class: QQ and its servers aren't here. It keeps the privacy
// switch and the model it is handed, reads mini-program launch parameters from the query of the
// launching intent's URI, and a share is handed over and logged under TAG as
// "shareToQQ|shareToQzone <appId> <params>".
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final String TAG = "Tencent";
    public static boolean permissionGranted;
    public static String model;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params) {
        Log.i(TAG, "shareToQQ " + appId + " " + params);
    }

    public void shareToQzone(Activity activity, Bundle params) {
        Log.i(TAG, "shareToQzone " + appId + " " + params);
    }

    public static Map<String, String> parseMiniParameters(Intent intent) {
        Map<String, String> params = new HashMap<>();
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    public static void setCustomLogger(Object logger) {
    }

    public static void setIsPermissionGranted(boolean granted, String deviceModel) {
        permissionGranted = granted;
        model = deviceModel;
    }
}
