/*
 * Hippy native module that exposes host-app features to JavaScript. It covers closing the host
 * page, QQ and Weixin sharing, network, device and account queries, notch details, url-scheme
 * checks, WeChat mini program launch, Unity messages and opening further SlugHippyActivity pages.
 * init must run after construction: nearly every method reads the context, activity or animation
 * options it stores. Each method catches its own exceptions and logs them. Methods with a Promise
 * resolve a fallback value (null, true, false or a default map) rather than rejecting it.
 */
package com.tencent.slugsdk.hippy.module;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.hippy.SlugHippyActivity;
import com.tencent.slugsdk.util.SlugDevice;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNetWork;
import com.tencent.slugsdk.util.SlugNotchScreen;
import com.tencent.slugsdk.util.SlugShare;
import com.tencent.slugsdk.util.SlugUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

@HippyNativeModule(name = SlugSDKModule.CLASSNAME)
public class SlugSDKModule extends HippyNativeModuleBase {
    /**
     * The annotation reads this constant, so it is the name the JavaScript side uses to reach the
     * module.
     */
    final static String CLASSNAME = "SlugSDKModule";
    private final String TAG = "SlugSDKModule";
    /**
     * Set by init; used for resources, the package name, network type and notch queries.
     */
    private Context actContext;
    private Resources res;
    private String packName;
    //for open another activity
    private ActivityOptions activityOptionsIn = null;

    /**
     * Host activity set by init; closed by close and used as the launcher for shares, url-scheme
     * checks and new activities.
     */
    private Activity activity;

    public SlugSDKModule(HippyEngineContext context) {
        super(context);
    }

