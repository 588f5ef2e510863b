/*
 * Fetches one zipped resource package, checks its MD5, records its version and time in the type's
 * SharedPreferences and extracts it into its own directory under the type's cache path. When
 * caching is on, doInBackground first reuses a zip whose version is not newer than the recorded
 * one. It then tries a bundled default package, copied from an SD directory or from assets. Only
 * after that does it download the URL over HTTP. Every accepted file passes through upZipFile,
 * which verifies, records, extracts and prunes sibling package directories. onPostExecute returns
 * the result code and directory to ResManager, which clears the in-flight URL and notifies
 * listeners.
 */
package com.tencent.up.nb.core.resdownload;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.GZipUtil;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 资源包下载任务
 * 
 *
 */
public class ResDownloadTask extends AsyncTask<String, Integer, Integer> {

    private static final String TAG = "ResDownloadTask";
    /**
     * Supplies the cache root, context, resource type and preferences;
     * ResManager.startDownloadTask passes the setting registered for the type.
     */
    private ResSetting resSetting;

    /**
     * Codes of zero or more mean the package is ready and negative codes mean failure, matching
     * what IResDealResultListener expects.
     */
    public static final int STATE_FILE_DOWNLOAD_CHECKED = 0; // 下载成功
    public static final int STATE_FILE_EXISTS_CHECKED = 1; // 本地文件已存在
    public static final int STATE_FILE_DOWNLOAD_FAILED = -1; // 下载失败
    public static final int STATE_FILE_CHECK_FAILED = -2; // 下载成功文件MD5校验失败
    public static final int STATE_FILE_CREATE_FAILED = -3; // 创建文件失败
    
    /**
     * Package directory, kept as a field because onPostExecute reports it to listeners after the
     * background work ends.
     */
    private String path;

    private String md5;

    private String version;

    private String relativePath;

    /**
     * Kept as a field so onPostExecute can clear this URL from ResManager's in-flight set.
     */
    private String downloadUrl;

    private Boolean useCache;
    
    /**
     * Loaded lazily on the worker thread; every later step reads and writes version records
     * through it.
     */
    private SharedPreferences mSharedPreferences;

