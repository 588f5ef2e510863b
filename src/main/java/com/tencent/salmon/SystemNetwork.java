package com.tencent.salmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network's type, which native code reads: a ConnectivityManager.TYPE_* value, or -1
 * while no network is connected. Between register and unregister a receiver reloads it on each
 * connectivity change.
 */
final class SystemNetwork {

    private static final String TAG = "SystemNetwork";

    static volatile int type = -1;

    private static final BroadcastReceiver networkBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNetworkInfo(context);
        }
    };

    /**
     * Also hands the application context to Salmons, which SystemDNS needs when native code asks
     * for the DNS servers.
     */
    static void loadNetworkInfo(Context ctx) {
        Salmons.attachContext(ctx.getApplicationContext());
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        type = (info != null && info.isConnected()) ? info.getType() : -1;
        TLog.d(TAG, "loadNetworkInfo, type=" + type);
    }

    static void register(Context ctx) {
        ctx.getApplicationContext().registerReceiver(networkBr, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static void unregister(Context ctx) {
        ctx.getApplicationContext().unregisterReceiver(networkBr);
    }

    private SystemNetwork() {

    }
}