    /**
     * Looks up the "slugsdk_translate_in" anim by name in the app's own package resources and
     * builds options with no exit animation (0). If a step throws, the fields set before it keep
     * their values and the later ones stay as they were.
     */
    public void init(Context context, Activity activity) {
        try {
            SlugLog.i(TAG, "start init SlugSDKModule");
            this.actContext = context;
            this.activity = activity;
            this.res = this.actContext.getResources();
            this.packName = this.actContext.getPackageName();
            activityOptionsIn = ActivityOptions.makeCustomAnimation(activity,
                    res.getIdentifier("slugsdk_translate_in", "anim", this.packName),
                    0);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * unitySendMessage also calls this before forwarding to Unity.
     */
    @HippyMethod(name = "close")
    public void close() {
        try {
            SlugLog.i(TAG, "start close");
            activity.finish();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @HippyMethod(name = "sendToQQ")
    public void sendToQQ(int scene, String title, String desc, String url, String imgUrl) {
        try {
            SlugLog.i(TAG, "start sendToQQ scene:"+scene+"; title:"+title+"; desc:"+desc+"; url:"+url+"; imgUrl:"+imgUrl);
            JSONObject shareObj = new JSONObject();
            shareObj.put("scene", scene);
            shareObj.put("title", title);
            shareObj.put("desc", desc);
            shareObj.put("url", url);
            shareObj.put("imgUrl", imgUrl);
            SlugShare.sendToQQ(shareObj, this.activity);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @HippyMethod(name = "sendToWeixinWithUrl")
    public void sendToWeixinWithUrl(int scene, String title, String desc, String url, String imgUrl) {
        try {
            SlugLog.i(TAG, "start sendToWeixinWithUrl scene:"+scene+"; title:"+title+"; desc:"+desc+"; url:"+url+"; imgUrl:"+imgUrl);
            JSONObject shareObj = new JSONObject();
            shareObj.put("scene", scene);
            shareObj.put("title", title);
            shareObj.put("desc", desc);
            shareObj.put("url", url);
            shareObj.put("imgUrl", imgUrl);
            SlugShare.sendToWeixin(shareObj, this.activity);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @HippyMethod(name = "getNetworkType")
    public void getNetworkType(Promise promise) {
        try {
            SlugLog.i(TAG, "start getNetworkType");
            // Resolves whatever SlugNetWork returns for the context; on an exception the catch
            // resolves null.
            promise.resolve(SlugNetWork.getNetworkType(this.actContext));
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            promise.resolve(null);
        }
    }

    @HippyMethod(name = "getDeviceInfo")
    public void getDeviceInfo(Promise promise) {
        try {
            SlugLog.i(TAG, "start getDeviceInfo");
            // Passes the activity rather than actContext to SlugDevice.
            promise.resolve(SlugDevice.getDeviceInfo(this.activity));
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            promise.resolve(null);
        }
    }

    @HippyMethod(name = "isAndroid")
    public void isAndroid(Promise promise) {
        try {
            SlugLog.i(TAG, "start isAndroid");
            // Both the normal and the catch path resolve true, so JavaScript always receives true
            // here.
            promise.resolve(true);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            promise.resolve(true);
        }
    }

    @HippyMethod(name = "getAccountType")
    public void getAccountType(Promise promise) {
        try {
            SlugLog.i(TAG, "start getAccountType");
            int platForm = SlugConfig.getInstance().getLoginPlatformType();
            SlugLog.i(TAG, "getInstance:" + SlugConfig.getInstance());
            SlugLog.i(TAG, "platForm:" + platForm);
            // The numeric platform type is sent as a string, e.g. 2 becomes "2".
            promise.resolve(String.valueOf(platForm));
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            promise.resolve(null);
        }
    }

    @HippyMethod(name = "unitySendMessage")
    public void unitySendMessage(String gameObject, String methodName, String message) {
        try {
            SlugLog.i(TAG, "start unitySendMessage, gameObjectName:" + gameObject +"; methodName:"+methodName+";message:"+message);
            // An empty gameObject or methodName ends the call before the page closes; an empty
            // message is still sent.
            if(SlugUtil.strIsEmpty(gameObject)
                    || SlugUtil.strIsEmpty(methodName))
                return;
            // The page is finished first, then the message goes to Unity.
            close();
            Class<?> unityPlayer = null;
            try {
                // Unity is reached only by reflection, so the module compiles without it. If the
                // class is missing, the inner catch logs the error and nothing else happens.
                unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                Method method = unityPlayer.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
                method.setAccessible(true);
                // UnitySendMessage is static, so the receiver is null.
                method.invoke(null, gameObject, methodName, message);
            } catch (Exception e) {
                SlugLog.e(TAG, "unitySendMessage: " + e);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @HippyMethod(name = "hadInstalled")
    public void hadInstalled(String urlScheme, Promise promise) {
        try {
            SlugLog.i(TAG, "start hadInstalled urlScheme:" + urlScheme);
            // Resolves the result of SlugUtil.checkUrlScheme for the scheme; an exception resolves
            // false.
            promise.resolve(SlugUtil.checkUrlScheme(this.activity, urlScheme));
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            promise.resolve(false);
        }
    }

    @HippyMethod(name = "openMiniProgram")
    public void openMiniProgram(String miniProgramId, String path) {
        try {
            SlugLog.i(TAG, "start openMiniProgram miniProgramId:" + miniProgramId + ";path:" +path);
            boolean hadInstallWX = SlugUtil.checkUrlScheme(this.activity, "weixin://");
            String mWeChatAppId = SlugConfig.getInstance().getWxAppId();
            if(!hadInstallWX
                    || SlugUtil.strIsEmpty(mWeChatAppId)
                    || SlugUtil.strIsEmpty(miniProgramId)
                    || SlugUtil.strIsEmpty(path)) {
                SlugLog.e(TAG, "openMiniProgram failed 参数:" + hadInstallWX + "|" + mWeChatAppId + "|" + miniProgramId + "|" + path);
                return;
            }
            IWXAPI mWXApi = WXAPIFactory.createWXAPI(this.activity, mWeChatAppId);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = miniProgramId;
            req.path = path;
            try {
                // miniprogramType is set to 0 through reflection. If that fails, the error is
                // logged and the request is still sent.
                Field iDebug = req.getClass().getDeclaredField("miniprogramType");
                iDebug.set(req, 0);
            } catch (Exception e) {
                String error ="miniprogramType error"+e.getMessage();
                SlugLog.e(TAG, error);
            }
            mWXApi.sendReq(req);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @HippyMethod(name = "isNotchScreen")
    public void isNotchScreen(Promise promise) {
        // The map is built outside the try, so a resolved map is always returned. On an exception
        // or a screen without a notch it is notchScreen "0" with notchHeight 0; with a notch it is
        // "1" and the measured height.
        HippyMap map = new HippyMap();
        boolean isNotchScreen = false;
        int notchHeight = 0;
        try {
            SlugLog.i(TAG, "start isNotchScreen");
            isNotchScreen = SlugNotchScreen.isNotchScreen(this.actContext);
            if(isNotchScreen) {
                notchHeight = SlugNotchScreen.getNotchHeight(this.actContext);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        map.pushString("notchScreen", isNotchScreen ? "1" : "0");
        map.pushInt("notchHeight", notchHeight);
        promise.resolve(map);
    }

    @HippyMethod(name = "loadLocal")
    public void loadLocal(String vendorUrl, String indexUrl, HippyMap map, boolean useAnimate) {
        try {
            JSONObject vendorMap = new JSONObject();
            // The HippyMap entries are copied into a JSONObject, so the "map" extra holds JSON
            // text; a null map gives "{}".
            if(map != null) {
                for(Map.Entry<String, Object> entry : map.entrySet()){
                    vendorMap.put(entry.getKey(), entry.getValue());
                }
            }
            SlugLog.i(TAG, "start loadLocal vendorUrl:" + vendorUrl +";indexUrl:" + indexUrl + "; map:"+vendorMap.toString()+"; useAnimate:"+useAnimate);
            // Both urls must be non-empty, or the call only logs and returns.
            if(SlugUtil.strIsEmpty(vendorUrl)
                    || SlugUtil.strIsEmpty(indexUrl)) {
                SlugLog.e(TAG, "vendorUrl or indexUrl is empty");
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("loadType", "local");
            intent.putExtra("vendorUrl", vendorUrl);
            intent.putExtra("indexUrl", indexUrl);
            intent.putExtra("map", vendorMap.toString());
            intent.setClass(this.activity, SlugHippyActivity.class);
            // Uses activityOptionsIn from init, so init must have completed before a page can be
            // opened.
            this.activity.startActivity(intent,  this.activityOptionsIn.toBundle());
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @HippyMethod(name = "loadRemote")
    public void loadRemote(String vendorUrl, String indexUrl, HippyMap map, boolean useAnimate) {
        try {
            // Same checks and extras as loadLocal except loadType "remote". A null map becomes an
            // empty HippyMap, and the extra holds HippyMap's own toString text.
            SlugLog.i(TAG, "start loadRemote vendorUrl:" + vendorUrl +";indexUrl:" + indexUrl + "; map:"+map+"; useAnimate:"+useAnimate);
            if(SlugUtil.strIsEmpty(vendorUrl)
                    || SlugUtil.strIsEmpty(indexUrl)) {
                SlugLog.e(TAG, "vendorUrl or indexUrl is empty");
                return ;
            }
            if(map == null) {
                map = new HippyMap();
            }
            Intent intent = new Intent();
            intent.putExtra("loadType", "remote");
            intent.putExtra("vendorUrl", vendorUrl);
            intent.putExtra("indexUrl", indexUrl);
            intent.putExtra("map", map.toString());
            intent.setClass(this.activity, SlugHippyActivity.class);
            // Like loadLocal, this starts SlugHippyActivity with the enter animation set up in
            // init.
            this.activity.startActivity(intent,  this.activityOptionsIn.toBundle());
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @HippyMethod(name = "jsErrorHandler")
    public void jsErrorHandler(String exceptionHandler) {
        try {
            SlugLog.e(TAG, "handleJsException exceptionHandler:" + exceptionHandler);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }
}
