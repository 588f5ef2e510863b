/*
 * Hosts the SDK's web page screen and forwards each of its overridden callbacks to one of two
 * static implementation classes, chosen by the shared newVersion flag. onCreate reads the launch
 * intent and, for in-game launches, copies the parameters into the SlugConfig singleton. It then
 * applies orientation and hands off to the chosen onCreateMethod. isNewVersion builds the config
 * once per activity instance and caches the choice in the static flag, which later callbacks
 * either refresh or reuse as-is. On destruction the activity notifies the game, either by a
 * game-object message or by starting a named activity.
 */
package com.tencent.slugsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.minprogram.MinProgramConfig;
import com.tencent.slugsdk.newest.webview.SlugWebActivityMethod;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.lang.ref.WeakReference;

public class SlugWebActivity extends Activity {

    private final static String TAG = "SlugWebActivity";

    /**
     * Selects which implementation receives callbacks: true for the newest package, false for the
     * stable one. Because it is static, every instance shares it, and each isNewVersion call
     * result is written back into it.
     */
    public static boolean newVersion = true;

    /**
     * Points at the most recently created instance without keeping it alive; it is reassigned at
     * the start of each onCreate.
     */
    public static WeakReference<Activity> weakReference;

    /**
     * Guards isNewVersion so SlugConfig is rebuilt at most once per activity instance; later calls
     * just return the cached static flag.
     */
    private boolean initedConfig = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            SlugConfig.isTest = SlugUtil.sdkInDebug();

            // Published before any early return, so even a screen that finishes at once for lack
            // of a URL is the one other code sees.
            weakReference = new WeakReference<Activity>(this);
            SlugLog.i(TAG, "onCreate fn");

            Intent intent = getIntent();
            if(intent == null){
                SlugLog.e(TAG, "onCreate: intent is null");
                finish();
                return;
            }

            //获取传递过来的参数
            String url = intent.getStringExtra("url");
            // On recreation the launch extra may be absent, in which case the URL comes from the
            // "url" entry of the restored state bundle.
            if(url == null && savedInstanceState != null){
                url = savedInstanceState.getString("url");
            }

            // Without a URL there is nothing to load, so the screen closes before SlugConfig or an
            // implementation is touched.
            if (SlugUtil.strIsEmpty(url)) {
                SlugLog.e(TAG, "url is null");
                finish();
                return;
            }


            // This first isNewVersion call builds SlugConfig, so it must come before
            // SlugConfig.getInstance below; a failure is only logged and the previous static value
            // of newVersion stays in effect.
            try{
                newVersion = this.isNewVersion();
            }catch (Exception e2){
                SlugLog.e(TAG, e2.getMessage());
            }

            // Only launches marked in-game have their extras copied below; other launches keep
            // whatever SlugConfig already holds.
            boolean openIngame = intent.getBooleanExtra("openIngame", false);
            Uri uri = Uri.parse(url);
            // An ingameorient query parameter in the page URL takes priority over the
            // supportedOrientations extra.
            String ingameOrient = uri.getQueryParameter("ingameorient");
            SlugConfig config = SlugConfig.getInstance();
            if (openIngame) {

                if (config != null){
                    //准备页面初始化的一些参数
                    MinProgramConfig.openPageInitParams = intent.getStringExtra("openPageInitParams");
                    MinProgramConfig.msdkLoginInfo = intent.getStringExtra("msdkLoginInfo");
                    config.setQqAppId(intent.getStringExtra("qqAppid"));
                    config.setWxAppId(intent.getStringExtra("wxAppid"));

                    config.setInitedService(intent.getBooleanExtra("initedService",false));
                    config.setOpenId(intent.getStringExtra("openid"));
                    config.setLoginPlatformType(intent.getIntExtra("platform", 0));

                    // Example: a URL ending in ?ingameorient=1 gives 1 whatever the extra says;
                    // with no such parameter and no extra the value is 3.
                    int orientation = SlugUtil.strNotEmpty(ingameOrient) ? Integer.parseInt(ingameOrient) : intent.getIntExtra("supportedOrientations", 3);
                    config.setDefaultOrientation(orientation);

                    // The jump class and its finish flag are stored only when a class name is
                    // given, and the game object and method only when both are non-empty;
                    // onDestroy reads these to decide how to tell the game the page closed.
                    String className = intent.getStringExtra("className");
                    boolean shouldSendMsg = intent.getBooleanExtra("finishShouldSendMsgToGame", false);
                    if (SlugUtil.strNotEmpty(className)) {
                        config.setJumpClassName(className);
                        config.setFinishShouldSendMsgToGame(shouldSendMsg);
                    }

                    String gameObject = intent.getStringExtra("unityGameObjectName");
                    String method = intent.getStringExtra("unityMethodName");

                    if (SlugUtil.strNotEmpty(gameObject) && SlugUtil.strNotEmpty(method)) {
                        config.setUnityGameObjectName(gameObject);
                        config.setUnityMethodName(method);
                    }

                    // Colour parsing has its own catch so a malformed hex string is logged without
                    // aborting onCreate; when no string is given the config's default colour is
                    // applied.
                    try{
                        String webviewBackground = intent.getStringExtra("webviewBackground");
                        if(SlugUtil.strNotEmpty(webviewBackground)){
                            SlugLog.i(TAG, "webviewBackground:" + webviewBackground);
                            config.setBackgroundColor(SlugUtil.HextoColor(webviewBackground));
                        }else{
                            SlugLog.i(TAG, "use default webviewBackground");
                            config.setBackgroundColor(config.getDefaultBackgroundColor());
                        }
                    }catch (Exception e2){
                        SlugLog.e(TAG, e2);
                    }
                }else{
                    SlugLog.e(TAG, "SlugConfig.getInstance error");
                }

                // Must run before any WebView is created in this process, which is why it comes
                // before the implementation's onCreateMethod below.
                this.setWebviewDataDirectory();
            }

