package com.tencent.slugsdk.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import com.tencent.mtt.hippy.common.HippyMap;

public class SlugDevice {

    /**
     * What a page reads of the device: brand, model, Android release and the screen in pixels.
     */
    public static HippyMap getDeviceInfo(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        HippyMap map = new HippyMap();
        map.pushString("brand", Build.BRAND);
        map.pushString("model", Build.MODEL);
        map.pushString("systemVersion", Build.VERSION.RELEASE);
        map.pushInt("screenWidth", dm.widthPixels);
        map.pushInt("screenHeight", dm.heightPixels);
        return map;
    }
}
