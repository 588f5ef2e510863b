package com.tencent.salmon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The DNS servers of the active network, handed to native code through Salmons.getDNS. The list
 * is empty without a context or a network, and before API 23, which lacks getActiveNetwork.
 */
final class SystemDNS {

    static final class Info {
        /**
         * The server's address as text, e.g. "8.8.8.8".
         */
        public final String ip;

        Info(String ip) {
            this.ip = ip;
        }
    }

    Info[] get(Context ctx) {
        List<Info> servers = new ArrayList<>();
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            LinkProperties lp = network == null ? null : cm.getLinkProperties(network);
            if (lp != null) {
                for (InetAddress server : lp.getDnsServers()) {
                    servers.add(new Info(server.getHostAddress()));
                }
            }
        }
        return servers.toArray(new Info[0]);
    }
}