            if(config != null){
                // Runs for every launch that has a config, in-game or not, and passes the raw
                // query value, which may be null.
                SlugUtil.changeOrientation(ingameOrient, this);
            }


            //将所有事件分发到具体实现类里面
            if(SlugWebActivity.newVersion) {
                // Both implementations get the same intent and state bundle; the stable one takes
                // the activity as two separate parameters.
                SlugWebActivityMethod.onCreateMethod(getIntent(), this, savedInstanceState);
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onCreateMethod(getIntent(), this, this, savedInstanceState);
            }
        }catch (Exception e){
            // Any failure during setup closes the screen instead of leaving a half-initialised
            // page.
            SlugLog.e(TAG, "onCreate:" + e.getMessage());
            finish();
        }
    }

    /**
     * On API 28 and above, gives WebView data its own directory suffix when this runs in a process
     * whose name contains that suffix, since Android does not let processes share one WebView data
     * directory. setDataDirectorySuffix throws if a WebView already exists in the process, and the
     * inner catch only logs that.
     */
    private void setWebviewDataDirectory(){
        try{
            if (Build.VERSION.SDK_INT >= 28) {
                String processName = Application.getProcessName();
                if (processName.contains("slugsdk_ingame_webview")){
                    try{
                        WebView.setDataDirectorySuffix("slugsdk_ingame_webview");
                        SlugLog.i(TAG, "setDataDirectorySuffix");
                    }catch (Exception e){
                        SlugLog.e(TAG, e.getMessage());
                    }
                }
            }
        }
        catch (Exception e2){
            SlugLog.e(TAG, e2.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            SlugLog.i(TAG, "onSaveInstanceState fn");
            // The framework save and the implementation's save both run only for a non-null
            // bundle; a null one is just logged.
            if (savedInstanceState != null) {
                super.onSaveInstanceState(savedInstanceState);
                //将所有事件分发到具体实现类里面
                try {
                    // After onCreate this normally returns the cached flag because initedConfig is
                    // already true; if that earlier initialisation threw, it is attempted again
                    // here.
                    newVersion = this.isNewVersion();
                } catch (Exception e2) {
                    SlugLog.e(TAG, e2.getMessage());
                }

                if (SlugWebActivity.newVersion) {
                    SlugWebActivityMethod.onSaveInstanceStateMethod(savedInstanceState);
                } else {
                    com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onSaveInstanceStateMethod(savedInstanceState);
                }
            }else{
                SlugLog.e(TAG, "onSaveInstanceState error savedInstanceState is null");
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onSaveInstanceState error " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            SlugLog.i(TAG, "onActivityResult fn");
            //将所有事件分发到具体实现类里面
            try {
                newVersion = this.isNewVersion();
            } catch (Exception e2) {
                SlugLog.e(TAG, e2.getMessage());
            }

            if(SlugWebActivity.newVersion) {
                SlugWebActivityMethod.onActivityResultMethod(requestCode, resultCode, data);
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onActivityResultMethod(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onActivityResult error " + e.getMessage());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            SlugLog.i(TAG, "onCreateContextMenu fn");
            //将所有事件分发到具体实现类里面
            try {
                newVersion = this.isNewVersion();
            } catch (Exception e2) {
                SlugLog.e(TAG, e2.getMessage());
            }

            if(SlugWebActivity.newVersion) {
                SlugWebActivityMethod.onCreateContextMenuMethod(menu, v, menuInfo);
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onCreateContextMenuMethod(menu, v, menuInfo);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onCreateContextMenu error " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            SlugLog.i(TAG, "onRequestPermissionsResult fn");
            //将所有事件分发到具体实现类里面
            try {
                newVersion = this.isNewVersion();
            } catch (Exception e2) {
                SlugLog.e(TAG, e2.getMessage());
            }
            if(SlugWebActivity.newVersion) {
                SlugWebActivityMethod.onRequestPermissionsResultMethod(requestCode, permissions, grantResults);
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onRequestPermissionsResultMethod(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onRequestPermissionsResult error " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            SlugLog.i(TAG, "onConfigurationChanged fn");
            //将所有事件分发到具体实现类里面
            try {
                newVersion = this.isNewVersion();
            } catch (Exception e2) {
                SlugLog.e(TAG, e2.getMessage());
            }

            if(SlugWebActivity.newVersion) {
                SlugWebActivityMethod.onConfigurationChangedMethod(newConfig);
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onConfigurationChangedMethod(newConfig);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onConfigurationChanged error " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            SlugLog.i(TAG, "onBackPressed fn");
            // Other components hear about the key press through a local broadcast before the
            // implementation handles it. super.onBackPressed is not called here, so closing the
            // screen is left to the implementation.
            SlugUtil.sendLocalBroadcast("onBackPressed", this);
            //将所有事件分发到具体实现类里面
            if(SlugWebActivity.newVersion) {
              SlugWebActivityMethod.onBackPressedMethod();
            }else{
              com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onBackPressedMethod();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onBackPressed error " + e.getMessage());
        }
    }

    @Override
    public void finish() {
        // The framework finish runs first, then the implementation's finishMethod. The early exits
        // in onCreate also come through here before any version check has run, so the flag's prior
        // value picks the implementation.
        super.finish();
        try {
            SlugLog.i(TAG, "finish fn");
            //将所有事件分发到具体实现类里面
            if(SlugWebActivity.newVersion) {
                SlugWebActivityMethod.finishMethod();
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.finishMethod();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "finish error " + e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            SlugLog.i(TAG, "onStop fn");
            // The broadcast goes out after the framework's onStop and before the implementation's.
            SlugUtil.sendLocalBroadcast("onStop", this);
            //将所有事件分发到具体实现类里面
            if(SlugWebActivity.newVersion) {
                SlugWebActivityMethod.onStopMethod();
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onStopMethod();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onStop error " + e.getMessage());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            SlugLog.i(TAG, "onRestart fn");
            SlugUtil.sendLocalBroadcast("onRestart", this);
            //将所有事件分发到具体实现类里面
            if(SlugWebActivity.newVersion) {
                SlugWebActivityMethod.onRestartMethod();
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onRestartMethod();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onRestart error " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            SlugLog.i(TAG, "onDestroy fn");
            // The lifecycle name is broadcast and the implementation torn down before the game is
            // notified.
            SlugUtil.sendLocalBroadcast("onDestroy", this);
            //将所有事件分发到具体实现类里面
            if(SlugWebActivity.newVersion) {
                SlugWebActivityMethod.onDestroyMethod();
            }else{
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onDestroyMethod();
            }

            try{
                SlugLog.i(TAG, "start sendmessage to game");

                // Reads values stored by onCreate for in-game launches; a game object and method
                // take priority, and the jump class is considered only without them.
                String gameObjectName = SlugConfig.getInstance().getUnityGameObjectName();
                String methodName = SlugConfig.getInstance().getUnityMethodName();
                String jumpClassName = SlugConfig.getInstance().getJumpClassName();
                boolean shouldSendMsg = SlugConfig.getInstance().getFinishShouldSendMsgToGame();

                // Both names must be non-empty to send the "close" message; if only one is set,
                // control falls through to the jump-class branch.
                if(SlugUtil.strNotEmpty(gameObjectName) && SlugUtil.strNotEmpty(methodName)){
                    try{
                        SlugLog.i(TAG, "start unitysendmessage close webview");
                        SlugUtil.unitySendMessage(this, gameObjectName, methodName, "close");
                    }catch (Exception e2){
                        SlugLog.e(TAG, e2);
                    }
                }else{
                    if(SlugUtil.strNotEmpty(jumpClassName)) {
                        // The named activity is started with routeInfo set to "close" only when a
                        // class name was stored and the flag was true; an unknown class name makes
                        // Class.forName throw, and the error is logged.
                        if(shouldSendMsg) {
                            SlugLog.i(TAG, "FinishShouldSendMsgToGame!");
                            Intent newIntent = new Intent(this, Class.forName(jumpClassName));
                            newIntent.putExtra("routeInfo", "close");
                            startActivity(newIntent);
                        }
                    }
                }
            }catch (Exception e2){
                SlugLog.e(TAG, e2);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onDestroy error " + e.getMessage());
        }
        // Placed outside every try so the framework teardown happens even when dispatch or game
        // notification throws.
        super.onDestroy();
    }

    /**
     * On the first call for this instance it builds SlugConfig, runs initMsdkInfo and takes the
     * version choice from the config. initedConfig is set last, so a throw anywhere before it
     * makes the next call try again. Failures are logged and the current static value is returned.
     */
    private boolean isNewVersion() {
        try {
            SlugLog.i(TAG, "isNewVersion fn");
            if(!this.initedConfig) {
                SlugConfig.newSlugConfig(this);
                SlugConfig.getInstance().initMsdkInfo();
                newVersion = SlugConfig.getInstance().isNewVersionSDK();
                this.initedConfig = true;
                SlugLog.i(TAG, "WxAppId:" + SlugConfig.getInstance().getWxAppId());
            }

            SlugLog.i(TAG, "isNewVersion:" + newVersion);
        }
        catch (Exception e) {
            SlugLog.e(TAG, "activity isNewVersion error " + e.getMessage());
        }
        return newVersion;
    }
}
