/*
 * Resolves storage paths for the SDK: a subdirectory of internal files, the downloaded-package
 * root under a partition id, and resource paths delegated to ResManager under the jsbundle type.
 * The partition id from setPatitionId is part of every path from getNBPath, so it must be set
 * before those paths are computed. deleteRecursive removes a file or directory tree and also
 * clears a plain file that blocks a directory.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;

/**
 * <p>
 * 文件
 */

public class Files {
    private static final String TAG = "Files";
    private static String mPatitionId = "game";
    
    private Files(){}


    /**
     * 返回私有路径下的文件路径
     */
    public static String getInnerFilesDir(String subDir) {
        Context context = AppContexts.host();
        if (null == context) {
            TLog.d(TAG, "getInnerFilesDir, context is null");
            return null;
        }
        File fileRoot = context.getFilesDir();
        String path = fileRoot.getAbsolutePath() + File.separator + subDir;
        File file = new File(path);
        if (file.exists()) {
            // A plain file already at the target path is deleted so the directory can take its
            // place.
            if (!file.isDirectory()) {
                deleteRecursive(file);
                file.mkdirs();
            }
        } else {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 下载的js包存路径
     */
    public static String getNBPath() {
        return getPathRootDir("/nb/");
    }

    public static String getLocalNBPackagePath() {
        // The current session's module id picks the folder, and without a session the GRobotSDK
        // folder is used; the subpath is the module id plus the MD5 that ResManager has recorded
        // for it.
        Session session = Sessions.get("current_session");
        if (session != null) {
            return ResManager.getInstance().getLoaclResPath("jsbundle",
                    session.moduleId() +
                            File.separator +
                            ResManager.getInstance().getLoaclResMD5("jsbundle", session.moduleId()));
        } else {
            return ResManager.getInstance().getLoaclResPath("jsbundle",
                    "GRobotSDK" +
                            File.separator +
                            ResManager.getInstance().getLoaclResMD5("jsbundle", "GRobotSDK"));
        }
    }

    public static String getLocalFilePath(String moduleId, String fullName) {
        return ResManager.getInstance().getLoaclResPath("jsbundle",
                moduleId +
                        File.separator +
                        fullName);
    }

    public static void setPatitionId(String id){
        // Only the default value game, or an empty one, can be replaced, so the first other id
        // sticks: setting a and then b leaves a.
        if(TextUtils.isEmpty(mPatitionId) || "game".equals(mPatitionId)){
            mPatitionId = id;
        }
    }


    /**
     * 递归删除文件
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // listFiles can return null, and is skipped then; children are deleted first because a
            // directory must be empty before its own delete succeeds.
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }


    private static String getPathRootDir(String subDir) {
        Context context = AppContexts.host();
        if (null == context) {
            return null;
        }

        String rootPath = null;
        // Uses external app storage when it is mounted and internal storage otherwise; if
        // getExternalFilesDir gives null, the result is null with no fallback. Example: partition
        // game and subDir /nb/ give <filesDir>/game/nb/.
        if (Files.isSDCardExistAndCanWrite()) {
            File fileRoot = context.getExternalFilesDir(null);
            if (null != fileRoot) {
                rootPath = fileRoot.getAbsolutePath() + File.separator + mPatitionId + subDir;
            }
        } else {
            File fileRoot = context.getFilesDir();
            rootPath = fileRoot.getAbsolutePath() + File.separator + mPatitionId + subDir;
        }
        return rootPath;
    }

    /**
     * 判断 sd card 是否存在
     */
    public static boolean isSDCardExistAndCanWrite() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
