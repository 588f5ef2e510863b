/*
 * Static helpers used across the SDK: string and color checks, orientation from a page parameter,
 * lifecycle broadcasts inside the app process, a reflective bridge to Unity, url-scheme lookup, dp
 * conversion and layout params. The class keeps no state besides its constant broadcast keys.
 */
package com.tencent.slugsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.slugsdk.BuildConfig;
import com.tencent.slugsdk.config.SlugConfig;

import java.lang.reflect.Method;

public class SlugUtil {
    private static final String TAG = "SlugUtil";

    /**
     * Lifecycle broadcasts: action ACTION, extras KEY_ACTIVITY (the sender's toString()),
     * KEY_LIFECYCLE and, for onOrientationChanged, KEY_VALUE ("0" landscape, "1" portrait).
     */
    private static final String ACTION = "broadcast.local.action";
    private static final String KEY_ACTIVITY = "curActivityName";
    private static final String KEY_LIFECYCLE = "lifecycle";
    private static final String KEY_VALUE = "value";

    /**
     * A debug build of the SDK talks to the test hosts.
     */
    public static boolean sdkInDebug() {
        // BuildConfig.DEBUG is fixed by how the SDK library itself was built, not by the host
        // app's build type.
        return BuildConfig.DEBUG;
    }

    public static boolean strIsEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean strNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * "#RRGGBB" or "#AARRGGBB"; throws IllegalArgumentException on anything else.
     */
    public static int HextoColor(String color) {
        // The value is trimmed first, so " #FF0000 " parses; a null color throws
        // NullPointerException.
        return Color.parseColor(color.trim());
    }

    /**
     * Applies ingameorient, or the configured default when it is empty: 2 portrait, 3 follows the
     * sensor, anything else landscape. A non-numeric value throws NumberFormatException.
     */
    public static void changeOrientation(String ingameorient, Activity activity) {
        // For example, "2" gives sensor portrait, " 3 " after trimming gives the free sensor, "1"
        // or "0" gives landscape, and null or "" uses the configured default.
        int orientation = strNotEmpty(ingameorient) ? Integer.parseInt(ingameorient.trim())
                : SlugConfig.getInstance().getDefaultOrientation();
        SlugLog.i(TAG, "changeOrientation:" + orientation);
        if (orientation == 2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == 3) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public static void sendLocalBroadcast(String lifecycle, Activity activity) {
        sendLocalBroadcast(lifecycle, activity, null);
    }

    public static void sendLocalBroadcast(String lifecycle, Activity activity, String value) {
        try {
            Intent intent = new Intent(ACTION);
            // The sender's toString() lets receivers tell which activity instance sent the event.
            intent.putExtra(KEY_ACTIVITY, activity.toString());
            intent.putExtra(KEY_LIFECYCLE, lifecycle);
            // A null value leaves KEY_VALUE out rather than storing null.
            if (value != null) {
                intent.putExtra(KEY_VALUE, value);
            }
            // LocalBroadcastManager delivers only to receivers registered in this app process.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } catch (Exception e) {
            // Any failure, such as a null activity, is logged and swallowed, so a lifecycle
            // callback never throws from here.
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Calls Unity's UnityPlayer.UnitySendMessage by reflection; without Unity it throws.
     */
    public static void unitySendMessage(Activity activity, String gameObject, String method, String msg) throws Exception {
        SlugLog.i(TAG, "unitySendMessage " + gameObject + "." + method + "(" + msg + ")");
        Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
        Method send = unityPlayer.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
        // UnitySendMessage is static, so invoke gets a null receiver.
        send.invoke(null, gameObject, method, msg);
    }

    /**
     * True when some installed app opens urls of this scheme, e.g. "weixin://".
     */
    public static boolean checkUrlScheme(Activity activity, String scheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        // On Android 11 and later, the result also depends on the package visibility the app
        // declares.
        return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static int densityPx(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 7 dp is 10.5 and
        // becomes 11; at density 2.75, 12 dp is exactly 33.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * dpToPx and dp2px both return exactly what densityPx returns.
     */
    public static int dpToPx(Context context, int dp) {
        return densityPx(context, dp);
    }

    public static int dp2px(Context context, int dp) {
        return densityPx(context, dp);
    }

    /**
     * Each call returns a new instance, so callers may add rules to it without affecting others.
     */
    public static RelativeLayout.LayoutParams getRelativeWrapLayoutParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    public static RelativeLayout.LayoutParams getRelativeMatchLayoutParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }
}
