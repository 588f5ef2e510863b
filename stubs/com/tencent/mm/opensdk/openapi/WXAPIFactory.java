// Stand-in for the WeChat open SDK's API factory: WeChat isn't here. Each request is taken
// (sendReq answers true) and logged under TAG as "sendReq <appId> <request>".
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    public static final String TAG = "WXAPI";

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                Log.i(TAG, "sendReq " + appId + " " + req);
                return true;
            }
        };
    }
}