    public ResDownloadTask(ResSetting resSetting) {
        this.resSetting = resSetting;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * 
     * @param params 下载地址、MD5、相对路径、是否使用缓存、版本号
     * @return 0 :下载成功文件MD5校验成功; = -1 :下载失败; = -2 :下载成功文件MD5校验失败; = -3 :创建目录失败
     */
    @Override
    protected Integer doInBackground(String... params) {
        if(mSharedPreferences == null) {
            mSharedPreferences = resSetting.getSharedPreferences();
        }
        // Argument order follows ResManager.startDownloadTask: url, md5, relative path, cache
        // flag, version. The cache flag sits at index 3 and the path at index 2.
        downloadUrl = params[0];
        md5 = params[1];
        // Only the exact string "1" enables the cache; anything else, including null, goes
        // straight to the network.
        useCache =  "1".equals(params[3]);
        relativePath = params[2];
        version = params[4];
        // For example, cache path ".../jsbundle/" and relative path "abc/f00" give
        // ".../jsbundle/abc/f00/".
        path = resSetting.getCachePath() + relativePath + "/";
        TLog.d(TAG, "path: " + relativePath + " "+ path);
        File dir = new File(path);
        try{
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch(Exception e) {
            TLog.e(TAG, "doInBackground mkdirs" + e);
            return STATE_FILE_CREATE_FAILED;
        }
        // The zip is named after the version inside the package directory, for example
        // ".../abc/f00/1.zip". downloadJsBundle always passes "1".
        String fileName = path + version + ".zip";
        // A package that was never recorded reads as "0".
        String oldVersion = mSharedPreferences.getString(ResManager.KEY_VERSION + relativePath, "0");
        File file = new File(fileName);
        if (useCache) {
            try {
                // Cached reuse needs both a numeric version and an existing zip. New "1" against
                // stored "1" reuses the zip, but against the default "0" it does not. A
                // non-numeric version throws and falls through to the bundled copy.
                int newVersion = Integer.parseInt(version);
                if (newVersion <= Integer.parseInt(oldVersion) && file.exists()) {
                    //本地文件可用
                    return upZipFile(path, file, relativePath, md5, version);
                }
            } catch (Exception e) {
                e.toString();
                TLog.e(TAG, "doInBackground version " + version + ", " + oldVersion);
            }
        
            TLog.d(TAG, "doInBackground no file cache " + relativePath);
            try {
                //拷贝本地文件
                File localFile = null;
                // 2 表示默认包放在SD卡目录下，否则从assets拷贝
                if (GlobalUtil.getInstance().defaultPackageType() == 2) {
                    // The bundled copy overwrites the same zip path the download would use, so
                    // later runs can find it as a cache.
                    String filePath = GlobalUtil.getInstance().defaultPackageSDDir() + File.separator + relativePath + ".zip";
                    localFile = FileUtil.copyFiles2SD(resSetting.getContext(), filePath, fileName);
                } else {
                    // The assets lookup path is resType/relativePath.zip, for example
                    // "jsbundle/abc/f00.zip".
                    String filePath = resSetting.getResType() + File.separator + relativePath + ".zip";
                    localFile = FileUtil.copyAssetesFiles2SD(resSetting.getContext(), filePath, fileName);
                }
                // A missing or zero-length copy is skipped, and control continues to the network
                // download.
                if (localFile != null && localFile.exists() && localFile.length() != 0) {
                    TLog.d(TAG, "copyAssetsFiles: " + relativePath);
                    int localResult = upZipFile(path, localFile, relativePath, md5, version);
                    // An MD5 mismatch falls through to the network so a correct package can still
                    // be fetched; any other result is final. An exception from extraction also
                    // lands in the catch and then downloads.
                    if (localResult != STATE_FILE_CHECK_FAILED) {
                        return localResult;
                    }
                }
            } catch (Exception e) {
                TLog.e(TAG, "assetesFile " + e);
            } 
        }
        // Reached when caching is off or neither local source produced an accepted package.
        TLog.d(TAG, "start download: " + downloadUrl);
        InputStream inputStream = null;
        BufferedInputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Five-second connect and read timeouts; a timeout throws and ends in
            // STATE_FILE_DOWNLOAD_FAILED.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            // 取得inputStream，并将流中的信息写入SDCard
            inputStream = conn.getInputStream();
            if (!file.exists() && !file.createNewFile()) {
                file.createNewFile();
            }
            // FileOutputStream truncates any existing zip, so a stale or rejected file is
            // overwritten from the first byte.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int countRead;
            int countLength = 0;
            in = new BufferedInputStream(inputStream);
            while ((countRead = in.read(buffer)) != -1) {
                // 直接输出到创建的文件中
                out.write(buffer, 0, countRead);
                // Progress is the running byte total, not a percentage, because the content length
                // is never read.
                countLength += countRead;
                publishProgress(countLength);
            }
            TLog.d(TAG, "download done");
            return upZipFile(path, file, relativePath, md5, version);
        } catch (Exception e) {
            e.toString();
            TLog.e(TAG, "doInBackground Exception " + e);
            // Every exception in this block maps to -1, including an IOException thrown by
            // upZipFile during extraction.
            return STATE_FILE_DOWNLOAD_FAILED;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        TLog.d(TAG, "onPostExecute result");
        ResManager.getInstance().onResStateChanged(downloadUrl, result, path);
    }

    /**
     * 解压zip包并保存数据
     * 
     * @param path
     * @param file
     * @param bid
     * @param md5
     * @param version
     * @return 0 :下载成功文件MD5校验成功; = -1 :下载失败; = -2 :下载成功文件MD5校验失败
     * @throws IOException
     */
    private int upZipFile(String path, File file, String bid, String md5, String version) throws IOException {
        // Shared by all three sources (cache, bundled copy, download). Preferences are written
        // only after the MD5 check passes, so a rejected file never becomes the recorded version.
        Log.d(TAG, "upZipFile() called with: path = [" + path + "], file = [" + file + "], bid = [" + bid
                + "], md5 = [" + md5 + "], version = [" + version + "]");
        // Clears the version and time records so a later cached run cannot trust a package that is
        // missing.
        if (file == null) {
            mSharedPreferences.edit().remove(ResManager.KEY_VERSION + bid).commit();
            mSharedPreferences.edit().remove(ResManager.KEY_TIME + bid).commit();
            TLog.e(TAG, "onPostExecute file == null");
            return STATE_FILE_DOWNLOAD_FAILED;
        }
        // The MD5 check is skipped in debug mode or when no MD5 was given.
        if (!GlobalUtil.getInstance().isDebug() && !TextUtils.isEmpty(md5)) {
            String md5Value = MD5Util.getFileMD5(file.getAbsolutePath());
            if (!TextUtils.equals(md5Value, md5)) {
                mSharedPreferences.edit().remove(ResManager.KEY_VERSION + bid).commit();
                mSharedPreferences.edit().remove(ResManager.KEY_TIME + bid).commit();
                file.delete();
                TLog.d(TAG, md5Value + "--+" + file.getAbsolutePath() + "-md5===" + md5);
                return STATE_FILE_CHECK_FAILED;
            }
        }
        // The version and time are recorded before extraction, so a failing extraction still
        // leaves them set and the IOException reaches the caller.
        mSharedPreferences.edit().putString(ResManager.KEY_VERSION + bid, version).commit();
        mSharedPreferences.edit().putLong(ResManager.KEY_TIME + bid, System.currentTimeMillis()).commit();
        upZipH5Cache(file, path);
        // Relative paths from downloadJsBundle look like "moduleId/urlMd5"; a path without "/"
        // skips pruning.
        String []str = bid.split("/");
        if (str != null && str.length > 1){
            // The hash of the module's previously recorded package, read before it is replaced at
            // the end of this block.
            String localMD5 = ResManager.getInstance().getLoaclResMD5(resSetting.getResType(), str[0]);
            TLog.d(TAG, "upZipFile localUrl " + localMD5);
            File dir = new File(ResManager.getInstance().getLoaclResPath(resSetting.getResType(), str[0]));
            TLog.d(TAG, "dir: " + dir);
            String [] fileName = dir.list();
            for(int i = 0; i < fileName.length; i ++){
                // Keeps only the previous package and the new one. For example, with entries a, b
                // and c, previous a and new c, only b is deleted.
                if (fileName[i] != null && !fileName[i].equals(localMD5) && !fileName[i].equals(str[1])) {
                    File clearFile = new File(ResManager.getInstance().getLoaclResPath(resSetting.getResType(), str[0] +"/"+fileName[i]));
                    if (clearFile.exists()) {
                        TLog.d(TAG, "upZipFile deleteDir "+ clearFile.getAbsolutePath());
                        FileUtil.deleteDir(clearFile);
                    }  
                }
            }
            // Records the new package as the module's current one. Because this runs after
            // pruning, the previous package survives one more round.
            mSharedPreferences.edit().putString(ResManager.KEY_URL + str[0] , str[1]).commit();
        }
        return STATE_FILE_DOWNLOAD_CHECKED;

    }

    /**
     * 解压缩功能. 将zipFile文件解压到folderPath目录下.
     * 
     * @throws IOException
     */
    private ArrayList<String> upZipH5Cache(File file, String path) throws IOException {
        // A file name without ".zip" gets the suffix appended before extraction.
        if (file != null && !file.getName().endsWith(".zip")) {
            File nFile = new File(file.getAbsoluteFile() + ".zip");
            try {
                file.renameTo(nFile);
            } catch (final Exception e) {
                e.toString();
                TLog.e("GZipUtil", "upZipH5Cache" + e);
            }
        }

        // Extracts into the package directory; upZipFile ignores the returned list.
        return GZipUtil.upZipFile(file, path);

    }

}
