/*
 * Gives Hippy JavaScript, under the module name XYDeviceModule, promise queries for display
 * density, screen and notch geometry, navigation bar state and system type, plus one setter that
 * colors the area behind the soft keyboard. Values come from the static helpers AppContexts,
 * Devices, Screens and ViewUtils. getScreenInfo and setSoftKeyboardAreaBackground pick their
 * context the same way from the shared "current_session": AppContexts.get(2) when the session is a
 * new activity, otherwise the host activity, which is also used when there is no session.
 */
package com.tencent.grobot.nb.modules;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tencent.grobot.CoreActivity;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Devices;
import com.tencent.grobot.system.Screens;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.NBBaseContainer;

@HippyNativeModule(name = XYDeviceModule.CLASSNAME)
public class XYDeviceModule extends HippyNativeModuleBase {
    /**
     * This is the name JavaScript uses to reach the module.
     */
    static final String CLASSNAME = "XYDeviceModule";

    private HippyEngineContext hippyContext;

    public XYDeviceModule(HippyEngineContext context) {
        super(context);
        hippyContext = context;
    }

    @HippyMethod(name = "getAndroidDensity")
    public void getAndroidDensity(Promise promise) {
        if (promise != null) {
            Resources ressources = AppContexts.host().getResources();
            DisplayMetrics dm = ressources.getDisplayMetrics();
            HippyMap obj = new HippyMap();
            // Density is the host resources' DisplayMetrics scale factor, such as 2.0 or 3.0.
            obj.pushDouble("density", dm.density);
            promise.resolve(obj);
        }
    }

    @HippyMethod(name = "getScreenInfo")
    public void getScreenInfo(Promise promise) {
        if (promise != null) {
            Resources ressources = AppContexts.host().getResources();
            DisplayMetrics dm = ressources.getDisplayMetrics();
            HippyMap obj = new HippyMap();
            // The brand is trimmed and uppercased, so " abc " becomes "ABC".
            obj.pushString("brand", Devices.deviceBrand().trim().toUpperCase());
            obj.pushString("model", Devices.model());
            obj.pushBoolean("isNotchScreen", Screens.isNotch());
            obj.pushBoolean("isFullScreen", ViewUtils.isFullScreen());
            obj.pushInt("notchSize", Screens.notchSize());
            HippyArray notchSizeCompatArray = new HippyArray();
            // Screens.notchSizeCompat() must return at least four values; the first four are
            // copied in order.
            int[] notchSizeCompat = Screens.notchSizeCompat();
            notchSizeCompatArray.pushInt(notchSizeCompat[0]);
            notchSizeCompatArray.pushInt(notchSizeCompat[1]);
            notchSizeCompatArray.pushInt(notchSizeCompat[2]);
            notchSizeCompatArray.pushInt(notchSizeCompat[3]);
            obj.pushArray("notchSizeCompat", notchSizeCompatArray);
            // API 17 and above take width and height from ViewUtils.getScreenSize; older versions
            // use the pixel-width and pixel-height helpers.
            if (Build.VERSION.SDK_INT >= 17) {
                obj.pushInt("totalWidth", ViewUtils.getScreenSize(AppContexts.host()).x);
                obj.pushInt("totalHeight", ViewUtils.getScreenSize(AppContexts.host()).y);
            } else {
                obj.pushInt("totalWidth", ViewUtils.getScreenWithPixels(AppContexts.host()));
                obj.pushInt("totalHeight", ViewUtils.getScreenHeightPixels(AppContexts.host()));
            }
            Context ctx = null;
            Session session = Sessions.get("current_session");
            if (session != null && session.isNewActivity() == true) {
                ctx = AppContexts.get(2);
            } else {
                ctx = AppContexts.hostActivity();
            }
            // Container size is in dp and measured on the context chosen above.
            obj.pushDouble("containerWidth", ViewUtils.getContainerWidthDP(ctx));
            obj.pushDouble("containerHeight", ViewUtils.getContainerHeightDP(ctx));
            obj.pushDouble("density", dm.density);
            obj.pushBoolean("hasNav", ViewUtils.checkHasNavigationBar());
            obj.pushBoolean("navShowing", ViewUtils.isNavigationBarShowing());
            obj.pushInt("navHeight", ViewUtils.getNavHeight());
            promise.resolve(obj);
        }
    }

    @HippyMethod(name = "getSystemType")
    public void getSystemType(Promise promise) {
        HippyMap obj = new HippyMap();
        Context context = AppContexts.host();
        if (context != null) {
            // Resolves type 2 on a cloud system, 1 otherwise, and 0 when there is no host context.
            obj.pushInt("type", Devices.isRunningOnCloudSystem(context) ? 2 : 1);
        } else {
            obj.pushInt("type", 0);
        }
        promise.resolve(obj);
    }

    @HippyMethod(name = "setKeyboardAreaBackground")
    public void setSoftKeyboardAreaBackground(String colorString) {
        int colorValue;
        try {
            // Color.parseColor takes forms like #RRGGBB or #AARRGGBB or a known color name; an
            // unparsable string returns quietly and changes nothing.
            colorValue = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            return;
        }

        Context ctx = null;
        Session session = Sessions.get("current_session");
        if (session != null && session.isNewActivity() == true) {
            ctx = AppContexts.get(2);

            // In the new-activity case the whole decor view of the CoreActivity is painted.
            if(ctx instanceof CoreActivity) {
                CoreActivity splash = (CoreActivity) ctx;
                Window window = splash.getWindow();
                window.getDecorView().setBackgroundColor(colorValue);
            }
        } else {
            ctx = AppContexts.hostActivity();

            if(ctx instanceof Activity) {
                Activity aty = (Activity) ctx;
                Window window = aty.getWindow();
                ViewGroup decorView = (ViewGroup) window.getDecorView();
                if (decorView != null) {
                    // In the host case only the view tagged TAG_XY_FG is painted, and only when it
                    // is an NBBaseContainer; the host window's decor view keeps its color.
                    View fgView = decorView.findViewWithTag("TAG_XY_FG");
                    if (fgView instanceof NBBaseContainer) {
                        fgView.setBackgroundColor(colorValue);
                    }
                }
            }
        }
    }
}
