/*
 * Hosts a full-screen Hippy JavaScript page. onCreate sets up the window, reads the launch extras,
 * fixes the orientation and builds the engine parameters, including the vendor bundle choice, then
 * starts the engine asynchronously. The onInitialized callback picks the index bundle, builds
 * jsParams from the "map" extra, loads the module as a root view and sets it as the content. The
 * fields mHippyEngine, mHippyView and orientationListener are shared by onCreate, that callback
 * and onDestroy, and mHippyView is assigned only after the engine reports success. The other
 * lifecycle overrides report themselves through SlugUtil.sendLocalBroadcast.
 */
package com.tencent.slugsdk.hippy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.hippy.adapter.SlugImageLoader;
import com.tencent.slugsdk.hippy.util.SlugHippyUtil;
import com.tencent.slugsdk.util.SlugFile;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNotchScreen;
import com.tencent.slugsdk.util.SlugUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SlugHippyActivity extends Activity {
    /**
     * The instance's toString is appended, so log lines from separate instances of this activity
     * can be told apart.
     */
    private final String TAG = "SlugHippyActivity" + this;

    /**
     * Name of the WindowManager.LayoutParams field that onCreate writes by reflection on notch
     * screens.
     */
    private final String LAYOUT_INDISPLAYCUTOUTMODE = "layoutInDisplayCutoutMode";
    /**
     * Alias of this, passed to SlugAPIProvider, to the orientation listener and to every local
     * broadcast.
     */
    private Activity activity = this;//SDK提供的activity

    /**
     * Created in onCreate; onDestroy destroys the module first and then this engine.
     */
    private HippyEngine mHippyEngine;
    /**
     * Stays null unless onInitialized gets status 0 and loadModule returns a view.
     */
    private HippyRootView mHippyView;
    /**
     * Created only when the requested orientation is SCREEN_ORIENTATION_SENSOR, so elsewhere it
     * stays null.
     */
    private OrientationEventListener orientationListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every failure in onCreate is logged and swallowed, so the activity stays open even if no
        // content view is ever set.
        try {
            super.onCreate(savedInstanceState);
            SlugLog.i(TAG, "start onCreate activity:" + this.toString() + ";time:" + System.currentTimeMillis());
            try {
                /*
                 * 保持屏幕常亮
                 */
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }

            try {
                /*
                 * 初始化状态栏样式
                 */
                SlugLog.i(TAG, "start setSystemUiVisibility");
                // IMMERSIVE_STICKY with FULLSCREEN and HIDE_NAVIGATION hides the status and
                // navigation bars and keeps them hidden after a swipe. LAYOUT_FULLSCREEN lets the
                // content draw in the status bar area.
                int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

            try {
                /*
                 * 刘海屏适配
                 */
                if (SlugNotchScreen.isNotchScreen(activity)) {
                    Window                       mWindow   = activity.getWindow();
                    WindowManager.LayoutParams   lp        = mWindow.getAttributes();
                    Class<WindowManager.LayoutParams> mClass   = WindowManager.LayoutParams.class;
                    // On platforms where LayoutParams lacks this field, getDeclaredField throws
                    // NoSuchFieldException. The catch below logs it and the window keeps its
                    // default cutout handling.
                    Field                        mField    = mClass.getDeclaredField(LAYOUT_INDISPLAYCUTOUTMODE);
                    mField.setInt(lp, 1);
                    // The changed params object has to be passed back through setAttributes before
                    // the window applies it.
                    mWindow.setAttributes(lp);
                }
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

            Intent   slugitent = getIntent();
            // The bundle choices below depend on loadType ("remote" or "local") and on vendorUrl
            // and indexUrl; a missing extra makes those strings null.
            boolean openIngame = slugitent.getBooleanExtra("openIngame", false);
            String loadType    = slugitent.getStringExtra("loadType");
            String vendorUrl   = slugitent.getStringExtra("vendorUrl");
            String indexUrl    = slugitent.getStringExtra("indexUrl");
            // Defaults to 0, which the orientation switch below treats as landscape.
            int supportedOrientations = slugitent.getIntExtra("supportedOrientations", 0);
            String qqAppidItent = slugitent.getStringExtra("qqAppid");
            String wxAppidItent = slugitent.getStringExtra("wxAppid");

            String      webviewBackGround   = slugitent.getStringExtra("webviewBackground");
            String mapParamsStr = slugitent.getStringExtra("map");

            SlugLog.i(TAG, "loadType: " + loadType + "; vendorUrl:" + vendorUrl + ";indexUrl:" + indexUrl + ";qqAppid" + qqAppidItent + ";wxAppid:" + wxAppidItent + ";webviewBackground:" + webviewBackGround + ";mapParams:" + mapParamsStr);

            try {
                /*
                 * 初始化SlugSDK，使部分接口直接可用
                 */
                SlugLog.i(TAG, "start init slugconfig, supportedOrientations:" + supportedOrientations);
                // newSlugConfig has to run before getInstance so that the singleton is bound to
                // this activity.
                SlugConfig.newSlugConfig(this);
                SlugConfig instance = SlugConfig.getInstance();

                // When opened in game, the extras overwrite the config and the orientation is
                // saved as the new default. Otherwise the saved default replaces the intent's
                // orientation value.
                if (openIngame) {
                    instance.setQqAppId(qqAppidItent);
                    instance.setWxAppId(wxAppidItent);
                    instance.setOpenId(slugitent.getStringExtra("openid"));
                    instance.setLoginPlatformType(slugitent.getIntExtra("platform", 0));
                    instance.setDefaultOrientation(supportedOrientations);
                } else {
                    supportedOrientations = instance.getDefaultOrientation();
                    SlugLog.i(TAG, "default supportedOrientations:" + supportedOrientations);
                }

                SlugLog.i(TAG, "setRequestedOrientation:" + supportedOrientations);
                // 2 maps to sensor portrait and 3 to free sensor rotation. Any other value falls
                // to sensor landscape; for example, openIngame with no orientation extra gives 0
                // and so landscape.
                switch (supportedOrientations) {
                    case 2: {
                        //竖屏
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    }
                    case 3: {
                        //自适应
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        break;
                    }
                    default: {
                        //横屏
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    }
                }
                // Has to run after setRequestedOrientation, because the listener is built only
                // when the value just requested is SCREEN_ORIENTATION_SENSOR, that is, case 3.
                intiOrientationListener();

            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

            final HippyEngine.EngineInitParams params = new HippyEngine.EngineInitParams();
            params.context = getApplicationContext();
            params.imageLoader = new SlugImageLoader(getApplicationContext());
            params.debugMode = false;
            params.enableLog = true;
            // The vendor bundle is chosen as follows. If loadType or vendorUrl is null, the
            // bundled asset is used. "remote" passes vendorUrl as the file path. "local" looks for
            // a cached file named by SlugFile.getMd5FileName(vendorUrl) in the config cache
            // directory. Any other loadType assigns neither path.
            if (null == loadType || null == vendorUrl) {
                params.coreJSFilePath = null;
                params.coreJSAssetsPath = "313a2f97c3bedef5bb4839c6c8baa44b_vendor.min.js";
                SlugLog.i(TAG, "loadType: " + loadType + " use asset default vendor file");
            } else {
                if (loadType.equals("remote")) {
                    params.coreJSFilePath = vendorUrl;
                    params.coreJSAssetsPath = null;
                    SlugLog.i(TAG, "loadType remote use remote vendor file,vendorUrl:" + vendorUrl);
                } else if (loadType.equals("local")) {
                    String md5FileName = SlugFile.getMd5FileName(vendorUrl, null);
                    String filePath    = SlugConfigService.getLocalCacheConfigPath(getApplicationContext()) + File.separator + md5FileName;
                    File   file        = new File(filePath);
                    // If no cached file exists, the same md5 file name is loaded from assets
                    // instead.
                    if (file.isFile() && file.exists()) {
                        params.coreJSFilePath = filePath;
                        params.coreJSAssetsPath = null;
                        SlugLog.i(TAG, "loadType local use local download vendor file, filePath:" + filePath);
                    } else {
                        params.coreJSFilePath = null;
                        params.coreJSAssetsPath = md5FileName;
                        SlugLog.i(TAG, "loadType local use local asset vendor file, md5FileName:" + md5FileName);
                    }
                }
            }

            /*
             * 异常处理
             * */
            params.exceptionHandler = new HippyExceptionHandlerAdapter() {
                // Each of the three handlers only logs, so a JavaScript or native engine error
                // neither closes the activity nor stops later lifecycle calls.
                @Override
                public void handleJsException(HippyJsException e) {
                    SlugLog.e(TAG, "handleJsException exceptionHandler:" + e.getMessage() + e.getStack());
                }

                @Override
                public void handleNativeException(Exception e, boolean b) {
                    SlugLog.e(TAG, "exceptionHandler:" + e.getMessage());
                }

                @Override
                public void handleBackgroundTracing(String e) {
                    SlugLog.e(TAG, "exceptionHandler:" + e);
                }
            };

            // SlugAPIProvider gets this activity both as context and through the activity alias,
            // which exposes it to the JavaScript APIs it provides.
            List<HippyAPIProvider> providers = new ArrayList<>();
            providers.add(new SlugAPIProvider(this, activity));
            params.providers = providers;

            // initEngine reports its result through the listener, so onCreate can return before
            // any content view is set.
            mHippyEngine = HippyEngine.create(params);
            SlugLog.i(TAG, "start HippyEngine.create");
            //初始化引擎
            mHippyEngine.initEngine(new HippyEngine.EngineListener() {
                @Override
                public void onInitialized(int statusCode, String msg) {
                    try {
                        SlugLog.i(TAG, "start onInitialized");
                        // Any nonzero status leaves the activity with no Hippy content and
                        // mHippyView null.
                        if (0 != statusCode) {
                            SlugLog.e(TAG, "hippy engine init failed code:" + statusCode + ", msg=" + msg);
                            return;
                        }
                        HippyEngine.ModuleLoadParams mHippyParams = new HippyEngine.ModuleLoadParams();
                        mHippyParams.context = SlugHippyActivity.this;
                        mHippyParams.componentName = "SlugSDK";
                        // Uses the same rules as the vendor choice, keyed on indexUrl, and the two
                        // are decided separately. For example, "remote" with vendorUrl set but
                        // indexUrl null loads the remote vendor with the bundled index asset.
                        if (null == loadType || null == indexUrl) {
                            mHippyParams.jsAssetsPath = "6e44ff6f6eaf0dd99c6ff9d19d0aea01_index.min.js";
                            mHippyParams.jsFilePath = null;
                            SlugLog.i(TAG, "loadType: " + loadType + " use asset default index file");
                        } else {
                            if (loadType.equals("remote")) {
                                mHippyParams.jsAssetsPath = null;
                                mHippyParams.jsFilePath = indexUrl;
                                SlugLog.i(TAG, "loadType remote use remote index file, indexUrl:" + indexUrl);
                            } else if (loadType.equals("local")) {
                                String md5FileName = SlugFile.getMd5FileName(indexUrl, null);
                                String filePath    = SlugConfigService.getLocalCacheConfigPath(getApplicationContext()) + File.separator + md5FileName;
                                File   file        = new File(filePath);
                                if (file.isFile() && file.exists()) {
                                    mHippyParams.jsAssetsPath = null;
                                    mHippyParams.jsFilePath = filePath;
                                    SlugLog.i(TAG, "loadType local use local download index file, indexFilePath:" + filePath);
                                } else {
                                    mHippyParams.jsAssetsPath = md5FileName;
                                    mHippyParams.jsFilePath = null;
                                    SlugLog.i(TAG, "loadType local use local asset index file, md5FileName:" + md5FileName);
                                }
                            }
                        }

                        HippyMap map = new HippyMap();
                        // A null or empty "map" extra leaves an empty HippyMap. Otherwise
                        // SlugHippyUtil.strToHippyMap parses the string and its result replaces
                        // the map.
                        if (!SlugUtil.strIsEmpty(mapParamsStr)) {
                            map = SlugHippyUtil.strToHippyMap(mapParamsStr);
                            SlugLog.i(TAG, "mapParams:" + map);
                        }
                        mHippyParams.jsParams = map;
                        // Adds a fixed msgFromNative entry to whatever map was built, so the page
                        // always receives at least that key.
                        mHippyParams.jsParams.pushString("msgFromNative", "Hi js developer, I come from native code!");

                        // loadModule returns the root view that renders the "SlugSDK" component.
                        mHippyView = mHippyEngine.loadModule(mHippyParams);

                        //背景色优先取mapParams中的pageBackgroundColor，其次webviewBackground，否则默认白色
                        try {
                            // The background comes first from the map's pageBackgroundColor, then
                            // from the webviewBackground extra, then falls back to white.
                            // Color.parseColor throws IllegalArgumentException on strings it can't
                            // parse, such as "red1", and the catch then leaves the view's current
                            // background. "#ff0000" would parse to red.
                            if (null != map && SlugUtil.strNotEmpty(map.getString("pageBackgroundColor"))) {
                                mHippyView.setBackgroundColor(Color.parseColor(map.getString("pageBackgroundColor")));
                                SlugLog.i(TAG, "setBackgroundColor from mapParams");
                            } else {
                                if (SlugUtil.strNotEmpty(webviewBackGround)) {
                                    mHippyView.setBackgroundColor(Color.parseColor(webviewBackGround));
                                    SlugLog.i(TAG, "setBackgroundColor from openIngame");
                                } else {
                                    mHippyView.setBackgroundColor(Color.parseColor("#ffffff"));
                                    SlugLog.i(TAG, "setBackgroundColor from default");
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            SlugLog.e(TAG, e);
                        }

                        SlugLog.i(TAG, "setContentView pre，" + " time:" + System.currentTimeMillis());
                        // This is the only place the content view is set, so the window shows
                        // nothing from this activity until the engine succeeds.
                        setContentView(mHippyView);
                        SlugLog.i(TAG, "setContentView，" + " time:" + System.currentTimeMillis());
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }
            });
            SlugLog.i(TAG, "HippyEngine.create END");
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            SlugLog.i(TAG, "start onDestroy");
            // The module is destroyed before its engine. If onCreate never created the engine, the
            // exception is logged, and the broadcast and listener cleanup in this block are
            // skipped.
            mHippyEngine.destroyModule(mHippyView);
            mHippyEngine.destroyEngine();
            SlugUtil.sendLocalBroadcast("onDestroy", activity);
            if (null != orientationListener && orientationListener.canDetectOrientation()) {
                orientationListener.disable();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        // Kept outside the try so the framework's onDestroy still runs when teardown throws an
        // exception.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            SlugLog.i(TAG, "start onBackPressed");
            // The default back handling runs first; it finishes the activity through the finish
            // override below. The broadcast is sent after that.
            super.onBackPressed();
            SlugUtil.sendLocalBroadcast("onBackPressed", activity);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Runs the default back handling without the onBackPressed broadcast or its logging.
     */
    public void doActivityBack() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        try {
            SlugLog.i(TAG, "start onPause");
            super.onPause();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            SlugLog.i(TAG, "start onStop");
            // Sent after super.onStop, and only when that call doesn't throw.
            SlugUtil.sendLocalBroadcast("onStop", activity);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    protected void onRestart() {
        try {
            super.onRestart();
            SlugLog.i(TAG, "start onRestart");
            // onRestart runs when the activity comes back from stopped, so listeners get this
            // after an earlier onStop broadcast.
            SlugUtil.sendLocalBroadcast("onRestart", activity);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 方向变化的监听
     */
    private void intiOrientationListener() {
        try {
            SlugLog.i(TAG, "intiOrientationListener, RequestedOrientation:" + activity.getRequestedOrientation());
            // Any other requested orientation gets no listener, because there the activity can't
            // rotate with the device.
            if (ActivityInfo.SCREEN_ORIENTATION_SENSOR == activity.getRequestedOrientation()) {
                orientationListener = new OrientationEventListener(activity) {
                    // Remembers that a landscape reading was reported, so the portrait broadcast
                    // is sent once per return to portrait.
                    private boolean enterLandscape = false;

                    @Override
                    public void onOrientationChanged(int arg0) {
                        // Negative values come from OrientationEventListener.ORIENTATION_UNKNOWN,
                        // for example when the device lies flat, and are ignored.
                        if (arg0 < 0) {
                            return;
                        } else if (arg0 <= 350 && arg0 >= 10 && (arg0 <= 170 || arg0 >= 190)) { //非竖屏范围
                            if (arg0 > 80 && arg0 < 100  || arg0 > 260 && arg0 < 280) { //横屏范围
                                enterLandscape = true;
                                SlugUtil.sendLocalBroadcast("onOrientationChanged", activity,"0");
                            }
                        } else { //竖屏范围
                            if (enterLandscape) {
                                enterLandscape = false;
                                SlugLog.d("orienChanged1", "test");
                                SlugUtil.sendLocalBroadcast("onOrientationChanged", activity, "1");
                            }
                        }
                    }
                };

                // The listener is enabled only when the device can report orientation; otherwise
                // it stays registered but off.
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                } else {
                    orientationListener.disable();
                }
            } else {
                return;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public void finish() {
        try {
            // super.finish runs first. The exit animation is then looked up by name among this
            // package's anim resources. A missing resource gives id 0, which means no animation,
            // and an enter value of 0 also means none.
            super.finish();
            SlugLog.i(TAG, "start override finish");
            overridePendingTransition(0,activity.getResources().getIdentifier("slugsdk_translate_out", "anim", activity.getPackageName()));
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

}
