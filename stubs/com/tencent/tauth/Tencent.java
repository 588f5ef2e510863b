// Stand-in for the QQ open SDK's entry class: QQ and its servers aren't here. It keeps the privacy
// switch and the model it is handed, and reads mini-program launch parameters from the query of
// the launching intent's URI.
package com.tencent.tauth;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static boolean permissionGranted;
    public static String model;
    public static Object customLogger;

    public static Map<String, String> parseMiniParameters(Intent intent) {
        Map<String, String> params = new HashMap<>();
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    public static void setCustomLogger(Object logger) {
        customLogger = logger;
    }

    public static void setIsPermissionGranted(boolean granted, String deviceModel) {
        permissionGranted = granted;
        model = deviceModel;
    }
}
