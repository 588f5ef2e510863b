/*
 * A process-wide singleton holds one ResSetting per resource type and decides whether a JS bundle
 * can be served from disk or must be downloaded. It starts one ResDownloadTask per URL not already
 * in flight and relays finished results to registered listeners. init must run for a type before
 * any lookup that uses getResSetting, because those lookups dereference the setting directly. A
 * bundle lives at cachePath/bid/md5(url)/. Its records are preference keys "version_" plus the
 * relative path, "time_" plus the relative path, and "version_URLMD5" plus bid. ResDownloadTask
 * writes these keys and the getters here read them.
 */
package com.tencent.up.nb.core.resdownload;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tencent.mtt.hippy.utils.MD5Utils;
import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.manager.ResFileManager;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 资源包统一管理类
 * 
 *
 */
public class ResManager {
    private static final String TAG = "ResManager";
    public static final String TYPE_JSBUNDLE = "jsbundle";
    private static ResManager mInstance;
    /**
     * Keyed by resource type; the first init for a type wins.
     */
    private HashMap<String, ResSetting> settingHashMap = new HashMap<>();
    /**
     * 资源包下载及时改造回调接口
     */
    protected final ArrayList<IResDealResultListener> mListeners = new ArrayList<IResDealResultListener>();
    /**
     * URLs with a task in flight. A URL is added in startDownloadTask and removed in
     * onResStateChanged when the task reports back.
     */
    private HashSet<String> downloadingUrl = new HashSet<>();

    /**
     * 获取实例
     * 
     * @return ResManager实例
     */
    public static synchronized ResManager getInstance() {
        if (mInstance == null) {
            mInstance = new ResManager();
        }
        return mInstance;
    }

    /**
     * KEY_URL itself begins with KEY_VERSION, so any scan for version records must exclude it, as
     * getAllResVersion does.
     */
    public static final String KEY_VERSION = "version_";
    public static final String KEY_TIME = "time_";
    public static final String KEY_URL = "version_URLMD5";

    /**
     * 初始化资源包设置，同时创建资源包下载目录对应于Context目录下&
     * @param context
     * @param resType 资源包类型
     * @param cachePath 资源包下载存放目录
     */
    public void init(Context context, String resType, String cachePath) {
        // A later init with another context or cache path leaves an existing setting for that type
        // unchanged.
        ResSetting resSetting = settingHashMap.get(resType);
        if(resSetting == null) {
            resSetting = new ResSetting(context, resType, cachePath);
            settingHashMap.put(resType, resSetting);
        }
    }

