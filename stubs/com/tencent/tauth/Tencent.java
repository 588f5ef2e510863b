// Stand-in for the QQ open SDK's entry class: QQ and its servers aren't here. A share is handed
// over and logged under TAG as "shareToQQ|shareToQzone <appId> <params>".
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Tencent {
    public static final String TAG = "Tencent";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params) {
        Log.i(TAG, "shareToQQ " + appId + " " + params);
    }

    public void shareToQzone(Activity activity, Bundle params) {
        Log.i(TAG, "shareToQzone " + appId + " " + params);
    }
}
