/*
 * Downloads every pack listed in the remote packageConfig, one after another, into per-module
 * folders under grobot/preload. pregressIndex is the cursor for the list: download() starts at
 * entry 0 on a background thread. Each onHttpResponse records a finished pack in settings_grobot
 * and then starts the next entry. IS_RUNNING stays true until the last entry is handled. Each pack
 * is written to a .temp file first and renamed to .zip once done, and only the url/md5 of a
 * renamed or already present zip are stored as the module's default pack.
 */
package com.tencent.grobot.biz.preload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Encrpyt;
import com.tencent.grobot.system.Files;
import com.tencent.grobot.system.HTTPS;
import com.tencent.grobot.system.Threads;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PreloadBusiness extends SessionBusiness<PreLoadSession> implements HTTPS.Listener {
    private static final String TAG = "PreloadBusiness";
    private static final String SUFFIX_ZIP = ".zip";
    private static final String SUFFIX_TEMP = ".temp";

    /**
     * Shared across instances so a second preload() is ignored while a run is in progress.
     */
    private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);

    /**
     * Returns quietly without a host context or while a run is active. A config that fails to
     * parse throws IllegalStateException to the caller.
     */
    public static void preload() {
        if (AppContexts.host() == null) {
            TLog.d(TAG, "open no context");
            return;
        }
        if (IS_RUNNING.get()) {
            TLog.d(TAG, "preload is still running.");
            return;
        }
        String configJson = JNIManager.getStringFromRemote("packageConfig");
        try {
            PreLoadSession session = PreLoadSession.parse(configJson);
            new PreloadBusiness(session).download();
        } catch (SessionsException e) {
            throw new IllegalStateException("Preload Failed.");
        }
    }

    public PreloadBusiness(PreLoadSession session) {
        super(session);
    }

    /**
     * No request step: the pack list comes entirely from the remote config.
     */
    @Override
    public void request() {

    }

    @Override
    public String tag() {
        return null;
    }

    /**
     * Always returns false, because work continues asynchronously. An empty list just clears
     * IS_RUNNING.
     */
    @Override
    public boolean download() {
        if (!session.bizList.isEmpty()) {
            IS_RUNNING.set(true);
            Threads.bgThread().post(new Runnable() {
                @Override
                public void run() {
                    pregressIndex.set(0);
                    downloadBiz(session.bizList.get(pregressIndex.get()));
                }
            });
        } else {
            IS_RUNNING.set(false);
        }
        return false;
    }

    /**
     * Called both by HTTPS and directly by downloadBiz, always for the entry at pregressIndex.
     * Whatever the status, it then moves to the next entry, so one failed pack does not stop the
     * run.
     */
    @Override
    public void onHttpResponse(int status, String url) {
        TLog.d(TAG, "download finish, code="+status);
        if (status == 0) {
            int index = pregressIndex.get();
            if (index < session.bizList.size()) {
                PreLoadSession.Biz biz = session.bizList.get(index);
                Context host = AppContexts.host();
                if (host == null) {
                    throw new IllegalStateException("context is null.");
                }
                // Paths must be built exactly as in downloadBiz, otherwise the url comparisons
                // below never match and nothing is committed.
                boolean isOriented = !TextUtils.isEmpty(biz.oriented);
                String rootPath;
                if (!isOriented) {
                    rootPath = Files.getInnerFilesDir("grobot"+File.separator+"preload"+ File.separator+biz.id);
                } else {
                    rootPath = Files.getInnerFilesDir("grobot"+File.separator+"preload"+File.separator+biz.id+"_"+biz.oriented);
                }
                String hashUrl = Encrpyt.md5(biz.url);
                File fZipFile = new File(rootPath, hashUrl+SUFFIX_ZIP);
                File fTempFile = new File(rootPath, hashUrl+SUFFIX_TEMP);
                // The zip path means the pack was already present; the temp path means a fresh
                // download that still needs its rename.
                if (fZipFile.getAbsolutePath().equals(url)) {
                    commitDownloaded(host, biz, isOriented);
                } else if (fTempFile.getAbsolutePath().equals(url)) {
                    // A failed rename leaves the pack uncommitted, and the temp file is deleted on
                    // the next run.
                    if (fTempFile.renameTo(fZipFile)) {
                        commitDownloaded(host, biz, isOriented);
                    }
                }
            }
        }
        // Example with three entries: after index 2 the counter becomes 3, which is not below 3,
        // so the run ends and IS_RUNNING is cleared.
        int index = pregressIndex.incrementAndGet();
        if (index < session.bizList.size()) {
            PreLoadSession.Biz biz = session.bizList.get(index);
            downloadBiz(biz);
        } else {
            IS_RUNNING.set(false);
        }
    }

    /**
     * Index of the entry being processed; it is reset on the background thread and advanced in
     * each response.
     */
    private final AtomicInteger pregressIndex = new AtomicInteger(0);

    /**
     * Keys are suffixed with the orientation when there is one. The plain pair, for example
     * default_url_module_GRobotSDK, is what OtherBusiness.loadExistPack falls back to.
     */
    private void commitDownloaded(Context host, PreLoadSession.Biz biz, boolean hasOriented) {
        SharedPreferences sharedPreferences = host.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String url;
        String md5;
        if (hasOriented) {
            url = "default_url_module_" + biz.id + "_" + biz.oriented;
            md5 = "default_md5_module_" + biz.id + "_" + biz.oriented;
        } else {
            url = "default_url_module_" + biz.id;
            md5 = "default_md5_module_" + biz.id;

        }
        editor.putString(url, biz.url);
        editor.putString(md5, biz.md5);
        editor.apply();
    }

    /**
     * Files go to grobot/preload/<id> or grobot/preload/<id>_<oriented>, named by the MD5 of the
     * url. An entry missing id, url or md5 is reported as status -1, so the chain moves on
     * synchronously.
     */
    private void downloadBiz(PreLoadSession.Biz biz) {
        if (TextUtils.isEmpty(biz.id) || TextUtils.isEmpty(biz.url) || TextUtils.isEmpty(biz.md5)) {
            onHttpResponse(-1, "");
            return;
        }
        String rootPath;
        if (TextUtils.isEmpty(biz.oriented)) {
            rootPath = Files.getInnerFilesDir("grobot"+File.separator+"preload"+File.separator+biz.id);
        } else {
            rootPath = Files.getInnerFilesDir("grobot"+File.separator+"preload"+File.separator+biz.id+"_"+biz.oriented);
        }
        String hashUrl = Encrpyt.md5(biz.url);
        File fZipFile = new File(rootPath, hashUrl+SUFFIX_ZIP);
        File fTempFile = new File(rootPath, hashUrl+SUFFIX_TEMP);
        // An existing regular zip counts as done without any network call. A directory at that
        // path is removed together with the temp file, and the pack is fetched again.
        if (fZipFile.exists()) {
            if (fZipFile.isFile()) {
                onHttpResponse(0, fZipFile.getAbsolutePath());
            } else {
                Files.deleteRecursive(fZipFile);
                Files.deleteRecursive(fTempFile);
                HTTPS.download(biz.url, fTempFile.getAbsolutePath(), PreloadBusiness.this);
            }
        } else {
            // A leftover temp file is stale, so it is deleted before a new download writes to the
            // same path.
            if (fTempFile.exists()) {
                Files.deleteRecursive(fTempFile);
            }
            HTTPS.download(biz.url, fTempFile.getAbsolutePath(), PreloadBusiness.this);
        }
    }
}
