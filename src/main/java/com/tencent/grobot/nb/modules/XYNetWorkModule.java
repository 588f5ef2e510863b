/*
 * Lets Hippy JavaScript ask for the current network type, translating the code from
 * NetworkUtils.getNetworkClass() into a text label.
 */
package com.tencent.grobot.nb.modules;

import com.tencent.grobot.common.NetworkUtils;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

@HippyNativeModule(name = "XYNetWorkModule"
)
public class XYNetWorkModule extends HippyNativeModuleBase {

    public XYNetWorkModule(HippyEngineContext context) {
        super(context);
    }

    @HippyMethod(name = "getNetworkType")
    public void getNetworkType(Promise promise) {
        // -101 maps to "wifi", -1 to "none", and 1, 2, 3 to "2G", "3G", "4G"; any other code stays
        // "unknown".
        int type = NetworkUtils.getNetworkClass();
        String networkStatus = "unknown";
        switch (type) {
            case -101:
                networkStatus = "wifi";
                break;
            case -1:
                networkStatus = "none";
                break;
            case 1:
                networkStatus = "2G";
                break;
            case 2:
                networkStatus = "3G";
                break;
            case 3:
                networkStatus = "4G";
                break;
        }

        // The promise resolves with the bare label string, not a map.
        promise.resolve(networkStatus);
    }
}
