/*
 * Package-internal layer between the public CoralLog API and CoralLogNativeManager. Log calls tag
 * each message with the calling thread's name, and the Throwable overloads first fold the stack
 * trace into the message text. Upload calls start a native task and store the caller's listener
 * under the returned task id. callUploadResult later looks that id up, invokes the listener once
 * and drops it. Access to the listener map goes through the class monitor, so upload calls and
 * result delivery share one lock.
 */
package com.tencent.coral.log;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class CoralNativeLog {
    /**
     * Maps a native upload task id to its listener; created lazily on the first upload and guarded
     * by the CoralNativeLog.class monitor.
     */
    private static Map<Long, CoralLog.OnResultListener> listenerMap = null;

    public static void enableConsoleLog(boolean enable) {
        CoralLogNativeManager.enableConsoleLog(enable);
    }

    public static void flush() {
        CoralLogNativeManager.flush();
    }

    public static void setLogLevel(LogLevel level){
        CoralLogNativeManager.setLogLevel(level);
    }

    public static String getMergeFile(String[] paths) {
        return CoralLogNativeManager.getMergeFile(paths);
    }

    public static String getLastDaysFile(int days) {
        return CoralLogNativeManager.getLastDaysFile(days);
    }

    public static String getWritingFile() {
        return CoralLogNativeManager.getWritingFile();
    }

    public static boolean decompressFile(String compressPath, String decompressPath) {
        return CoralLogNativeManager.decompressFile(compressPath, decompressPath);
    }

    /**
     * 录入日志
     *
     * @param tag         tag
     * @param msg         日志内容
     */
    public static void v(String tag, String msg) {
        // The thread name is read here, on the caller's thread, so the log line names the thread
        // that logged rather than any native writer thread.
        CoralLogNativeManager.write(
                LogLevel.kVerbose,
                tag,
                msg,
                Thread.currentThread().getName()
        );
    }

    public static void v(String tag, String msg, Throwable tr)  {
        // The trace is appended to the message text, so native code sees one string of several
        // lines.
        CoralLogNativeManager.write(
                LogLevel.kVerbose,
                tag,
                appendStackTrace(msg, tr),
                Thread.currentThread().getName()
        );
    }

    /**
     * 录入日志
     *
     * @param tag         tag
     * @param msg         日志内容
     */
    public static void d(String tag, String msg)  {
        CoralLogNativeManager.write(
                LogLevel.kDebug,
                tag,
                msg,
                Thread.currentThread().getName()
        );
    }

    public static void d(String tag, String msg, Throwable tr){
        CoralLogNativeManager.write(
                LogLevel.kDebug,
                tag,
                appendStackTrace(msg, tr),
                Thread.currentThread().getName()
        );
    }

    /**
     * 录入日志
     *
     * @param tag         tag
     * @param msg         日志内容
     */
    public static void i(String tag, String msg) {
        CoralLogNativeManager.write(
                LogLevel.kInfo,
                tag,
                msg,
                Thread.currentThread().getName()
        );
    }

    public static void i(String tag, String msg, Throwable tr){
        CoralLogNativeManager.write(
                LogLevel.kInfo,
                tag,
                appendStackTrace(msg, tr),
                Thread.currentThread().getName()
        );
    }

    /**
     * 录入日志
     *
     * @param tag         tag
     * @param msg         日志内容
     */
    public static void w(String tag, String msg) {
        CoralLogNativeManager.write(
                LogLevel.kWarning,
                tag,
                msg,
                Thread.currentThread().getName()
        );
    }

    public static void w(String tag, String msg, Throwable tr){
        CoralLogNativeManager.write(
                LogLevel.kWarning,
                tag,
                appendStackTrace(msg, tr),
                Thread.currentThread().getName()
        );
    }

    /**
     * 录入日志
     *
     * @param tag         tag
     * @param msg         日志内容
     */
    public static void e(String tag, String msg) {
        CoralLogNativeManager.write(
                LogLevel.kError,
                tag,
                msg,
                Thread.currentThread().getName()
        );
    }

    public static void e(String tag, String msg, Throwable tr){
        CoralLogNativeManager.write(
                LogLevel.kError,
                tag,
                appendStackTrace(msg, tr),
                Thread.currentThread().getName()
        );
    }

    /**
     * Returns "main" for a process name with no colon, and the suffix for a name with exactly one
     * colon (e.g. "com.app:push" gives "push"). Otherwise it falls back to the pid as text, e.g.
     * for a name with two colons, an empty name, no matching entry, or any exception from the
     * lookup.
     */
    private static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = String.valueOf(pid);
        try {
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    String name = info.processName;
                    if (!TextUtils.isEmpty(name)) {
                        String[] namePart = name.split(":");
                        if (namePart.length == 1) {
                            return "main";
                        }
                        if (namePart.length == 2) {
                            return namePart[1];
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // Swallows every Throwable so a failed process lookup degrades to the pid string
            // instead of propagating.
            throwable.printStackTrace();
        }

        return processName;
    }

    private static String appendStackTrace(String msg, Throwable tr){
        // Example: msg "boom" with an exception gives "boom", a newline, then the full trace lines
        // that Android's Log utility produces for tr.
        return msg + "\n" + Log.getStackTraceString(tr);
    }

    /**
     * 上传日志文件
     * @param businessKey: 用于数据鉴权, (非空)
     * @param userId: 用户ID，用于区分不同用户（非空）
     * @param userCity: 用户所在地（非空）
     * @param appVersion: 当前App版本（非空）
     * @param logFilePath ：本地日志文件路径，可以是完整文件路径，可以是压缩后的日志文件列表以,号分割（非空）
     * @param extraInfo: 自定义附加信息，可为空串
     * @param listener: 上传结果callback （非空）
     */
    public static synchronized void uploadLogFile(boolean auto,
                                     String businessKey, String userId, String hardWareDesc, String appVersion,
                                     String userCity, String logFilePath, String extraInfo, CoralLog.OnResultListener listener) {
        // Nulls in businessKey, appVersion, userCity and logFilePath become empty strings; userId,
        // hardWareDesc and extraInfo reach native code exactly as given.
        long taskId = CoralLogNativeManager.uploadLogFile(auto,
                businessKey != null ? businessKey : "",
                userId,
                hardWareDesc,
                appVersion != null ? appVersion : "",
                userCity != null ? userCity : "",
                logFilePath != null ? logFilePath : "",
                extraInfo);
        // The method holds the class lock from the native call through this put. A result
        // delivered on another thread therefore waits in callUploadResult until the listener is
        // stored.
        if (listenerMap == null) {
            listenerMap = new HashMap<>();
        }
        // If native code returns an id that is already present, the earlier listener is replaced
        // and will never be called.
        listenerMap.put(taskId, listener);
    }

    /**
     * 上传日志文件
     * @param businessKey: 对应RUM创建项目的鉴权BusinessKey
     * @param userId: 用户ID，用于区分不同用户（非空）
     * @param startTime: 日志起始时间戳
     * @param endTime: 日志终止时间戳
     * @param listener: 上传结果callback （非空）
     */
    public static synchronized void uploadTaskLogFile(String businessKey, String userId,
                                         long startTime, long endTime, CoralLog.OnResultListener listener) {
        // Unlike uploadLogFile, no null substitution is done here; all arguments go to native code
        // unchanged.
        long taskId = CoralLogNativeManager.uploadTaskLogFile(businessKey, userId, startTime, endTime);
        if (listenerMap == null) {
            listenerMap = new HashMap<>();
        }
        listenerMap.put(taskId, listener);
    }

    /**
     * The lookup is done under the lock, but the listener runs outside it, so a slow or re-entrant
     * callback does not block new uploads. An unknown id, or a result arriving before any upload
     * created the map, is ignored.
     */
    public static void callUploadResult(long taskId, int resultCode, String resultMsg) {
        CoralLog.OnResultListener listener = null;
        synchronized (CoralNativeLog.class) {
            if (listenerMap == null) {
                return;
            }
            listener = listenerMap.get(taskId);
        }

        if (listener != null) {
            listener.onResult(resultCode, resultMsg);
            // The entry is removed only after the listener returns, so each listener is notified
            // at most once per task id.
            synchronized (CoralNativeLog.class) {
                listenerMap.remove(taskId);
            }
        }
    }
}
