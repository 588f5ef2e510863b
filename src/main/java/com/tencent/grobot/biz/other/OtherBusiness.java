/*
 * Starts, shows and closes a module view from a JSON session string. Each step's outcome is
 * reported to native code through nbOpenCallback or nbCloseCallback. open() validates the input,
 * sets up the shared native core and the Coral and PingPong SDKs, and restores the module's last
 * stored pack into cacheUrl/cacheMd5, showing it at once if there is one. It then fetches a new
 * pack: directly for TYPE_NO_REQUEST, or by first asking PackLoaderNB for pack info for
 * TYPE_REQUEST. When a fresh pack arrives, it is stored in settings_grobot, and it is shown only
 * if nothing was shown from the cache.
 */
package com.tencent.grobot.biz.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.coral.CoralInitConfig;
import com.tencent.coral.CoralManager;
import com.tencent.coral.log.CoralLog;
import com.tencent.coral.log.LogConfig;
import com.tencent.coral.log.LogLevel;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.log.LogImpl;
import com.tencent.grobot.pack.IPackLoader;
import com.tencent.grobot.pack.PackListener;
import com.tencent.grobot.pack.PackLoaderNB;
import com.tencent.grobot.pack.PackageInfo;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Files;
import com.tencent.grobot.system.PingPong;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OtherBusiness extends SessionBusiness<OtherSession> implements IResDealResultListener, PackListener {
    private static final String TAG = "OtherEnterManager";
    private static final String TAG_OTHER_FG = "TAG_OTHER_FG";

    /**
     * Process-wide guard so the Coral and PingPong SDK setup in initOtherSDK runs once for all
     * instances.
     */
    private static final AtomicBoolean sOtherSDKInited = new AtomicBoolean(false);

    /**
     * Entry point for an open; every early exit reports a code through nbOpenCallback: 1102 for an
     * empty or unparsable session, 1105 when no host context exists.
     */
    public static void open(String session) {
        TLog.d(TAG, "open called");
        if(TextUtils.isEmpty(session)) {
            // code 1102代表moduleId或者moduleName为空
            JNIManager.nbOpenCallback(1102, "moduleId/moduleName is empty");
            return;
        }

        // host不为空的时候才会完成下载
        Context host = AppContexts.host();
        if (host == null) {
            TLog.d(TAG, "open no context");
            // code 1105代表SDK初始化失败。
            JNIManager.nbOpenCallback(1105, "sdk init failed");
            return;
        }

        try {
            OtherSession otherSession = OtherSession.parse(session);

            // Prepares the native core with the same preload directory that PreloadBusiness
            // downloads into.
            initNBCore(host, otherSession, otherSession.moduleName(), true,
                    Files.getInnerFilesDir("grobot"+ File.separator+"preload"));

            OtherBusiness enterManager = new OtherBusiness(otherSession);

            enterManager.initOtherSDK();

            TLog.d(TAG, session);

            // Runs before loadExistPack and the first jump, so the security check in jump() works
            // against the agreement fetched here.
            enterManager.checkSecurityAgreementFromRemote();

            //load exist pack first
            enterManager.loadExistPack();
            // Jump if exist.
            if (!TextUtils.isEmpty(otherSession.cacheUrl()) && !TextUtils.isEmpty(otherSession.cacheMd5())) {
                // Showing the cached pack first leaves needJump() false, so a later download only
                // updates the stored pack for the next open instead of replacing the view.
                enterManager.jump();
            }

            // Sessions that came with url and md5 download straight away; TYPE_REQUEST sessions go
            // through request() and reach download() from onReceivePackInfo.
            if (otherSession.type() == OtherSession.TYPE_NO_REQUEST) {
                enterManager.download();
            } else {
                enterManager.request();
            }
        } catch (SessionsException e) {
            TLog.d(TAG, "open failed, ex="+e);
            // code 1102代表moduleId或者moduleName为空
            JNIManager.nbOpenCallback(1102, "moduleId/moduleName is empty");
        }
    }

    /**
     * Reports 0 when closeSession found and closed a view under TAG_OTHER_FG for this module,
     * otherwise 1201.
     */
    public static void close(String moduleId) {
        boolean closed = closeSession(null, moduleId, TAG_OTHER_FG);
        if (closed) {
            JNIManager.nbCloseCallback(0, "");
        } else {
            JNIManager.nbCloseCallback(1201, "NBView not exist");
        }
    }

    public OtherBusiness(OtherSession session) {
        super(session);
    }

    /**
     * Asks the server for pack info at the session's requestUrl; the answer arrives in
     * onReceivePackInfo with this object as listener.
     */
    @Override
    public void request() {
        PackLoaderNB packLoaderNB = new PackLoaderNB(session.requestUrl());
        packLoaderNB.listener(this);
        packLoaderNB.request();
    }

    /**
     * Registers for ResManager results before the base download starts, so an asynchronous finish
     * reaches onResDownloadFinish. When the base call reports the pack already finished and
     * nothing is shown yet, the fresh url/md5 become the cache and are shown.
     */
    @Override
    public boolean download() {
        ResManager.getInstance().addListener(this);
        boolean downloadFinished = super.download();
        if (downloadFinished && needJump()) {
            session.cacheUrl(session.url());
            session.cacheMd5(session.md5());
            jump();
        }
        return downloadFinished;
    }

    /**
     * The security check uses the download url, not cacheUrl; a rejected url returns false without
     * any open callback, while a failed base jump reports 1105.
     */
    @Override
    public boolean jump() {
        if (!checkSecurityValid(session.url())) {
            TLog.d(TAG,"invalid url to jump.");
            return false;
        }
        boolean show = super.jump();
        // code 1105代表SDK初始化失败
        if (!show) {
            JNIManager.nbOpenCallback(1105, "sdk init failed");
        }
        return show;
    }

    /**
     * Displays the pack named by cacheUrl/cacheMd5, so those must be set before jump(). It reports
     * 0 on success and 1105 on failure.
     */
    @Override
    public boolean show(Context context) {
        boolean show = showInternal(context, session.cacheUrl(), session.cacheMd5());
        if (show) {
            JNIManager.nbOpenCallback(0, "");
        } else {
            //  code 1105代表SDK初始化失败
            JNIManager.nbOpenCallback(1105, "sdk init failed");
        }
        return show;
    }

    /**
     * Handles the end of a ResManager download. Results for other urls are ignored apart from
     * unregistering this listener at the end.
     */
    @Override
    public void onResDownloadFinish(String url, int code, final String localPath) {
        TLog.d(TAG, "onResDownloadFinish state = " + code);
        if (code >= 0) {
            if (url.equals(session.url())) {
                Context host = AppContexts.host();
                if (host == null) {
                    throw new IllegalStateException("context is null.");
                }
                SharedPreferences sharedPreferences = host.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Keys are per moduleId; loadExistPack reads these first on the next open.
                editor.putString("url_module_"+session.moduleId(), session.url());
                editor.putString("md5_module_"+session.moduleId(), session.md5());
                editor.apply();
                // Example: cacheUrl was empty at open, so nothing was shown; the new url and md5
                // become the cache and are shown now.
                if (needJump()) {
                    session.cacheUrl(session.url());
                    session.cacheMd5(session.md5());
                    jump();
                }
            }
        } else if (url.equals(session.url())) {
            // A negative code for this session's url ends the open with 1104.
            JNIManager.nbOpenCallback(1104, "fetch url parse respone");
        }
        ResManager.getInstance().removeListener(this);
    }

    /**
     * Code 0 copies the server's download url, MD5 and force flag into the session and starts
     * download(); any other code ends the open with 1103.
     */
    @Override
    public void onReceivePackInfo(IPackLoader loader, int code, PackageInfo info, boolean force) {
        if (code == 0) {
            session.url(info.downloadUrl);
            session.md5(info.fileMD5);
            session.isForce(force);
            download();
        } else {
            JNIManager.nbOpenCallback(1103, "fetch url parse respone");
        }
    }

    /**
     * Fills cacheUrl/cacheMd5 from settings_grobot. Without a moduleId both become empty.
     */
    @Override
    protected void loadExistPack() {
        Context host = AppContexts.host();
        if (host == null) {
            throw new IllegalStateException("context is null.");
        }
        if (TextUtils.isEmpty(session.moduleId())) {
            session.cacheUrl("");
            session.cacheMd5("");
        } else {
            SharedPreferences sharedPreferences = host.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            String existCacheUrl = sharedPreferences.getString("url_module_"+session.moduleId(), "");
            String existCacheMd5 = sharedPreferences.getString("md5_module_"+session.moduleId(), "");
            // Falls back to the url/md5 pair that PreloadBusiness.commitDownloaded stores for a
            // pack with no orientation. The fallback is used when either saved value is missing,
            // so a half-written pair is never used.
            if (TextUtils.isEmpty(existCacheUrl) || TextUtils.isEmpty(existCacheMd5)) {
                existCacheUrl = sharedPreferences.getString("default_url_module_"+session.moduleId(), "");
                existCacheMd5 = sharedPreferences.getString("default_md5_module_"+session.moduleId(), "");
            }
            session.cacheUrl(existCacheUrl);
            session.cacheMd5(existCacheMd5);
        }
    }

    @Override
    public String tag() {
        return TAG_OTHER_FG;
    }

    /**
     * Throws when there is no host context. Otherwise it configures Coral logging (verbose level,
     * file logging unless LogImpl disables it), initialises Coral and PingPong, and sets the flag
     * last.
     */
    private void initOtherSDK() {
        final Context host = AppContexts.host();
        if (null == host) {
            throw new IllegalStateException("context is null.");
        }
        if (!sOtherSDKInited.get()) {
            LogConfig logConfig = new LogConfig();
            logConfig.level = LogLevel.kVerbose.getCode();
            logConfig.logDir = LogConfig.getDefaultLogDir(host, true);
            logConfig.enableLogToFile = !LogImpl.isDisableLogToFile();
            CoralInitConfig initConfig = new CoralInitConfig.Builder()
                    .logConfig(logConfig)
                    .defaultSoLoader()
                    .build();
            CoralManager.init(host, initConfig);
            CoralLog.enableConsoleLog(LogImpl.isDebug());
            PingPong.initSDK(host, false);
            // Set only after all three inits return, so an exception leaves the flag false and the
            // next open tries again.
            sOtherSDKInited.set(true);
        }
    }

    /**
     * True when either cache value is empty, meaning no pack has been shown for this session yet.
     */
    private boolean needJump() {
        return TextUtils.isEmpty(session.cacheUrl()) || TextUtils.isEmpty(session.cacheMd5());
    }
}
