package com.tencent.salmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Build;

/**
 * The system HTTP proxy, which native code reads from host and port ("" and -1 when there is
 * none). Between register and unregister a receiver reloads it whenever the system proxy changes.
 */
final class SystemProxy {

    private static final String TAG = "SystemProxy";

    static volatile String host = "";
    static volatile int port = -1;

    private static final BroadcastReceiver proxyBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFromSystem(context);
        }
    };

    /**
     * The default proxy is read through ConnectivityManager, which offers it from API 23 on.
     */
    static void loadFromSystem(Context ctx) {
        ProxyInfo info = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm == null ? null : cm.getDefaultProxy();
        }
        host = (info == null || info.getHost() == null) ? "" : info.getHost();
        port = info == null ? -1 : info.getPort();
        TLog.d(TAG, "loadFromSystem, host=" + host + ", port=" + port);
    }

    static void register(Context ctx) {
        ctx.getApplicationContext().registerReceiver(proxyBr, new IntentFilter(Proxy.PROXY_CHANGE_ACTION));
    }

    static void unregister(Context ctx) {
        ctx.getApplicationContext().unregisterReceiver(proxyBr);
    }

    private SystemProxy() {

    }
}
