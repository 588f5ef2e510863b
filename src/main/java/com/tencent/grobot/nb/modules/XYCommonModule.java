/*
 * Exposes native calls to Hippy JavaScript under the module name XYCommonModule: showing an image
 * browser or a video player, closing the page, hiding the keyboard, logging, and queries that
 * resolve promises with login, role, device, scene and screen-inset data. The queries read the
 * shared "current_session" from Sessions, mostly through session(), and fall back to default or
 * zero values when it is missing or of another type. showImageBrowser and playVideo post their UI
 * work to Threads.mainThread(). Keyboard changes go the other way: the constructor hands this
 * module to NativeManager as its KeyBoardListener, and onKeyBoardEvent forwards each change to
 * JavaScript as an NBKeyboardHeightChanged event.
 */
package com.tencent.grobot.nb.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.tencent.grobot.VideoPlayActivity;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYBaseBusiness;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.biz.xy.XYLoginInfo;
import com.tencent.grobot.biz.xy.XYSession;
import com.tencent.grobot.biz.xy.XYUserInfo;
import com.tencent.grobot.common.Debug;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Devices;
import com.tencent.grobot.system.Threads;
import com.tencent.grobot.ui.dialog.PhotoBrowsingDialog;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;

import org.json.JSONObject;

@HippyNativeModule(name = XYCommonModule.TAG)
public class XYCommonModule extends HippyNativeModuleBase implements KeyBoardListener {
    /**
     * Serves both as the module name registered with Hippy and as the log tag, so renaming it
     * changes the name JavaScript must call.
     */
    static final String TAG = "XYCommonModule";

    /**
     * Kept so that onKeyBoardEvent can reach the engine's EventDispatcher and push events to
     * JavaScript.
     */
    private HippyEngineContext hippyContext;

    public XYCommonModule(HippyEngineContext context) {
        super(context);
        hippyContext = context;
        // Registers this instance with the NativeManager singleton as its keyboard listener, the
        // route by which onKeyBoardEvent is meant to be called.
        NativeManager.getInstance().setKeyBoardListener(this);
    }