    public ResSetting getResSetting(String resType) {
        return settingHashMap.get(resType);
    }
    /**
     * 校验并下载js资源包
     * 
     * @param downloadUrl
     * @param fileMd5
     * @param bid业务ID，用来区分同一业务下的资源包，相同侧认为是同一个包
     * @return 本地可用包的配置；需要下载时返回null
     */
    public ConfigBean checkAndDownloadRes(String downloadUrl, String fileMd5,String bid, boolean useCache, boolean firstLoad) {
        TLog.i(TAG, "checkAndDownloadRes() called with: downloadUrl = [" + downloadUrl + "], fileMd5 = [" + fileMd5 + "], moduleId = ["
                + bid + "], useCache = [" + useCache + "]");
        // With no business id, the URL's MD5 serves as the id, giving a path like "<md5>/<md5>".
        if (TextUtils.isEmpty(bid)) {
            bid = MD5Utils.getMD5(downloadUrl);
        }
        String bundleId = bid + File.separator + MD5Utils.getMD5(downloadUrl);
        // 1. 检查当前包确认可用性；可用则直接结束
        String localPath = ResManager.getInstance().getLoaclResPath(TYPE_JSBUNDLE,bundleId);
        ConfigBean currentBundleConfig = ResFileManager.getConfig(localPath);
        // Serves the exact package for this URL only when caching is allowed, its config has a
        // moduleId and the URL is non-empty. requireDownload false tells the caller nothing more
        // is needed.
        if (useCache && !TextUtils.isEmpty(currentBundleConfig.moduleId) && !TextUtils.isEmpty(downloadUrl)) {
            // 当前包存在并校验可用
            currentBundleConfig.path = localPath;
            currentBundleConfig.requireDownload = false;
            TLog.d(TAG, "本地有downloadUrl缓存: " + currentBundleConfig.moduleId + ' ' + downloadUrl);
            return currentBundleConfig;
        }

        // 2. 优先加载原有的bid的js包, 等待新包到了替换原有的
        String localMD5 = ResManager.getInstance().getLoaclResMD5(TYPE_JSBUNDLE, bid);
        ConfigBean lastCachedBundleConfig;
        // On a non-first load, falls back to the last package completed under this bid.
        // requireDownload true tells the caller a newer one is still wanted, but this path starts
        // no download itself.
        if (!firstLoad && !TextUtils.isEmpty(localMD5)) {
            String lastDownloadedUrlRelativePath = bid + "/" + localMD5;
            String lastDownloadedUrlLocalPath = ResManager.getInstance().getLoaclResPath(TYPE_JSBUNDLE,lastDownloadedUrlRelativePath);
            lastCachedBundleConfig = ResFileManager.getConfig(lastDownloadedUrlLocalPath);
            if (!TextUtils.isEmpty(lastCachedBundleConfig.moduleId)) {
                lastCachedBundleConfig.requireDownload = true;
                lastCachedBundleConfig.path = lastDownloadedUrlLocalPath;
                TLog.d(TAG, "本地没有downloadUrl缓存，加载相同moduleId下的旧包: " + lastCachedBundleConfig.moduleId + ' ' + downloadUrl);
                return lastCachedBundleConfig;
            }
        }

        // 3. 下载当前包并更新本地记录
        downloadJsBundle(downloadUrl, fileMd5, bid, useCache);
        // Null means nothing usable is on disk yet; the outcome arrives later through
        // IResDealResultListener.
        return null;
    }

    public void downloadJsBundle(final String url, final String fileMd5, String bid, boolean useCache) {
        TLog.w(TAG, "downloadJsBundle() called with: downloadUrl = [" + url + "], fileMd5 = [" + fileMd5
                + "], moduleId = [" + bid + "], useCache = [" + useCache + "]");
        // The version is always "1" and the cache flag becomes "1" or "0". startDownloadTask
        // reorders these into the task's expected order: url, md5, path, cache flag, version.
        startDownloadTask(TYPE_JSBUNDLE, url, fileMd5, bid + File.separator + MD5Utils.getMD5(url), "1", useCache ? "1" : "0");
    }

