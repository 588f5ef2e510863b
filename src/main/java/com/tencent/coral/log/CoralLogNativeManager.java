/*
 * Bridge from Java to the native logging library. Public wrappers turn LogLevel enums into their
 * int codes for the private native overloads. The other native methods are exposed to
 * CoralNativeLog directly. Upload results come back through onNativeLogUploadCallback, keyed by
 * the task id that the upload call returned.
 */
package com.tencent.coral.log;

class CoralLogNativeManager {

    /**
     * Passes level.getCode() to the native overload; a null level throws before reaching native
     * code.
     */
    public static void setLogLevel(LogLevel level) {
        setLogLevel(level.getCode());
    }

    /**
     * 录入日志
     *
     * @param level       日志级别
     * @param tag         tag
     * @param msg         日志内容
     * @param threadName  线程描述
     */
    public static void write(LogLevel level, String tag, String msg,
                             String threadName) {
        write(level.getCode(), tag, msg, threadName);
    }

    /**
     * Private and not called from Java here; it hands taskId, code and message to
     * CoralNativeLog.callUploadResult, which finds the listener stored under that id.
     */
    private static void onNativeLogUploadCallback(long taskId, int resultCode, String resultMsg) {
        CoralNativeLog.callUploadResult(taskId, resultCode, resultMsg);
    }

    private static native void setLogLevel(int level);

    private static native void write(int logLevel, String tag, String logContent,
                                    String threadName);

    public static native void enableConsoleLog(boolean enable);

    public native static void flush();

    /**
     * The returned long is the task id that CoralNativeLog uses as the key for the caller's result
     * listener.
     */
    public native static long uploadLogFile(boolean auto,
                                     String businessKey, String userId, String hardWareDesc, String appVersion,
                                     String userCity, String logFilePath, String extraInfo);

    public native static long uploadTaskLogFile(String businessKey, String userId,
                                          long startTime, long endTime);

    public native static String getMergeFile(String[] paths);

    public native static String getLastDaysFile(int days);

    public native static boolean decompressFile(String compressPath, String decompressPath);

    public native static String getWritingFile();
}
