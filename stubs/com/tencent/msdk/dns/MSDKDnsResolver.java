// Stand-in for MSDK's HTTP DNS client: the HTTP DNS service can't be had, so names are resolved
// with the system resolver. Addresses are joined with ';', "" when the name doesn't resolve.
package com.tencent.msdk.dns;

import android.content.Context;

import java.net.InetAddress;

public class MSDKDnsResolver {
    private static final MSDKDnsResolver instance = new MSDKDnsResolver();

    public static MSDKDnsResolver getInstance() {
        return instance;
    }

    public void init(Context context, String appId, boolean debug, int timeoutMs) {
    }

    public void WGSetDnsOpenId(String openId) {
    }

    public String getAddrByName(String domain) {
        StringBuilder sb = new StringBuilder();
        try {
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                if (sb.length() > 0) sb.append(';');
                sb.append(address.getHostAddress());
            }
        } catch (Exception e) {
            return "";
        }
        return sb.toString();
    }
}
