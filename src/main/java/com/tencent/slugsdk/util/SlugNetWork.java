package com.tencent.slugsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class SlugNetWork {

    /**
     * "NO NETWORK" when offline, else the active network's type name: "WIFI", "MOBILE"...
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NO NETWORK";
        }
        return info.getTypeName().toUpperCase(Locale.ROOT);
    }
}
