/*
 * Reads display metrics for layout: screen and window sizes, dp/px conversions, status and
 * navigation bar heights, and notch presence and height. Bar and notch sizes come from framework
 * dimen resources looked up by name. Notch checks call manufacturer-specific methods by
 * reflection. A missing resource, class or method gives 0 or false instead of an exception.
 */
package com.tencent.grobot.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.SysEnv;

import java.lang.reflect.Method;

/**
 * Screen, navigation bar and notch sizes. The methods without a context ask the host.
 */
public class ViewUtils {

    /**
     * Real size of the display, system bars included.
     */
    public static Point getScreenSize(Context context) {
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
        // plus 0.5 gives 28px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        // Same rounding in reverse: 84px at density 2.75 is about 30.55, plus 0.5 truncates to
        // 31dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        return dimen(context, "status_bar_height");
    }

    public static boolean checkHasNavigationBar() {
        Context context = AppContexts.host();
        if (context == null) {
            return false;
        }
        Resources res = context.getResources();
        // The framework's config_showNavigationBar flag tells whether an on-screen bar is used;
        // identifier 0 means the resource does not exist, which is read as no bar.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * Navigation bar height in dp, 0 without one.
     */
    public static int getNavHeight() {
        Context context = AppContexts.host();
        if (context == null || !checkHasNavigationBar()) {
            return 0;
        }
        // The dimen resource is in pixels, and px2dip turns it into dp.
        return px2dip(context, dimen(context, "navigation_bar_height"));
    }

    public static boolean isFullScreen() {
        Context context = AppContexts.hostActivity();
        return context instanceof Activity && (((Activity) context).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean isNavigationBarShowing() {
        Context context = AppContexts.hostActivity();
        if (!(context instanceof Activity) || !checkHasNavigationBar()) {
            return false;
        }
        View decor = ((Activity) context).getWindow().getDecorView();
        // The bar counts as showing unless the decor view's visibility flags ask to hide it.
        return (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    public static int getScreenWithPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Size of the activity's window in dp; 0 without an activity.
     */
    public static double getContainerWidthDP(Context context) {
        return containerDP(context, true);
    }

    public static double getContainerHeightDP(Context context) {
        return containerDP(context, false);
    }

    private static double containerDP(Context context, boolean width) {
        if (!(context instanceof Activity)) {
            return 0;
        }
        View decor = ((Activity) context).getWindow().getDecorView();
        int size = width ? decor.getWidth() : decor.getHeight();
        // Before the first layout the decor view measures 0, so the display metrics are used
        // instead; e.g. 1080px at density 3 gives 360dp.
        if (size <= 0) {
            size = width ? getScreenWithPixels(context) : getScreenHeightPixels(context);
        }
        return size / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Notch by vendor, for systems before Android P that have no cutout API.
     */
    public static boolean isNotchScreen() {
        Context context = AppContexts.host();
        if (context == null) {
            return false;
        }
        String brand = Build.MANUFACTURER.toLowerCase();
        if (brand.contains("huawei")) {
            // invoke returns null on any failure, so only a Boolean TRUE result counts as a notch.
            return invoke("com.huawei.android.util.HwNotchSizeUtil", "hasNotchInScreen") == Boolean.TRUE;
        } else if (brand.contains("vivo")) {
            return invoke("android.util.FtFeature", "isFeatureSupport", 0x20) == Boolean.TRUE;
        } else if (brand.contains("oppo")) {
            return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } else if (brand.contains("xiaomi")) {
            return SysEnv.getInt(context, "ro.miui.notch", 0) == 1;
        }
        return false;
    }

    public static boolean isVivoSomePhones() {
        return Build.MANUFACTURER.toLowerCase().contains("vivo") && isNotchScreen();
    }

    /**
     * Notch height by vendor: px, except on vivo where it is in dp.
     */
    public static int getNotchSize() {
        Context context = AppContexts.host();
        if (context == null || !isNotchScreen()) {
            return 0;
        }
        String brand = Build.MANUFACTURER.toLowerCase();
        if (brand.contains("huawei")) {
            Object size = invoke("com.huawei.android.util.HwNotchSizeUtil", "getNotchSize");
            // Index 1 of the returned int array is used; a non-array or failed call gives 0.
            return size instanceof int[] ? ((int[]) size)[1] : 0;
        } else if (brand.contains("vivo")) {
            return 27;
        } else if (brand.contains("oppo")) {
            return 80;
        }
        // Any other manufacturer reads a notch_height framework dimen, which is 0 where the
        // resource is absent.
        return dimen(context, "notch_height");
    }

    private static int dimen(Context context, String name) {
        Resources res = context.getResources();
        // A lookup by name reaches framework dimensions that have no public constant;
        // getIdentifier returns 0 for an unknown name.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static Object invoke(String className, String method, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            // Every argument is typed as int, so only methods with int parameters are found; one
            // int argument looks up method(int).
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
            }
            Method m = clazz.getMethod(method, types);
            // A null receiver calls a static method; a missing class or method, or a failed call,
            // gives null.
            return m.invoke(null, args);
        } catch (Exception e) {
            return null;
        }
    }
}
