/*
 * Entry points that turn a query string into an XY session and run the pack business for it.
 * show() parses and validates the session, stores it as the current session and initializes the
 * supporting SDKs once per process. It then jumps straight to any saved or bundled pack and,
 * unless the session is in NB debug mode, asks the server for a newer one. preload() only fetches
 * pack info and does not store the session. The constructor wires both pack loaders to this
 * business, and loadDefaultPack supplies the pack bundled in the app assets.
 */
package com.tencent.grobot.biz.xy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.tencent.coral.CoralInitConfig;
import com.tencent.coral.CoralManager;
import com.tencent.coral.log.CoralLog;
import com.tencent.coral.log.LogConfig;
import com.tencent.coral.log.LogLevel;
import com.tencent.grobot.CoreActivity;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.biz.gcloud.GCloudSession;
import com.tencent.grobot.common.ReportUtils;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.log.LogImpl;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Encrpyt;
import com.tencent.grobot.system.PingPong;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class XYBusiness extends XYBaseBusiness<XYBaseSession> {
    private static final String TAG = "XYBusiness";

    public static void onAsk(String queryStr) {
    }

    /**
     * Boot time and memory are recorded before any check, so they are set even when the call
     * returns early. An empty query or a missing host context returns without any callback.
     */
    public static void show(String queryStr) {
        TLog.d(TAG, "show called");
        ReportUtils.bootTime = System.currentTimeMillis();
        ReportUtils.recordEnterMem();
        if (TextUtils.isEmpty(queryStr)) {
            return;
        }
        if (AppContexts.host() == null) {
            TLog.d(TAG, "open no context");
            return;
        }

        XYBaseSession session;
        try {
            session = XYSession.parse(queryStr);

            // If the XY parse fails its value check, the same query is parsed again as a GCloud
            // session. The result is stored as the current session even if that check also fails.
            if (!session.checkValuePassed()) {
                session = GCloudSession.parse(queryStr);
            }
            Sessions.put("current_session", session);
            if (session.checkValuePassed()) {
                initNBCore(AppContexts.host(), session, session.moduleName(), false, "");
                XYBusiness business = new XYBusiness(session);
                business.initOtherSDK(session.debugLog() == 1);
                ReportUtils.reportShow(queryStr);
                TLog.d(TAG, queryStr);
                business.checkSecurityAgreementFromRemote();
                business.loadExistPack();
                // The saved or default pack is shown first, and request() then looks for a newer
                // one, which is only saved because a jump has already happened.
                if (!TextUtils.isEmpty(session.url()) && !TextUtils.isEmpty(session.md5())) {
                    business.jump();
                } else {
                    TLog.d(TAG, "No exist pack.");
                    JNIManager.globalCallback(1003, "No exist pack.");
                }
                if (!session.debugNB()) {
                    business.request();
                }
            } else {
                JNIManager.globalCallback(1001, "EMPTY gameID or itopOpenID");
                TLog.d(TAG, "EMPTY gameID or openID");
            }
        } catch (SessionsException e) {
            TLog.i(TAG, "SessionsException: " + e.toString());
            JNIManager.globalCallback(1001, "SessionsException: " + e.toString());
        }
    }

    /**
     * Only a plain XY session is tried, it is not stored as the current session, and parse
     * failures are dropped. Preload mode means the loader reply is acted on only when flagged.
     */
    public static void preload(String queryStr) {
        TLog.d(TAG, "preload, params =" + queryStr);
        if (TextUtils.isEmpty(queryStr)) {
            return;
        }
        if (AppContexts.host() == null) {
            TLog.d(TAG, "open no context");
            return;
        }

        XYSession session;
        try {
            session = XYSession.parse(queryStr);

            if (TextUtils.isEmpty(session.gameId()) || TextUtils.isEmpty(session.openid())) {
                TLog.d(TAG, "EMPTY gameID or openID");
                return;
            }

            initNBCore(AppContexts.host(), session, session.moduleName(), false, "");
            XYBusiness business = new XYBusiness(session);
            business.businessType = TYPE_BUSINESS_PRELOAD;
            business.request();
        } catch (SessionsException ignore) {

        }
    }

    /**
     * Returns true only when an XY session is current and its page is present. In a new activity,
     * the page is a fragment tagged TAG_FG in the CoreActivity; otherwise it is an NBBaseContainer
     * view tagged TAG_FG in the host activity's decor view.
     */
    public static boolean isShowing() {
        Session session = Sessions.get("current_session");
        if (session instanceof XYBaseSession) {
            if (session.isNewActivity()) {
                Context ctx = AppContexts.get(2);
                if (ctx instanceof CoreActivity) {
                    FragmentManager fm = ((CoreActivity) ctx).getSupportFragmentManager();
                    return fm.findFragmentByTag(TAG_FG) != null;
                }
            } else {
                Context app = AppContexts.hostActivity();
                if (app instanceof Activity) {
                    ViewGroup decor = (ViewGroup)((Activity) app).getWindow().getDecorView();
                    if (decor != null) {
                        View view = decor.findViewWithTag(TAG_FG);
                        return view instanceof NBBaseContainer;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Forwards a speech result to the registered voice service; if none is registered, the result
     * is dropped.
     */
    public static void onSpeechToText(String text, int retCode) {
        TLog.d(TAG, "onSpeechToText completeCode:" + retCode + ",result:" + text);
        VoiceService voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
        if (voiceService != null) {
            voiceService.onSpeechToText(retCode, text);
        }
    }

    /**
     * Replaces the current session without validating it or starting a business. A parse failure
     * is only logged and leaves the previous session in place.
     */
    public static void setConfigStr(String queryStr) {
        TLog.d(TAG, "setConfigStr, params =" + queryStr);
        if (TextUtils.isEmpty(queryStr)) {
            return;
        }
        if (AppContexts.host() == null) {
            TLog.d(TAG, "setConfigStr no context");
            return;
        }
        XYSession session;
        try {
            session = XYSession.parse(queryStr);
            Sessions.put("current_session", session);
        } catch (SessionsException e) {
            TLog.i(TAG, "SessionsException: " + e.toString());
        }
    }


    /**
     * Shared by all instances and set only after every one-time step in initOtherSDK finishes. An
     * exception in those steps leaves it false, so the next show retries the setup.
     */
    private static final AtomicBoolean sOtherSDKInited = new AtomicBoolean(false);

    public XYBusiness(XYBaseSession session) {
        super(session);
        // The v2 key appends the orientation with no separator: gameId "g1" with orientation
        // "landscape" gives "g1landscape". The v1 loader uses the plain game id, and debug 1 turns
        // on the loaders' debug flag.
        PackLoaderV2 loader = new PackLoaderV2(TextUtils.isEmpty(session.oriented()) ? session.gameId() : session.gameId() + session.oriented(), this.session.openid(), this.session.debug() == 1);
        loader.listener(this);
        this.v2Loader = loader;
        PackLoaderV1 loader1 = new PackLoaderV1(this.session.gameId(), this.session.openid(), this.session.debug() == 1);
        loader1.listener(this);
        this.v1Loader = loader1;
    }

    @Override
    protected String[] loadDefaultPack() {
        String[] result = new String[2];
        Context ctx = AppContexts.host();
        if (ctx == null) {
            throw new IllegalStateException("context is null.");
        }
        String assetPath, md5 = "";
        try {
            // The asset name is the MD5 of the fixed local url plus .zip, under
            // jsbundle/<moduleId>; the MD5 of the asset's contents becomes the pack MD5.
            assetPath = "jsbundle" + File.separator + this.session.moduleId() + File.separator +
                    Encrpyt.md5("https://localhost?mid=xiaoyue") + ".zip";
            md5 = Encrpyt.md5(ctx.getAssets().open(assetPath));
            TLog.d(TAG, "Load asset pack");
        } catch (IOException e) {
            TLog.d(TAG, "showNBView get default package ex=" + e);
        }
        // A missing or unreadable asset leaves md5 empty, so both values come back empty and
        // show() reports that no pack exists.
        if (!TextUtils.isEmpty(md5)) {
            result[0] = "https://localhost?mid=xiaoyue";
            result[1] = md5;
        } else {
            result[0] = "";
            result[1] = "";
        }
        return result;
    }

    private void initOtherSDK(boolean isLogOpen) {
        if (!sOtherSDKInited.get()) {
            Context ctx = AppContexts.host();
            if (ctx == null) {
                throw new IllegalStateException("context is null.");
            }
            CoralInitConfig coralInitConfig;
            LogConfig logConfig = new LogConfig();
            logConfig.level = LogLevel.kVerbose.getCode();
            logConfig.logDir = LogConfig.getDefaultLogDir(ctx, true);
            logConfig.enableLogToFile = !LogImpl.isDisableLogToFile();
            coralInitConfig = new CoralInitConfig.Builder().logConfig(logConfig).defaultSoLoader()
                    .build();
            CoralManager.init(ctx, coralInitConfig);
            CoralLog.enableConsoleLog(LogImpl.isDebug());
            ReportUtils.init(ctx, session);
            StringBuilder sberail = new StringBuilder();
            sberail.append("gameId:").append(this.session.gameId()).append(",roleId:").append(this.session.roleId()).append(",userName:").append(this.session.userName());
            // The upload is labelled with gameId_openid and the device id, and described with the
            // game id, role id and user name.
            CoralLog.autoUploadFile("gbot", this.session.gameId + "_" + this.session.openid(), ReportUtils.device_id, "", sberail.toString(), new CoralLog.OnResultListener() {
                @Override
                public void onResult(int code, String msg) {
                    TLog.d("grobot", "autoUploadFile:" + code + msg);
                }
            });
            PingPong.initSDK(ctx, isLogOpen);

            if (!QbSdk.isTbsCoreInited()) {
                QbSdk.initX5Environment(ctx, null);
            }
            // This check sits inside the one-time block, so only the first session shown in the
            // process decides whether the system web view is forced.
            if (session.tbsDisable()) {
                //禁用x5，使用系统
                QbSdk.forceSysWebView();
            }
            sOtherSDKInited.set(true);
        }
        // Every show, as a close drops the voice service with the other services.
        VoiceService voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
        voiceService.initVoice(AppContexts.host(), session.openid());
    }
}
