/*
 * Static bridge that Unity script calls to drive an Android WebView and that routes WebView events
 * back to a Unity GameObject. Most control calls post work to the UI thread of the Unity activity,
 * then take one of two paths chosen by useActivityWebview. In one, an Intent with action
 * "com.tencent.pandora.webview" carries a "funkey" command and its arguments in extras and is used
 * to start an activity. In the other, the call goes to the in-process IWebView helper that
 * initialize creates. Static fields (activity, helper, mode flag, GameObject name, cached user
 * info) link the calls, and helper events come back through listener as UnitySendMessage calls.
 */
package com.tencent.pandora.webview.unity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tencent.pandora.webview.IWebView;
import com.tencent.pandora.webview.Logger;
import com.tencent.pandora.webview.Utils;
import com.tencent.pandora.webview.WebViewActivity;
import com.tencent.pandora.webview.WebViewEventListener;
import com.tencent.pandora.webview.WebViewHelper;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class WebViewUnityBridge  {

    /**
     * Starts at -1 to mean "not measured yet"; getScreenWidth fills it lazily through
     * getScreenSize, and it stays -1 while no Unity activity exists.
     */
    static int screenWidth = -1;

    static int screenHeight = -1;

    /**
     * Activity whose UI thread runs the WebView work, copied from UnityPlayer.currentActivity by
     * initialize and showUrl. While it is null, close, goBack, writeMessage, uninitiated, show and
     * hide do nothing at all.
     */
    public static Activity currentActivity;

    /**
     * In-process WebView, created at most once by initialize and only when the activity mode is
     * off; every in-process call checks it for null first, so before initialize those calls are
     * no-ops.
     */
    static IWebView helper;

    /**
     * Chooses the path: true sends Intent commands, false calls helper. The posted runnables read
     * it on the UI thread, so its value when they run, not when the caller queued them, decides
     * the path.
     */
    public static boolean useActivityWebview = false;

    /**
     * Target of every UnitySendMessage from sendMessage, and also sent as "unityGameObject" in
     * each Intent command.
     */
    public static String gameObjectName;

    /**
     * Last value passed to setInfo, kept so that a helper created later by initialize still
     * receives it.
     */
    public static String cachedUserInfo;

    /**
     * Names of methods on the Unity GameObject that listener invokes through sendMessage.
     */
    public static final String ON_PAGE_LOADED = "OnPageLoaded";

    public static final String ON_BACK_PRESSED = "OnBackPress";

    public static final String ON_PAGE_MESSAGE = "OnPageMessage";

    public static final String ON_LOW_MEMORY = "OnLowMemory";

    public static void setGameObjectName(String name) {
        gameObjectName = name;
    }

    public static void setVerbose(boolean verbose) {
        Log.d("Pandora WebView", verbose ? "Set Verbose" : "Set Quiet");
        Logger.verbose = verbose;
    }

    public static int getScreenWidth() {
        if (screenWidth < 0) {
            getScreenSize();
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight < 0) {
            getScreenSize();
        }
        return screenHeight;
    }

    /**
     * Measures the default display of the Unity activity; with no activity it returns without
     * touching the fields, so the getters can still return -1.
     */
    static void getScreenSize() {
        if (UnityPlayer.currentActivity == null)
            return;
        DisplayMetrics dm = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private static boolean getUseActivity(){
        return useActivityWebview;
    }

    public static void setUseActivity(boolean value){
        useActivityWebview = value;
    }

    private static IWebView getHelper() {
        return helper;
    }

    //initialize WebView Helper Class
    public static void initialize(){
        initialize(useActivityWebview);
    }

    /**
     * Records the Unity activity and mode, then builds the in-process helper on the UI thread when
     * the mode is off.
     */
    public static void initialize(boolean useActivity) {
        Logger.d("Pandora WebView", "Initialize");

        WebViewUnityBridge.currentActivity = UnityPlayer.currentActivity;
        WebViewUnityBridge.useActivityWebview = useActivity;

        // With no activity nothing is posted, so no helper exists and later in-process calls stay
        // no-ops.
        if (currentActivity != null)
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In activity mode no helper is created here; commands travel by Intent
                    // instead.
                    if(getUseActivity()) {
                        Logger.d("Pandora WebView", "Use Service");
                    } else {
                        // The null check makes repeated initialize calls harmless: an existing
                        // helper is kept, with its original size, listener and info.
                        if(helper == null) {
                            Logger.d("Pandora WebView", "Use Current Process");
                            helper = new WebViewHelper(currentActivity, true);

                            // Size, listener and cached info are all passed to the helper before
                            // helper.initialize runs, so it has them when it starts.
                            getScreenSize();
                            helper.setScreenDimension(screenWidth, screenHeight);
                            helper.setListener(listener);
                            helper.setInfo(cachedUserInfo);
                            helper.initialize();
                        }
                    }
                }
            });
    }

    /**
     * Show the target URL
     * @param width pixels of width
     * @param height pixels of height
     * @param left pixels of left margin
     * @param top pixels of top margin
     * @param url [String]target url
     * @param cssText [String]CSS Style Text, can be null
     * @param waitFullyLoaded wait until the page is fully loaded then show
     */
    public static void showUrl(final int width, final int height, final int left, final int top,
                               final String url, final String cssText, final boolean waitFullyLoaded) {
        // Refreshing the activity here lets showUrl work even if initialize never ran; in activity
        // mode that is all it needs.
        currentActivity = UnityPlayer.currentActivity;
        if (currentActivity != null) {
            Logger.d("Pandora WebView", "Size: " + width + "," + height);
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getUseActivity()){
                        // Unlike the other commands, showUrl sends its Intent whether or not
                        // WebViewActivity.isShow is set. The CSS text travels under the key
                        // "color".
                        Intent intent=new Intent("com.tencent.pandora.webview");
                        Bundle bundle = new Bundle();
                        bundle.putString("funkey", "showUrl");
                        bundle.putInt("width", width);
                        bundle.putInt("height", height);
                        bundle.putInt("left", left);
                        bundle.putInt("top", top);
                        bundle.putString("url", url);
                        bundle.putString("color", cssText);
                        bundle.putBoolean("waitFullyLoaded", waitFullyLoaded);
                        bundle.putString("unityGameObject", gameObjectName);
                        intent.putExtras(bundle);
                        // SINGLE_TOP and REORDER_TO_FRONT make Android reuse and bring forward an
                        // existing instance of the target activity rather than stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        currentActivity.startActivity(intent);
                    }
                    else if(getHelper() != null){
                        helper.showUrl(width, height, left, top, url, cssText, waitFullyLoaded);
                    }
                }
            });
        }
    }

    /**
     * Close the WebView
     */
    public static void close() {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getUseActivity()){
                        // The command is sent only while WebViewActivity.isShow is true, so no
                        // activity is launched just to close a page that is not shown.
                        if(WebViewActivity.isShow){
                            Intent intent=new Intent("com.tencent.pandora.webview");
                            Bundle bundle = new Bundle();
                            bundle.putString("funkey", "close");
                            bundle.putString("unityGameObject", gameObjectName);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            currentActivity.startActivity(intent);
                        }
                    }
                    else if(getHelper() != null){
                     helper.close();
                    }
                }
            });
        }
    }

    /**
     * Page go back
     */
    public static void goBack() {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getUseActivity()){
                        // As in close, the Intent goes out only while WebViewActivity.isShow is
                        // true.
                        if(WebViewActivity.isShow){
                            Intent intent=new Intent("com.tencent.pandora.webview");
                            Bundle bundle = new Bundle();
                            bundle.putString("funkey", "goBack");
                            bundle.putString("unityGameObject", gameObjectName);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            currentActivity.startActivity(intent);
                        }
                    }
                    else if(getHelper() != null){
                        helper.goBack();
                    }
                }
            });
        }
    }

    /**
     * Event sink handed to the helper by initialize; each callback maps to one Unity method name.
     * onBackPress encodes its flag as "1" or "0", and the other events send an empty string,
     * except page messages, which pass the page text through.
     */
    public static WebViewEventListener listener = new WebViewEventListener() {
        @Override
        public void onWebViewLoaded() {
            sendMessage(ON_PAGE_LOADED, "");
        }

        @Override
        public void onWebViewMessage(String message) {
            Logger.d("Pandora WebView", "On WebView Message " + message);
            sendMessage(ON_PAGE_MESSAGE, message);
        }

        @Override
        public void onLowMemory() {
            sendMessage(ON_LOW_MEMORY, "");
        }

        @Override
        public void onBackPress(boolean isBackPressed) {
            sendMessage(ON_BACK_PRESSED, isBackPressed?"1":"0");
        }
    };

    //check whether the WebView can go back
    public static boolean canGoBack() {
        // Answered only by the in-process helper and on the caller's thread, not posted; with no
        // helper or activity the answer is false.
        if (getHelper() != null
                && WebViewUnityBridge.currentActivity != null)
            return helper.canGoBack();
        else
            return false;
    }

    public static boolean isShow(){
        // Same rule as canGoBack: the answer comes only from the helper, and without a helper or
        // activity it is false.
        if(getHelper() != null && WebViewUnityBridge.currentActivity != null){
            return helper.isShow();
        }
        else{
            return false;
        }
    }

    /**
     *set the user data to web
     */
    public static void setInfo(String userInfo){
        // Runs on the calling thread, unlike the posted commands. The value is cached first, so it
        // survives even when it cannot be delivered now.
        Logger.d("Pandora WebView", "Set User Info");
        cachedUserInfo = userInfo;
        if(getUseActivity()) {
            // In activity mode the info is sent as "info" only while WebViewActivity.isShow is
            // true; otherwise only the cache keeps it.
            if(WebViewActivity.isShow){
                Intent intent=new Intent("com.tencent.pandora.webview");
                Bundle bundle = new Bundle();
                bundle.putString("funkey", "setInfo");
                bundle.putString("info", WebViewUnityBridge.cachedUserInfo);
                bundle.putString("unityGameObject", gameObjectName);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                currentActivity.startActivity(intent);
            }
        }
        else {
            if(getHelper() != null){
                Logger.d("Pandora WebView", "Info Value " + cachedUserInfo);
                helper.setInfo(cachedUserInfo);
            }
        }
    }



    /**
     * Send Message to WebView
     */
    public static void writeMessage(final String msg) {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getUseActivity()){
                        // In activity mode the text goes as "message" only while
                        // WebViewActivity.isShow is true; otherwise it is dropped.
                        if(WebViewActivity.isShow){
                            Intent intent=new Intent("com.tencent.pandora.webview");
                            Bundle bundle = new Bundle();
                            bundle.putString("funkey", "writeMessage");
                            bundle.putString("message", msg);
                            bundle.putString("unityGameObject", gameObjectName);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            currentActivity.startActivity(intent);
                        }
                    }
                    else if(getHelper() != null){
                        getHelper().writeMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Passes the "uninitiated" command on. The helper field is not cleared here, so a later
     * initialize keeps the same helper object.
     */
    public static void uninitiated() {
        if(currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getUseActivity()){
                        if(WebViewActivity.isShow){
                            Intent intent=new Intent("com.tencent.pandora.webview");
                            Bundle bundle = new Bundle();
                            bundle.putString("funkey", "uninitiated");
                            bundle.putString("unityGameObject", gameObjectName);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            currentActivity.startActivity(intent);
                        }
                    }
                    else if(getHelper() != null){
                        getHelper().uninitiated();
                    }
                }
            });
        }
    }

    public static void show() {
        if(currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the in-process path shows or hides; in activity mode show does nothing.
                    if(!getUseActivity()) {
                        if (getHelper()!= null) {
                            getHelper().show();
                        }
                    }
                }
            });
        }
    }

    public static void hide() {
        if(currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // As with show, hide has no Intent form and does nothing in activity mode.
                    if(!getUseActivity()) {
                        if (getHelper() != null) {
                            getHelper().hide();
                        }
                    }
                }
            });
        }
    }

    private static void sendMessage(final String function, final String msg) {
        // Events are dropped silently until setGameObjectName has been given a non-empty name.
        // Delivery is posted to the UI thread when an activity is known.
        if (Utils.isNullOrEmpty(gameObjectName) || Utils.isNullOrEmpty(function)) {
            return;
        } else {
            // Copying the field to a local keeps the null check and the post on the same activity
            // even if currentActivity changes meanwhile.
            final Activity activity = currentActivity;
            if (activity == null) {
                // Without an activity the message is sent straight from the caller's thread.
                UnityPlayer.UnitySendMessage(gameObjectName, function, msg);
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // gameObjectName is read when the runnable runs, so a rename before then
                    // redirects the event to the new name.
                    UnityPlayer.UnitySendMessage(gameObjectName, function, msg);
                }
            });
        }
    }

    /**
     * Reads the boolean meta-data "unityplayer.ForwardNativeEventsToDalvik" from the application
     * entry in the manifest. It yields false when the entry is absent or the package lookup fails.
     * UnityPlayer.currentActivity must be non-null.
     */
    private static boolean canUseEmbeddedWebView() {
        boolean forward = false;
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        if (pm != null) {
            try {
                PackageItemInfo appinfo = pm.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
                if (appinfo.metaData != null) {
                    forward = appinfo.metaData.getBoolean("unityplayer.ForwardNativeEventsToDalvik");
                }
            } catch (PackageManager.NameNotFoundException e) {

            }catch (ClassCastException e1){

            }
        }
        return forward;
    }

    /**
     * Same lookup as canUseEmbeddedWebView, but for the meta-data key "force_jelly_bean"; it
     * defaults to false the same way.
     */
    private static boolean isForceJellyBean() {
        boolean forceJellyBean = false;
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        if (packageManager != null) {
            try {
                PackageItemInfo appinfo = packageManager.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (appinfo.metaData != null) {
                    forceJellyBean = appinfo.metaData.getBoolean("force_jelly_bean");
                }
            } catch (PackageManager.NameNotFoundException e) {

            }catch (ClassCastException e){

            }
        }
        return forceJellyBean;
    }

    //判断权限
    private static boolean hasPermission() {
        // Takes the MIUI route when the manufacturer string matches "Xiaomi", and otherwise
        // checkOp with code 24; it logs the result either way.
        boolean result = Build.MANUFACTURER=="Xiaomi"?isMiuiFloatWindowOpAllowed(currentActivity): WebViewUnityBridge.checkOp(currentActivity, 24);
        Logger.d("Pandora WebView", result ? "Has Permission" : "Don't Have Permission");
        return result;
    }

    private static boolean isMiuiFloatWindowOpAllowed(Context context) {
        // From API 19 it defers to checkOp; below that it tests bit 27 of the application flags.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            return checkOp(context, 24);
        } else {
            return (context.getApplicationInfo().flags & (1 << 27)) == 1;
        }
    }

    /**
     * Looks up AppOpsManager.checkOp(int, int, String) by reflection and invokes it with code 24,
     * the calling uid and the package name. It returns true only for MODE_ALLOWED; any exception,
     * and every API level below 19, gives false.
     */
    private static boolean checkOp(Context context, int op) {
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = manager.getClass();
            Class[] typeArgs = new Class[3];
            typeArgs[0] = int.class;
            typeArgs[1] = int.class;
            typeArgs[2] = String.class;
            try {
                Method method = clazz.getMethod("checkOp",typeArgs);
                if (method != null) {
                    Object[] paramsObjs = new Object[3];
                    paramsObjs[0] = 24;
                    // Outside a binder transaction this is the app's own uid.
                    paramsObjs[1] = Binder.getCallingUid();
                    paramsObjs[2] = context.getPackageName();
                    int ret = (Integer) method.invoke(manager,paramsObjs);
                    if (ret == AppOpsManager.MODE_ALLOWED) {
                        return true;
                    }
                }
            } catch (Exception e) {

            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * Returns true in every case.
     */
    public static boolean canUseWebView() {
        return true;
    }

}
