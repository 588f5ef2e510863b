/*
 * Maps the host's active network to a coarse class number. No context gives unknown, and no
 * connected network gives none. Wi-Fi is detected by transport type, and mobile subtypes are
 * grouped by generation.
 */
package com.tencent.grobot.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tencent.grobot.system.AppContexts;

/**
 * Class of the active network of the host: -101 WiFi, -1 none, 1/2/3 for 2G/3G/4G, 0 unknown.
 */
public class NetworkUtils {
    public static final int NETWORK_CLASS_WIFI = -101;
    public static final int NETWORK_CLASS_NONE = -1;
    public static final int NETWORK_CLASS_UNKNOWN = 0;

    public static int getNetworkClass() {
        Context context = AppContexts.host();
        if (context == null) {
            return NETWORK_CLASS_UNKNOWN;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_CLASS_NONE;
        }
        // Wi-Fi is decided by type before the switch, because the subtype describes only mobile
        // radio technologies.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_CLASS_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            // Subtypes not listed here, and other transports whose subtype is unknown, fall
            // through to NETWORK_CLASS_UNKNOWN.
            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }
}
