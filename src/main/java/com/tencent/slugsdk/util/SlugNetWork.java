/*
 * Maps the active network that ConnectivityManager reports to one of four labels.
 */
package com.tencent.slugsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SlugNetWork {

    /**
     * "NO NETWORK" when offline, else "WIFI", "MOBILE" or "OTHER" (ethernet, VPN...).
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null info means there is no default network; a network that exists but is not
        // connected also counts as offline.
        if (info == null || !info.isConnected()) {
            return "NO NETWORK";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "OTHER";
    }
}
