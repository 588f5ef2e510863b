/*
 * Plain settings holder for the logger: level code, file and console switches, cache and log
 * directories, encryption flag and retention days. It also resolves a default log directory for a
 * Context and maps the stored int level back to a LogLevel.
 */
package com.tencent.coral.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class LogConfig {
    /**
     * 日志级别
     */
    public int level = LogLevel.kVerbose.getCode();
    /**
     * 是否开启日志写入文件
     */
    public boolean enableLogToFile = false;
    /**
     * 是否开启日志输出到控制台
     */
    public boolean enableLogToConsole = false;
    /**
     * 缓存目录
     */
    public String cacheDir = "";
    /**
     * 日志目录
     */
    public String logDir = "";
    /**
     * 日志加密
     * 默认值：true
     * 参数范围：true：开启加密，false：关闭加密
     */
    public boolean encrypt = true;
    /**
     * 日志保存天数
     */
    public int keepDay = 7;

    /**
     * Subdirectory name used under both external and internal app storage by getDefaultLogDir.
     */
    public static final String LOG_DIR_NAME = "log";
    public static final String CACHE_DIR_NAME = "cache";

    /**
     * Uses external app storage only when externalMode is set, storage is mounted and
     * getExternalFilesDir(LOG_DIR_NAME) is non-null; otherwise it uses filesDir/log. The directory
     * is created if missing, but a failed mkdirs is not reported, and the path is still returned.
     */
    public static String getDefaultLogDir(Context context, boolean externalMode) {
        File root = null;
        if (externalMode
                && Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                && context.getExternalFilesDir(LOG_DIR_NAME) != null) {
            root = context.getExternalFilesDir(LOG_DIR_NAME);
        } else {
            root = new File(context.getFilesDir(), LOG_DIR_NAME);
        }
        if (root != null && !root.exists()) {
            root.mkdirs();
        }
        return root.getAbsolutePath();
    }

    /**
     * Example: level 4 gives kWarning and 6 gives kFatal. Codes 0, 1 and anything outside 2 to 6
     * fall to kVerbose, so unknown values never throw.
     */
    public LogLevel getLevel() {
       switch (level) {
            case 2:
                return LogLevel.kDebug;
            case 3:
                return LogLevel.kInfo;
            case 4:
                return LogLevel.kWarning;
            case 5:
                return LogLevel.kError;
            case 6:
                return LogLevel.kFatal;
            default: return LogLevel.kVerbose;
        }
    }
}
