// Stand-in for MSDK's HTTP DNS cache: the stand-in resolver keeps no cache, so a connectivity
// change has nothing to clear.
package com.tencent.msdk.dns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HttpDnsCache {
    public static class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
