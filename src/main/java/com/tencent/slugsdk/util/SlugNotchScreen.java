package com.tencent.slugsdk.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Notch (display cutout) detection from the window insets of an attached activity window; other
 * contexts and releases before API 28 report no notch.
 */
public class SlugNotchScreen {
    private static final String TAG = "SlugNotchScreen";

    public static boolean isNotchScreen(Context context) {
        return getCutout(context) != null;
    }

    /**
     * The deepest safe inset of the cutout, in pixels; 0 without a notch.
     */
    public static int getNotchHeight(Context context) {
        DisplayCutout cutout = getCutout(context);
        if (cutout == null) {
            return 0;
        }
        return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }

    private static DisplayCutout getCutout(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 28 && context instanceof Activity) {
                WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
                return insets == null ? null : insets.getDisplayCutout();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return null;
    }
}