    /**
     * 创建一个下载任务，会自动根据情况，如果文件存在，不会去进行下载，而是会直接通知监听变化
     * 
     * @param type 资源包类型
     * @param url 下载地址
     * @param md5 下载文件的MD5
     * @param bid 下载文件的业务标识
     * @param version 版本号
     * @param useCache
     */
    private void startDownloadTask(String type, String url, String md5, String bid, String version, String useCache) {
        // A second request for the same URL is dropped; the running task's listener callback
        // serves both requests.
        if(downloadingUrl.contains(url)) {
            TLog.w(TAG, "startDownloadTask downloadUrl = [" + url + "], isdownloading,do not need start");
            return;
        }
        ResSetting resSetting = getResSetting(type);
        downloadingUrl.add(url);
        ResDownloadTask downLoadTask = new ResDownloadTask(resSetting);
        // The thread pool lets several packages download in parallel instead of queueing on the
        // serial default executor.
        downLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, md5, bid, useCache, version);
    }

    /**
     * 获取本地资源包的版本号
     * 
     * @param type 资源包类型
     * @param bid 资源包业务ID
     * @return 本地资源包版本号
     */
    public long getResVersion(String type, String bid) {
        // A missing or non-numeric record yields 0.
        ResSetting resSetting = getResSetting(type);
        String version = resSetting.getSharedPreferences().getString(KEY_VERSION + bid, "0");
        try {
            return Long.parseLong(version);
        } catch (final Exception e) {
            TLog.e(TAG, "checkH5Zip " + e);
            return 0;
        }
    }

    /**
     * 获取本地资源包路径
     * 
     * @param type 资源包类型
     * @param bid 资源包业务ID
     * @return
     */
    public String getLoaclResPath(String type, String bid) {
        ResSetting resSetting = getResSetting(type);
        // For example, cache path ".../jsbundle/" and bid "abc/f00" give ".../jsbundle/abc/f00/".
        return resSetting.getCachePath() + bid + "/";
    }

    public long getLoaclResCreatTime(String type, String bid) {
        return getInstance().getResSetting(type).getSharedPreferences().getLong(KEY_TIME + bid, 0);
    }

    public String getLoaclResVersion(String type, String bid) {
        return getInstance().getResSetting(type).getSharedPreferences().getString(KEY_VERSION + bid, "");
    }
    
    public String getLoaclResMD5(String type, String bid) {
        return getInstance().getResSetting(type).getSharedPreferences().getString(KEY_URL + bid, "");
    }

    /**
     * Treats every preference key that contains "version_" but does not start with
     * "version_URLMD5" as a version record. It drops records whose zip is gone and returns the
     * rest. For example, "version_abc/f00" = "1" is checked against cachePath + "abc/f00/1.zip".
     */
    public Map<String, String> getAllResVersion(String type) {
        Map<String, ?> versionMap = getResSetting(type).getSharedPreferences().getAll();
        Map<String, String> configMap = new HashMap<>();
        if (versionMap != null) {
            Set<String> keys = versionMap.keySet();
            for (String key : keys) {
                String localPath = getResSetting(type).getCachePath();
                // Concatenation turns any stored value type into its string form.
                String version = "" + versionMap.get(key);
                String fileName;
                if (!TextUtils.isEmpty(key) && key.contains(KEY_VERSION) && !key.startsWith(KEY_URL)) {
                    String assetKey = key.replace(KEY_VERSION, "");
                    if (!TextUtils.isEmpty(key)) {
                        // The key without prefixes is what ResDownloadTask used as its relative
                        // path, so it locates the package directory.
                        key = key.replaceAll(KEY_VERSION, "").replaceAll(KEY_TIME, "");
                    }
                    fileName = localPath + key + "/" + version;
                    try {
                        File zipFile = new File(fileName + ".zip");
                        if (!zipFile.exists()) {
                            getResSetting(type).getSharedPreferences().edit().remove(KEY_VERSION + key).commit();
                            getResSetting(type).getSharedPreferences().edit().remove(KEY_TIME + key).commit();
                        } else {
                            configMap.put(assetKey, version);
                        }
                    } catch (final Exception e) {
                        TLog.e(TAG, "versionMaptoJson " + fileName + ", " + e);
                    }
                }
            }
        }
        return configMap;
    }

    public void deleteResFile(String cacheDir, String bid) {
        // Removes both a sibling zip named bid.zip and the directory bid/ under cacheDir.
        String fileName = cacheDir + bid + ".zip";
        String dir = cacheDir + bid + "/";
        TLog.d(TAG, "fileName=" + fileName);
        File file = new File(fileName);
        try {
            if (file.exists()) {
                TLog.d(TAG, "file " + file.getName() + " deleted");
                file.delete();
            }
            File dirFile = new File(dir);
            FileUtil.deleteDir(dirFile);
        } catch (final Exception e) {
            TLog.e(TAG, "delete old file  failed ");
        }
    }
    
    /**
     * 添加下载文件的监听
     */
    public synchronized void addListener(final IResDealResultListener listener) {
        // Duplicate registrations are ignored, so each listener is called once per result.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * 移除下载文件的监听
     */
    public synchronized void removeListener(final IResDealResultListener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Called from onPostExecute. Clearing the in-flight mark first allows the same URL to be
     * requested again, even from inside a listener.
     */
    protected synchronized void onResStateChanged(String url, int result, String path) {
        if (downloadingUrl.contains(url)) {
            downloadingUrl.remove(url);
        }
        // Iterating over a copy lets a listener remove itself during the callback without
        // disturbing the loop.
        List<IResDealResultListener> listeners = new ArrayList<IResDealResultListener>(mListeners);
        for (IResDealResultListener listener : listeners) {
            listener.onResDownloadFinish(url, result, path);
        }
    }

}
