package com.tencent.coral.log;

/**
 * Public logging entry point. Every call forwards to CoralNativeLog, which hands it on to the
 * native layer.
 */
public class CoralLog {

    public interface OnResultListener {
        /**
         * Called once per upload task with the result code and message from native code.
         */
        void onResult(int resultCode, String resultMsg);
    }


    /**
     * @param enable Whether enable console.log.
     */
    public static void enableConsoleLog(boolean enable) {
        CoralNativeLog.enableConsoleLog(enable);
    }

    /**
     * 设置写入文件log的等级
     * @param level
     */
    public static void setLogLevel(LogLevel level) {
        CoralNativeLog.setLogLevel(level);
    }

    /**
     * 获取merge后的完整文件
     * @param paths: 需要合并的文件列表
     * @return: merge后的完整文件路径，返回为空该函数执行返回失败
     */
    public static String getMergeFile(String[] paths) {
        return CoralNativeLog.getMergeFile(paths);
    }

    /**
     * 获取前days天所有合并好的日志文件路径列表
     * @param days: 指定前days天的所有日志文件,（days为0时只包含今天所有文件）
     * @return: 文件路径列表
     */
    public static String getLastDaysFile(int days) {
        return CoralNativeLog.getLastDaysFile(days);
    }

    /**
     * flush 内存日志到文件
     */
    public static void flushFileLog() {
        CoralNativeLog.flush();
    }

    /**
     * Each level has two overloads. Both tag the entry with the calling thread's name, and the
     * Throwable overload also appends the stack trace after a newline.
     */
    public static void v(String tag, String msg) {
        CoralNativeLog.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        CoralNativeLog.v(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        CoralNativeLog.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        CoralNativeLog.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        CoralNativeLog.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        CoralNativeLog.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        CoralNativeLog.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        CoralNativeLog.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        CoralNativeLog.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        CoralNativeLog.e(tag, msg, tr);
    }

    /**
     * 上传日志文件
     * @param businessKey: 用于数据鉴权, (非空)
     * @param userId: 用户ID，用于区分不同用户（非空）
     * @param appVersion: 当前App版本（非空）
     * @param srcFilePath ：本地日志文件路径，可以是完整文件路径，可以是压缩后的日志文件列表以,号分割（非空）
     * @param extraInfo: 自定义附加信息，可为空串
     * @param resultListener: 上传结果callback （非空）
     */
    public static void uploadFile(String businessKey, String userId, String appVersion, String srcFilePath, String extraInfo, OnResultListener resultListener) {
        // Manual upload: the auto flag is false, the hardware description is fixed to "android",
        // and the user city is sent as an empty string.
        CoralNativeLog.uploadLogFile(false, businessKey, userId, "android", appVersion, "", srcFilePath, extraInfo, resultListener);
    }

    /**
     * 上传日志文件(自动清理)
     * @param businessKey: 用于数据鉴权, (非空)
     * @param userId: 用户ID，用于区分不同用户（非空）
     * @param appVersion: 当前App版本（非空）
     * @param userCity: 用户所在地（非空）
     * @param srcFilePath ：本地日志文件路径，可以是完整文件路径，可以是压缩后的日志文件列表以,号分割（非空）
     * @param resultListener: 上传结果callback （非空）
     */
    public static void autoUploadFile(String businessKey, String userId, String appVersion, String userCity,
                                      String srcFilePath, OnResultListener resultListener) {
        // Auto upload: the auto flag is true, and the current time in milliseconds is sent as a
        // decimal string in the extra info slot.
        CoralNativeLog.uploadLogFile(true, businessKey, userId, "android", appVersion, userCity, srcFilePath, "" + System.currentTimeMillis(),
                resultListener);
    }

    /**
     * @param businessKey 对应RUM创建项目的鉴权BusinessKey
     * @param userId 用户ID，用于区分不同用户（非空）
     * @param startTime 日志起始时间戳
     * @param endTime 日志终止时间戳
     * @param resultListener: 上传结果callback （非空）
     */
    public static void uploadTaskLogFile(String businessKey, String userId,
                                         long startTime, long endTime, OnResultListener resultListener) {
        // The listener is stored under the task id that the native call returns. It fires once,
        // when that task reports back.
        CoralNativeLog.uploadTaskLogFile(businessKey, userId, startTime, endTime, resultListener);
    }
}