    @HippyMethod(name = "showImageBrowser")
    public void showImageBrowser(final HippyMap map) {
        final HippyArray hippyArray = map.getArray("images");
        map.getInt("pos");

        // A missing or empty images array returns without showing anything; otherwise the URLs are
        // copied into a plain list before posting, so the runnable works on that list.
        if(hippyArray == null || hippyArray.size() == 0){
           return;
        } else {
            final ArrayList<String> stringArrayList = new ArrayList<>();
            for (int i = 0; i < hippyArray.size(); i++) {
                stringArrayList.add(hippyArray.getString(i));
            }
            Threads.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    // The session is looked up only when the runnable runs on the main thread;
                    // with no current session nothing is shown.
                    Session session = Sessions.get("current_session");
                    if (session == null) {
                        TLog.d(TAG,"showImageBrowser, no Session");
                        return;
                    }

                    Context baseActivity = null;
                    // New-activity sessions use AppContexts.get(2) and others use the host
                    // activity; if the chosen context is null the dialog cannot be built and the
                    // call just logs and returns.
                    if (session.isNewActivity() == true) {
                        baseActivity = AppContexts.get(2);
                    } else {
                        baseActivity = AppContexts.hostActivity();
                    }

                    if (baseActivity == null) {
                        TLog.d(TAG,"showImageBrowser, no ctx");
                        return;
                    }

                    PhotoBrowsingDialog photoBrowsingDialog = new PhotoBrowsingDialog(baseActivity);
                    photoBrowsingDialog.setCanceledOnTouchOutside(true);

                    // The start index arrives as a string and is parsed as a decimal integer, so
                    // "2" opens the third image; a missing or empty value keeps index 0.
                    String argCurrentIndex = map.getString("currentIndex");
                    int currentIndex = 0;
                    if (TextUtils.isEmpty(argCurrentIndex) == false) {
                        currentIndex = Integer.valueOf(argCurrentIndex);
                    }

                    photoBrowsingDialog.setImagesAndShow(stringArrayList,currentIndex);

                    String argSaveButtonImage = map.getString("saveButtonImage");
                    if (TextUtils.isEmpty(argSaveButtonImage) == false) {
                        photoBrowsingDialog.setSaveBntImage(argSaveButtonImage);
                    }

                    String argPageColor = map.getString("pageColor");
                    String argCurrentPageColor = map.getString("currentPageColor");
                    // Dot colors are applied only when both are given, and the current-page color
                    // is passed first.
                    if (TextUtils.isEmpty(argPageColor) == false && TextUtils.isEmpty(argCurrentPageColor) == false) {
                        photoBrowsingDialog.setDotImageColor(argCurrentPageColor,argPageColor);
                    }
                }
            });

        }
    }

    @HippyMethod(name = "closeCurrentPage")
    public void closeCurrentPage() {
        XYBaseBusiness.close();
    }

    @HippyMethod(name = "getUserInfo")
    public void getUserInfo(Promise promise) {
        HippyMap obj = new HippyMap();
        XYBaseSession session = session();
        XYLoginInfo loginInfo;
        XYUserInfo userInfo;
        // Without an XY session, fresh XYLoginInfo and XYUserInfo objects supply default field
        // values, so the common keys are still present in the result.
        if (session != null) {
            loginInfo = session.loginInfo();
            userInfo = session.userInfo();
        } else {
            loginInfo = new XYLoginInfo();
            userInfo = new XYUserInfo();
        }

        /**
         * 登陆信息
         */
        obj.pushInt("paramsType", loginInfo.ticketType);
        obj.pushString("appId", loginInfo.appId);
        obj.pushString("source", loginInfo.source);
        obj.pushString("openId", loginInfo.openId);
        // Ticket type 3 adds timestamp as a string along with sig, enc, loginType and token taken
        // straight from the login info.
        if (loginInfo.ticketType == 3) {
            obj.pushString("timestamp", String.valueOf(loginInfo.timestamp));
            obj.pushString("sig", loginInfo.sig);
            obj.pushInt("enc", loginInfo.enc);
            obj.pushInt("loginType", loginInfo.loginType);
            obj.pushString("token", loginInfo.token);
        } else if (loginInfo.ticketType == 6){
            // Ticket type 6 sets the timestamp to the current Unix time in seconds, writes it back
            // into loginInfo, and pushes it as a long.
            loginInfo.timestamp = System.currentTimeMillis()/1000;
            obj.pushLong("timestamp", loginInfo.timestamp);
            obj.pushString("itopGameId", userInfo.msdkGameId);
            obj.pushInt("channelId", loginInfo.msdkChannelId);
            // The signature is the MD5 of the verify_login path and query, then a JSON body of
            // openid and token, then the sig key; for channel 10, game 20 and time T the string
            // starts "/v2/auth/verify_login?channelid=10&gameid=20&os=4&source=0&ts=T{".
            String sig = "/v2/auth/verify_login?channelid=" + loginInfo.msdkChannelId + "&gameid=" + userInfo.msdkGameId + "&os=4&source=0&ts=" + loginInfo.timestamp + "{\"openid\":\"" + loginInfo.openId + "\",\"token\":\"" + loginInfo.msdkToken + "\"}" + loginInfo.msdkSigKey;
            sig = MD5Util.getMD5(sig);
            TLog.d("getUserInfo", "sig = " + sig);
            obj.pushString("sig", sig);
            obj.pushString("token", loginInfo.msdkToken);
        }

        // Ticket types 1 and 2 also get initParam, a JSON string of accessToken and openId; if
        // building it throws, the stack trace is printed and initParam is left out.
        if (loginInfo.ticketType == 1 || loginInfo.ticketType == 2) {
            try {
                JSONObject o = new JSONObject();
                o.put("accessToken", loginInfo.token);
                o.put("openId", loginInfo.openId);
                obj.pushString("initParam", o.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * 角色信息
         */
        obj.pushString("gameId", userInfo.gameId);
        obj.pushString("partitionId", userInfo.partitionId);
        obj.pushString("roleId", userInfo.roleId);
        obj.pushInt("systemId", userInfo.systemId);
        obj.pushInt("platId", userInfo.platId);
        obj.pushInt("areaId", userInfo.areaId);
        obj.pushInt("regionId", userInfo.regionId);
        obj.pushString("gameCode", userInfo.gameCode);
        obj.pushString("headUrl", userInfo.hreadUrlStr);
        obj.pushString("userName", userInfo.userName);
        obj.pushString("question", userInfo.question);
        obj.pushString("ext", userInfo.ext);
        obj.pushString("scene", userInfo.scene);

        // Device release, brand and model come from Devices and do not depend on the session.
        obj.pushString("phoneRelease", Devices.systemVersion());
        obj.pushString("phoneBrand",Devices.deviceBrand());
        obj.pushString("phoneModel",Devices.model());

        // msdkEnv is added only when a session exists, and greeting only when that session is an
        // XYSession.
        if(session != null) {
            obj.pushInt("msdkEnv", session.msdkEnv());
        }

        if (session instanceof XYSession) {
            XYSession xySession = (XYSession) session;
            obj.pushString("greeting", xySession.greeting());
        }

        // With a null promise the map is still built but never delivered.
        if(promise != null) {
            promise.resolve(obj);
        }
    }

    @HippyMethod(name = "getSceneCode")
    public void getSceneCode(Promise promise) {
        if (promise != null) {
            HippyMap obj = new HippyMap();
            XYBaseSession session = session();
            // Sessions that are not XYSession, or no session at all, resolve code and heroId as 0.
            if(session instanceof  XYSession){
                XYSession xySession = (XYSession) session;
                obj.pushInt("code", xySession.sceneCode());
                obj.pushInt("heroId", xySession.heroId());
            } else {
                obj.pushInt("code", 0);
                obj.pushInt("heroId", 0);
            }
            promise.resolve(obj);
        }
    }

    @HippyMethod(name = "hideSoftkeyboard")
    public void hideSoftkeyboard() {
        TLog.d(TAG, "enter hideSoftkeyboard");
        FuncUtils.hideSoftkeyboard();
    }


    @HippyMethod(name = "log")
    public void log(String msg) {
        // JavaScript messages go to logcat at error level under the tag WebLog.
        Log.e("WebLog", msg);
    }

    @HippyMethod(name = "debug")
    public void debug(String msg) {
        Debug.debug(msg);
    }

    @Override
    public void onKeyBoardEvent(boolean keyboardOpen, int screenOrientation, int keyboardHeight) {
        // A null host context counts as not running on a cloud system.
        Context ctx = AppContexts.host();
        int height = 0;
        boolean bCloudSystem = false;
        if (ctx != null) {
            bCloudSystem = Devices.isRunningOnCloudSystem(ctx);
        }
        // Height is the keyboard height only when the keyboard is open and the device is not on a
        // cloud system, otherwise 0; for example an open keyboard of 800 gives height 800
        // normally, but height 0 with showed true on a cloud system.
        if (bCloudSystem == false) {
            if (keyboardOpen == true) {
                height = keyboardHeight;
            } else {
                height = 0;
            }
        }
        HippyMap obj = new HippyMap();
        obj.pushInt("height",height);
        obj.pushBoolean("showed", keyboardOpen);
        // The orientation value is passed through unchanged as type.
        obj.pushInt("type", screenOrientation);
        hippyContext.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent("NBKeyboardHeightChanged",obj);

    }

    @HippyMethod(name = "playVideo")
    public void playVideo(final String url, final String name, final boolean portrait) {
        // Starts VideoPlayActivity from the host context on the main thread, passing the URL, name
        // and portrait flag as extras under videoUrl, videoName and protrait.
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppContexts.host(), VideoPlayActivity.class);
                intent.putExtra("videoUrl",url);
                intent.putExtra("videoName",name);
                intent.putExtra("protrait",portrait);
                AppContexts.host().startActivity(intent);
            }
        });
    }

    @HippyMethod(name = "getScreenEdgeInsets")
    public void getScreenEdgeInsets(Promise promise) {
        HippyMap obj = new HippyMap();

        // isNotchScreen reports ViewUtils.checkHasNavigationBar() and top reports the navigation
        // bar height; left, right and bottom are always 0.
        obj.pushBoolean("isNotchScreen", ViewUtils.checkHasNavigationBar());
        obj.pushInt("top",  ViewUtils.getNavHeight());
        obj.pushInt("left",  0);
        obj.pushInt("right",  0);
        obj.pushInt("bottom",  0);
        // Rotation starts at 0 and is replaced with 90, 180 or 270 only when the host context is
        // an Activity whose display reports the matching Surface constant; any exception is
        // printed and the defaults stay.
        obj.pushInt("rotation",0);

        Context ctx = AppContexts.host();
        if(ctx instanceof Activity){
            final Activity activity = (Activity) ctx;
            try{
                WindowManager windowManager = activity.getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                int rotation = display.getRotation();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        obj.pushInt("rotation",0);
                        break;
                    case Surface.ROTATION_90:
                        obj.pushInt("rotation",90);
                        break;
                    case Surface.ROTATION_180:
                        obj.pushInt("rotation",180);
                        break;
                    case Surface.ROTATION_270:
                        obj.pushInt("rotation",270);
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        promise.resolve(obj);
    }

    /**
     * Returns the current session only if it is an XYBaseSession, otherwise null.
     */
    private XYBaseSession session() {
        Session s = Sessions.get("current_session");
        if (s instanceof XYBaseSession) {
            return (XYBaseSession) s;
        }
        return null;
    }
}
