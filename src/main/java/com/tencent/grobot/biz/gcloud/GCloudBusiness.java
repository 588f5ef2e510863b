/*
 * Boots the bot for one game from a JSON parameter string. show loads the MSDK config and account,
 * then parses the string as a GCloudSession, reparsing it as an XYSession when that fails the
 * gameId/itopOpenId check, and stores the result under "current_session". It then builds a
 * GCloudBusiness, which wires two pack loaders to itself, and sets up third-party SDKs behind a
 * static flag. It loads an existing pack and jumps when the session has both url and md5. Unless
 * NB debugging is on it also requests remotely, and it reports failures through
 * JNIManager.globalCallback with codes 1001 or 1003 rather than throwing them.
 */
package com.tencent.grobot.biz.gcloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.coral.CoralInitConfig;
import com.tencent.coral.CoralManager;
import com.tencent.coral.log.CoralLog;
import com.tencent.coral.log.LogConfig;
import com.tencent.coral.log.LogLevel;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.biz.xy.XYBaseBusiness;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.biz.xy.XYSession;
import com.tencent.grobot.common.ReportUtils;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.gcloud.account.MSDKAccount;
import com.tencent.grobot.gcloud.account.MSDKIniConfig;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.log.LogImpl;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Files;
import com.tencent.grobot.system.PingPong;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class GCloudBusiness extends XYBaseBusiness<XYBaseSession> {

    private static final String TAG = "GCloudBusiness";

    /**
     * Boot time and entry memory are recorded before any check, so they are taken even when the
     * method returns early. An empty or null param returns without any callback.
     */
    public static void show(int flags, String param, String packageName, String className) {
        TLog.d(TAG, "show, called");
        ReportUtils.bootTime = System.currentTimeMillis();
        ReportUtils.recordEnterMem();
        if (TextUtils.isEmpty(param)) {
            return;
        }

        Context context = AppContexts.host();
        if (context == null) {
            TLog.d(TAG, "open no context");
            return;
        }

        try {
            // The config and account must be loaded before parsing, because GCloudSession.parse
            // falls back to them for appId, itopGameId, itopSigKey, itopOpenId and itopToken when
            // the JSON omits those keys.
            com.tencent.grobot.gcloud.account.MSDKIniConfig
                    .init(AppContexts.host());
            MSDKAccount.sAccount = JNIManager.getMSDKAccount();

            XYBaseSession session = GCloudSession.parse(param);
            // If the GCloud parse lacks a gameId or itopOpenId, the same string is parsed again as
            // an XYSession, and whichever session results is checked again below.
            if (!session.checkValuePassed()) {
                session = XYSession.parse(param);
            }
            // The session is stored before the second check, so the stored entry can be one that
            // did not pass.
            Sessions.put("current_session", session);
            if (session.checkValuePassed()) {
                // 初始化NB Core
                initNBCore(context, session, session.moduleName(), true, Files
                                .getInnerFilesDir("grobot" + File.separator + "preload"));

                // 开始启动业务
                GCloudBusiness business = new GCloudBusiness(session);
                // 初始化其它SDK
                business.initOtherSDK(session.debugLog() == 1);
                // 启动生命周期上报
                ReportUtils.reportShow(param);
                TLog.d(TAG, "show, gameId=" + session.gameId());
                // 获取agreement信息
                business.checkSecurityAgreementFromRemote();
                business.loadExistPack();
                // A jump needs both url and md5; if either is empty the host gets callback 1003
                // instead.
                if (!TextUtils.isEmpty(session.url()) && !TextUtils.isEmpty(session.md5())) {
                    business.jump();
                } else {
                    TLog.d(TAG, "No exist pack.");
                    JNIManager.globalCallback(1003, "No exist pack.");
                }
                // debugNB is set by GCloudSession.parse from openNB == 1, and when it is set the
                // remote request is skipped.
                if (!(session.debugNB())) {
                    business.request();
                }
            } else {
                JNIManager.globalCallback(1001, "EMPTY gameID or itopOpenID");
                TLog.d(TAG, "EMPTY gameID or itopOpenID");
            }

        } catch (SessionsException e) {
            // Only SessionsException is turned into callback 1001 with the exception text; other
            // exceptions leave show.
            JNIManager.globalCallback(1001, "SessionsException: " + e.toString());
        }
    }

    /**
     * Process-wide flag that is checked before the SDK block and set only at its end, so a run
     * that throws before the set lets the block run again on the next call.
     */
    private static final AtomicBoolean sOtherSDKInited = new AtomicBoolean(false);

    /**
     * The v2 loader name is gameId with oriented appended when present, for example gameId "123"
     * with oriented "hz" gives "123hz"; v1 uses the bare gameId. Both loaders run in debug mode
     * only when debug() is 1, and both report to this business as listener.
     */
    public GCloudBusiness(XYBaseSession session) {
        super(session);
        String name = TextUtils.isEmpty(session.oriented()) ? session.gameId()
                : session.gameId() + session.oriented();
        v2Loader = new PackLoaderV2(name, session.openid(), session.debug() == 1);
        v2Loader.listener(this);
        v1Loader = new PackLoaderV1(session.gameId(), session.openid(), session.debug() == 1);
        v1Loader.listener(this);
    }

    /**
     * 读取模块默认包的url和md5
     */
    @Override
    protected String[] loadDefaultPack() {
        // Returns {url, md5} from the settings_grobot preferences, under keys suffixed with
        // moduleId. Without a moduleId, or when a key is not stored, the entry is an empty string.
        // Throws when no host context exists.
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }

        String[] pack = new String[2];
        if (TextUtils.isEmpty(session.moduleId())) {
            pack[0] = "";
            pack[1] = "";
        } else {
            SharedPreferences s = context
                    .getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            pack[0] = s.getString("default_url_module_" + session.moduleId(), "");
            pack[1] = s.getString("default_md5_module_" + session.moduleId(), "");
        }
        return pack;
    }


    /**
     * deBug only reaches PingPong.initSDK. The Coral, report, PingPong and X5 setup runs only
     * while the static flag is false, while the GVoice and VoiceService setup below runs on every
     * call.
     */
    private void initOtherSDK(boolean deBug) {
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }

        // 初始化第三方SDK
        if (!sOtherSDKInited.get()) {
            LogConfig logConfig = new LogConfig();
            // The Coral log level is fixed at verbose, file logging follows
            // LogImpl.isDisableLogToFile, and console logging follows LogImpl.isDebug.
            logConfig.level = LogLevel.kVerbose.getCode();
            logConfig.logDir = LogConfig.getDefaultLogDir(context, true);
            logConfig.enableLogToFile = !LogImpl.isDisableLogToFile();
            CoralInitConfig config = new CoralInitConfig.Builder()
                    .logConfig(logConfig)
                    .defaultSoLoader()
                    .build();
            CoralManager.init(context, config);

            CoralLog.enableConsoleLog(LogImpl.isDebug());
            ReportUtils.init(context, session);

            String roleInfo = "gameId:" + session.gameId() + ",roleId:" + session.roleId() + ",userName:" + session.userName();
            // The upload is keyed by gameId_openid and by ReportUtils.device_id, which is read
            // after ReportUtils.init has run just above.
            CoralLog.autoUploadFile("gbot", session.gameId() + "_" + session.openid(), ReportUtils.device_id,"", roleInfo, new CoralLog.OnResultListener() {
                @Override
                public void onResult(int errCode,String errmsg) {
                    TLog.d("grobot", "autoUploadFile:"+errCode+errmsg);
                }
            });

            PingPong.initSDK(context, deBug);

            // TBS内核未初始化时初始化X5环境
            if (!QbSdk.isTbsCoreInited()) {
                QbSdk.initX5Environment(context, null);
            }
            // tbsDisable comes from the notbs key in GCloudSession.parse, and forcing the system
            // webview follows any X5 setup above.
            if (session.tbsDisable()) {
                // 强制使用系统webview
                QbSdk.forceSysWebView();
            }
            sOtherSDKInited.set(true);
        }

        //GVoice 初始化
        try {

            // 通过反射初始化GCloudVoice
            final String kClassGCloudVoiceEngine = "com.gcloudsdk.gcloud.voice.GCloudVoiceEngine";
            // GVoice is reached by reflection, so when the class is absent Class.forName throws
            // and the catch only logs it. Any reflective failure is logged the same way, and the
            // voice service below still runs.
            Class<?> clazz = Class.forName(kClassGCloudVoiceEngine);
            if (clazz != null) {
                Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
                if (getInstanceMethod != null) {
                    Object object = getInstanceMethod.invoke(null);
                    Method initMethod = clazz.getDeclaredMethod("init", Context.class, Activity.class);
                    if (initMethod != null) {
                        initMethod.invoke(object, context.getApplicationContext(), (Activity) AppContexts.hostActivity());
                    }
                }
            }
        } catch(Exception ex) {
            TLog.e(TAG, "gVoiceInitInvoke failed, ex=" + ex);
        }

        VoiceService gcloudVoiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
        String openId = "";
        // For a GCloudSession the voice open id is itopOpenId, which is also what its openid()
        // returns; any other session is read through XYSession.openid.
        if(session instanceof GCloudSession){
            openId =  ((GCloudSession)session).itopOpenId();//XYBaseSession 没有itopOpenId
        }else {
            openId = ((XYSession)session).openid();
        }
        gcloudVoiceService.initVoice(AppContexts.host(),openId);
    }
}
