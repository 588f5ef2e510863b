/*
 * Manages the downloadable page pack for one session. request() asks the v2 loader for the latest
 * pack info and falls back once to the v1 loader if v2 reports an error. onReceivePackInfo then
 * either downloads the pack or reuses the local copy. Every successful path ends in
 * onNBPackageDownloadSucc, which saves the pack url and MD5 per module in shared preferences and,
 * in show mode, jumps to the page once. loadExistPack reads those saved values back and falls back
 * to the subclass's bundled default pack.
 */
package com.tencent.grobot.biz.xy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.tencent.coral.log.CoralLog;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.common.ReportUtils;
import com.tencent.grobot.pack.IPackLoader;
import com.tencent.grobot.pack.PackListener;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.pack.PackageInfo;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Files;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class XYBaseBusiness<T extends Session> extends SessionBusiness<T> implements IResDealResultListener,
        PackListener {
    private static final String TAG = "XYBaseBusiness";

    public static final String TAG_FG = "TAG_XY_FG";

    /**
     * Closes the current session only when it is an XY session, using the same fragment tag that
     * tag() returns; the report and log flush steps run whatever the current session is.
     */
    public static void close() {
        Session session = Sessions.get("current_session");
        if (session instanceof XYBaseSession) {
            String oid = session.moduleName();
            boolean done = closeSession(session, oid, TAG_FG);
            TLog.d(TAG, "close, module=" + oid + ", done=" + done);
        }
        ReportUtils.reportStayTime();
        ReportUtils.stopReport();
        CoralLog.flushFileLog();
    }

    /**
     * The subclass assigns both loaders, and both report back through onReceivePackInfo. request()
     * needs v2Loader to be set, and a v2 failure needs v1Loader to be set.
     */
    protected PackLoaderV1 v1Loader;
    protected PackLoaderV2 v2Loader;

    protected static final int TYPE_BUSINESS_PRELOAD = 0;
    protected static final int TYPE_BUSINESS_SHOW = 1;

    /**
     * Show mode jumps to the pack page once it is ready. In preload mode, pack info is acted on
     * only when the reply is flagged, and even then the pack is saved without jumping.
     */
    protected int businessType = TYPE_BUSINESS_SHOW;

    /**
     * Set after the first successful jump so that a later download success does not jump again.
     * For example, show() jumps to the saved pack, then a newer pack arrives and is only saved.
     */
    protected final AtomicBoolean hasJump = new AtomicBoolean(false);

    public XYBaseBusiness(T session) {
        super(session);
    }

    /**
     * Returns url then MD5; loadExistPack reads both indexes, so the array needs two elements.
     */
    protected abstract String[] loadDefaultPack();

    @Override
    public void request() {
        v2Loader.request();
    }

    @Override
    public boolean download() {
        // Registered before the download starts so that onResDownloadFinish receives its finish. A
        // true result from the superclass is handled as an immediate success.
        ResManager.getInstance().addListener(this);
        boolean done = super.download();
        if (done) {
            this.onNBPackageDownloadSucc();
        }
        return done;
    }

    @Override
    public boolean jump() {
        boolean done = super.jump();
        if (done) {
            this.hasJump.set(true);
        }
        return done;
    }

    @Override
    public void onReceivePackInfo(IPackLoader loader, int retCode, PackageInfo info, boolean serverError) {
        if (retCode == 0) {
            TLog.d(TAG, "onReceivePackInfo md5 " + info.fileMD5 + " version: " + info.versionNo + " fileName "
                    + info.fileName + " forced " + serverError);
            // serverError forces handling even in preload mode. An empty download url skips the
            // reply entirely and leaves the session's url and MD5 unchanged.
            boolean jump = serverError || this.businessType == TYPE_BUSINESS_SHOW;
            if (!TextUtils.isEmpty(info.downloadUrl) && jump) {
                this.session.url(info.downloadUrl);
                this.session.md5(info.fileMD5);

                if (this.needDownloadPackage(info)) {
                    download();
                } else {
                    onNBPackageDownloadSucc();
                }
            }
        } else if (loader == v2Loader) {
            TLog.d(TAG, "v2 download error, code=" + retCode);
            v1Loader.request();
        }
    }

    @Override
    public void onResDownloadFinish(String url, int rtnValue, String ret) {
        TLog.d(TAG, "onResDownloadFinish state = " + rtnValue);
        // A non-negative value counts as success. Finishes for other urls are ignored and keep the
        // listener; for this pack's url the listener is removed, success or not.
        if (!TextUtils.equals(url, this.session.url())) {
            return;
        }
        if (rtnValue >= 0) {
            TLog.d(TAG, "onResDownloadFinish url = " + url + " done!");
            this.onNBPackageDownloadSucc();
        }
        ResManager.getInstance().removeListener(this);
    }

    @Override
    public boolean onBackPressed(FragmentActivity activity) {
        TLog.d(TAG, "onBackPressed=" + this.session);
        this.cleanSession(this.session);
        return false;
    }

    @Override
    public String tag() {
        return TAG_FG;
    }

    /**
     * Returns true when a download is needed. That is always the case when the cached local file
     * fails validation; otherwise it is true only when the local info differs from the server info
     * under PackageInfo.equals.
     */
    private boolean needDownloadPackage(PackageInfo info) {
        TLog.d(TAG, "needDownloadPackage");
        PackageInfo localInfo = this.getLocalPackageInfo();
        boolean checkedLocal = this.checkCacheFileValid(localInfo);
        boolean isSameAsLocalPkgInfo = true;
        if (checkedLocal) {
            isSameAsLocalPkgInfo = !localInfo.equals(info);
        }
        return isSameAsLocalPkgInfo;
    }

    /**
     * The resource manager's stored MD5 for the module serves as both the file name and the url
     * MD5. The version is looked up under moduleId/md5, for example GRobotSDK/abc when the stored
     * MD5 is abc.
     */
    private PackageInfo getLocalPackageInfo() {
        Context ctx = AppContexts.host();
        if (ctx == null) {
            throw new IllegalStateException("context is null.");
        }
        String md5 = ResManager.getInstance().getLoaclResMD5("jsbundle", this.session.moduleId());
        String spath = this.session.moduleId() + File.separator + md5;
        PackageInfo pkg = new PackageInfo();
        pkg.versionNo = ResManager.getInstance().getLoaclResVersion("jsbundle", spath);
        pkg.urlMD5 = ResManager.getInstance().getLoaclResMD5("jsbundle", this.session.moduleId());
        pkg.fileName = md5;
        TLog.d(TAG, "getLocalPackageInfo md5 " + pkg.urlMD5 + " version " + pkg.versionNo + " fileName " + pkg.fileName);
        return pkg;
    }

    /**
     * Returns false for a missing file, an MD5 mismatch or any error while hashing. When the info
     * carries no expected MD5, the file's existence alone counts as valid.
     */
    private boolean checkCacheFileValid(PackageInfo info) {
        TLog.d(TAG, "checkCacheFileValid");
        if (info == null) {
            return false;
        }
        String file = Files.getLocalFilePath(this.session.moduleId(), info.fileName);
        if (!new File(file).exists()) {
            TLog.d(TAG, "file no exist, file=" + file);
            return false;
        }
        if (TextUtils.isEmpty(info.fileMD5)) {
            return true;
        }
        try {
            String fileMd5 = MD5Util.getFileMD5(file);
            TLog.d(TAG, "checkCacheFileValid md5=" + fileMd5);
            if (TextUtils.isEmpty(fileMd5) || !fileMd5.equals(info.fileMD5)) {
                return false;
            }
            TLog.d(TAG, "checkCacheFileValid ok.");
            return true;
        } catch (Exception e) {
            TLog.d(TAG, "checkCacheFileValid, ex=" + e);
            return false;
        }
    }

    /**
     * Writes the url and MD5 that loadExistPack later reads; apply() saves them asynchronously.
     */
    private void onNBPackageDownloadSucc() {
        TLog.d(TAG, "onNBPackageDownloadSucc, url=" + this.session.url() + ", md5=" + this.session.md5());
        Context ctx = AppContexts.host();
        if (ctx == null) {
            throw new IllegalStateException("context is null.");
        }
        SharedPreferences.Editor editor = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE).edit();
        editor.putString("url_module_" + this.session.moduleId(), this.session.url());
        editor.putString("md5_module_" + this.session.moduleId(), this.session.md5());
        editor.apply();

        if (this.businessType == TYPE_BUSINESS_SHOW && !this.hasJump.get()) {
            this.jump();
        }
    }

    @Override
    protected void loadExistPack() {
        Context ctx = AppContexts.host();
        if (ctx == null) {
            throw new IllegalStateException("context is null.");
        }
        SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String url = sp.getString("url_module_" + this.session.moduleId(), "");
        String md5 = sp.getString("md5_module_" + this.session.moduleId(), "");
        // If either saved value is missing, both are replaced from loadDefaultPack, which may
        // itself return empty strings.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            String[] urlAndMd5 = this.loadDefaultPack();
            url = urlAndMd5[0];
            md5 = urlAndMd5[1];
        }
        this.session.url(url);
        this.session.md5(md5);
        TLog.i(TAG, "url: " + url + " || md5: " + md5);
    }

}
