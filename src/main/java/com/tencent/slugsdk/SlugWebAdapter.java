/*
 * Static entry points the game calls to set up the SDK and then open a community page inside the
 * game. initSlugSDKConfig records optional video parameters, marks the service as initialised and
 * starts SlugConfigService. openIngameCommunityByUrl refuses to run until that flag is set, so the
 * init call has to come first. Opening normalises the URL, tries two reflection-based login APIs
 * in turn for an encoded URL, open id and platform, and packs everything into intent extras. The
 * URL's host decides whether a mini-program activity or SlugWebActivity receives them, and the
 * shorter overloads fill the unused options with null or false.
 */
package com.tencent.slugsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.minprogram.SlugMiniProgramActivity;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class

SlugWebAdapter {

    private static final String TAG = "SlugWebAdapter";

    private static String videoAppKey;

    private static String videoStdFrom;

    private static int videoPlatForm;

    /**
     * Key and secret come from the optional JSON in the five-argument initSlugSDKConfig; they are
     * forwarded to the opened page only when the key is non-empty.
     */
    private static String bliAppKey ;

    private static String bliAppSecret;

    /**
     * Set by either initSlugSDKConfig overload; openIngameCommunityByUrl checks it and also passes
     * it to the page as an extra.
     */
    private static boolean initedService = false;

    private static boolean initedVideoParams = false;

    /**
     * Full form that the overloads delegate to. It returns without opening anything when the URL
     * or either app id is empty or init has not run; every exception, including from reflection or
     * startActivity, is caught and logged so nothing reaches the game.
     */
    public static void openIngameCommunityByUrl(Activity activity, String url, int supportedOrientations, String qqAppid, String wxAppid, String className, boolean finishShouldSendMsgToGame, String webviewBackground, String gameObjectName, String methodName){
        try {
            SlugLog.i(TAG, "start openIngameCommunityByUrl, " +
                    "url:" + url + ";" +
                    "supportedOrientations:" + supportedOrientations + ";" +
                    "qqAppid:" + qqAppid + ";" +
                    "wxAppid:" + wxAppid + ";" +
                    "className:" + className + ";" +
                    "finishShouldSendMsgToGame:" + finishShouldSendMsgToGame + ";" +
                    "webviewBackground:" + webviewBackground + ";" +
                    "gameObjectName:" + gameObjectName + ";" +
                    "methodName:" + methodName);

            if(SlugUtil.strIsEmpty(url)){
                SlugLog.e(TAG, "url is empty");
                return;
            }

            if(SlugUtil.strIsEmpty(qqAppid)){
                SlugLog.e(TAG, "qqAppid is empty");
                return;
            }

            if(SlugUtil.strIsEmpty(wxAppid)){
                SlugLog.e(TAG, "wxAppid is empty");
                return;
            }

            SlugLog.i(TAG, "initedService：" + initedService);
            if(initedService == false){
                SlugLog.e(TAG, "initSlugSDKConfig should be execute first");
                return;
            }

            //去掉多余的斜杠
            String originalurl = url.replace(":////", "://");

            Uri uri = Uri.parse(originalurl);
            int type = 0;

            String authority = uri.getAuthority();
            // A host with no dot is treated as a mini-program page: authority page gives type 1,
            // while a.b gives type 0 and the plain web view.
            if(authority.indexOf(".") == -1){
                //mini program
                type = 1;
            }else{
                type = 0;
            }

            int platform = 0;
            String openid = "";
            // The original query string, still encoded, goes to the page as openPageInitParams; a
            // missing query becomes an empty string.
            String data = SlugUtil.strNotEmpty(uri.getEncodedQuery()) ? uri.getEncodedQuery() : "";
            String msdkLoginInfo = "";
            String encode = null;

            // Tries the older login API first; if any of its classes, methods or fields is
            // missing, the exception drops into the newer API below. getField is used because only
            // public fields are read here.
            try{
                SlugLog.i(TAG, "start msdk WGPlatform");
                Class<?> aClass = Class.forName("com.tencent.msdk.api.WGPlatform");
                Method method = aClass.getDeclaredMethod("WGGetEncodeUrl", String.class);
                encode = (String)method.invoke(null, originalurl);

                SlugLog.i(TAG, "get msdk info v3");
                Class<?> loginInfo = Class.forName("com.tencent.msdk.api.LoginRet");
                Object loginRet = loginInfo.newInstance();

                Method method2 = aClass.getDeclaredMethod("WGGetLoginRecord", loginInfo);
                method2.invoke(null, loginRet);

                Field openIdField = loginInfo.getField("open_id");
                Field pfField = loginInfo.getField("platform");

                openid = (String) openIdField.get(loginRet);
                SlugLog.i(TAG, "loginRet.open_id:" + openid);
                platform = (int) pfField.get(loginRet);
                SlugLog.i(TAG, "loginRet.platform:" + platform);
            }catch (Exception e) {
                // Second attempt against the newer API, whose login result reports the channel as
                // a string instead of a number.
                try{
                    SlugLog.i(TAG, "start msdk WGPlatform");
                    Class<?> aClass = Class.forName("com.tencent.gcloud.msdk.api.webview.MSDKWebView");
                    Method method = aClass.getDeclaredMethod("getEncodeUrl", String.class);
                    encode = (String)method.invoke(null, originalurl);

                    SlugLog.i(TAG, "get msdk info v5");
                    Class<?> loginClass = Class.forName("com.tencent.gcloud.msdk.api.login.MSDKLogin");
                    Method method2 = loginClass.getDeclaredMethod("getLoginRet");
                    Object loginRet = method2.invoke(null);

                    Class<?> loginInfo2 = Class.forName("com.tencent.gcloud.msdk.api.login.MSDKLoginRet");
                    Field openIdField2 = loginInfo2.getDeclaredField("openID");
                    Field pfField2 = loginInfo2.getDeclaredField("channel");

                    openid = (String)openIdField2.get(loginRet);
                    SlugLog.i(TAG, "loginRet.openID:" + openid);

                    String pf = (String) pfField2.get(loginRet);
                    SlugLog.i(TAG, "loginRet.channel:" + pf);

                    // Channel names are compared in lower case; the two recognised ones map to 1
                    // and 2, and any other name or a null channel leaves platform at 0.
                    if(pf != null){
                        pf = pf.toLowerCase();
                        if(pf.equals("wechat")){
                            platform = 1;
                        }else if(pf.equals("qq")){
                            platform = 2;
                        }else{
                            SlugLog.i(TAG, "loginRet platform is " + pf);
                        }
                    }else{
                        SlugLog.e(TAG, "loginRet.channel is null");
                    }

                    SlugLog.i(TAG, "loginRet.platform:" + platform);

                }catch (Exception e2) {
                    SlugLog.e(TAG, e2.getMessage());
                }
            }

            // Without an encoded URL the normalised one is used, so the page still loads with the
            // caller's own query.
            if(encode == null){
                SlugLog.e(TAG, "encodeUrl is null");
                encode = originalurl;
            }

            // The query of whichever URL was chosen above is sent separately as msdkLoginInfo,
            // alongside the original query in openPageInitParams.
            msdkLoginInfo = Uri.parse(encode).getEncodedQuery();


            Intent intent = new Intent();
            intent.putExtra("supportedOrientations", supportedOrientations);
            intent.putExtra("qqAppid", qqAppid);
            intent.putExtra("wxAppid", wxAppid);
            intent.putExtra("className", className);
            intent.putExtra("finishShouldSendMsgToGame", finishShouldSendMsgToGame);
            intent.putExtra("webviewBackground", webviewBackground);
            intent.putExtra("unityGameObjectName", gameObjectName);
            intent.putExtra("unityMethodName", methodName);

            intent.putExtra("initedService", initedService);
            intent.putExtra("openid", openid);
            intent.putExtra("platform", platform);
            intent.putExtra("openPageInitParams", data);
            intent.putExtra("msdkLoginInfo", msdkLoginInfo);


            // Both targets get the same URL extra; only the activity class differs.
            if(type != 0){
                intent.putExtra("url", encode);
                intent.setClass(activity, SlugMiniProgramActivity.class);
                SlugLog.i(TAG, "use miniProgram open page");
            }else{
                intent.putExtra("url", encode);
                intent.setClass(activity, com.tencent.slugsdk.SlugWebActivity.class);
                SlugLog.i(TAG, "use webview open page");
            }

            // Marks the launch as in-game, which is what makes SlugWebActivity copy these extras
            // into SlugConfig.
            intent.putExtra("openIngame", true);

            if(!TextUtils.isEmpty(bliAppKey)){
                intent.putExtra("bliAppKey", bliAppKey);
                intent.putExtra("bliAppSecret", bliAppSecret);
                SlugLog.i(TAG, "use blibli sdk");
            }

            activity.startActivity(intent);

            // Mini-program pages slide in using animations looked up by name. A missing resource
            // yields id 0, which overridePendingTransition treats as no animation, and the call
            // has to follow startActivity to apply to this launch.
            if(type != 0){
                Resources resources = activity.getResources();
                String packageName = activity.getPackageName();
                int in_id = resources.getIdentifier("slugsdk_translate_up", "anim", packageName);
                int out_id = resources.getIdentifier("slugsdk_translate_none", "anim", packageName);
                activity.overridePendingTransition(in_id, out_id);
            }

        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Variant for game-object callbacks: no jump class and no finish message. Its trailing
     * backgroundColor is moved ahead of the object and method names to match the full signature.
     */
    public static void openIngameCommunityByUrl(Activity activity, String url, int supportedOrientations, String qqAppid, String wxAppid, String gameObjectName, String methodName, String backgroundColor){
        try {
            SlugLog.i(TAG, "start openIngameCommunityByUrl unity");
            openIngameCommunityByUrl(activity, url, supportedOrientations, qqAppid, wxAppid, null, false, backgroundColor, gameObjectName, methodName);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Variant for activity-based return: no game object or method is passed, so SlugWebActivity's
     * onDestroy can only use the jump class.
     */
    public static void openIngameCommunityByUrl(Activity activity, String url, int supportedOrientations, String qqAppid, String wxAppid, String className, boolean finishShouldSendMsgToGame,String backgroundColor){
        try {
            SlugLog.i(TAG, "start openIngameCommunityByUrl normal");
            openIngameCommunityByUrl(activity, url, supportedOrientations, qqAppid, wxAppid, className, finishShouldSendMsgToGame, backgroundColor, null, null);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Minimal variant that goes through the eight-argument overload with no class name, the finish
     * flag false and no background colour.
     */
    public static void openIngameCommunityByUrl(Activity activity, String url, int supportedOrientations, String qqAppid, String wxAppid){
        try {
            SlugLog.i(TAG, "openIngameCommunityByUrl simple");
            openIngameCommunityByUrl(activity, url, supportedOrientations, qqAppid, wxAppid, null, false, null);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    /**
     * The video arguments go into SlugConfig for the short-video player; then the service flag and
     * SlugConfigService are set up.
     */
    public static void initSlugSDKConfig(Context context, String videoAppKey, int videoPlatForm,  String videoStdFrom){
        try {
            SlugLog.i(TAG, "initSlugSDKConfig USE_VIDEO_SDK");
            // The flag is set after the video parameters are stored and before the service starts,
            // so a throw from setVideoParams leaves it false while a throw from initService does
            // not.
            SlugConfig.getInstance().setVideoParams(videoAppKey, videoPlatForm, videoStdFrom);
            initedService = true;
            SlugConfigService.initService(context);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    public static void initSlugSDKConfig(Context context, String videoAppKey, int videoPlatForm,  String videoStdFrom, String blibliConfig){
        try {
            SlugLog.i(TAG, "initSlugSDKConfig USE_VIDEO_SDK");
            // Base initialisation runs first and the JSON is parsed afterwards. optString turns a
            // missing key into an empty string, so a config without bliAppKey never forwards the
            // pair. Unparsable JSON throws and is logged, leaving any earlier key and secret as
            // they were.
            initSlugSDKConfig(context, videoAppKey, videoPlatForm, videoStdFrom);

            if(!TextUtils.isEmpty(blibliConfig)){
                JSONObject jsonObject = new JSONObject(blibliConfig);

                bliAppKey = jsonObject.optString("bliAppKey");
                bliAppSecret = jsonObject.optString("bliAppSecret");

            }
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }

    public static void initSlugSDKConfig(Context context){
        try {
            SlugLog.i(TAG, "initSlugSDKConfig");
            // Same as the video overload, but no video parameters are stored.
            initedService = true;
            SlugConfigService.initService(context);
        }catch (Exception e){
            SlugLog.e(TAG, e);
        }
    }
}
