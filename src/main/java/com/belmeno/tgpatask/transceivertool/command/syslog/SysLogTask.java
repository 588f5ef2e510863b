/*
 * Collects Android logcat output for one or more log buffers into per-type files under a task
 * directory, zips them and uploads the archive. checkParamValid fills defaults and clamps limits
 * in data. executeTask checks that the task type is enabled, creates the directories and builds
 * one daemon LogcatThread per distinct buffer type. It then starts a background thread that runs
 * the collectors for up to duration seconds, zips, uploads and calls reportResult. Two latches
 * coordinate the threads: countDownLatchAfterCreateThread counts collectors that entered run(),
 * countDownLatch counts collectors that finished, and each collector appends "type:done;" or
 * "type:failed;" to resultBuffer.
 */
package com.belmeno.tgpatask.transceivertool.command.syslog;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Per-task state lives in instance fields; executeThread and countDownLatchAfterCreateThread are
 * built only while null, so a second executeTask call on the same instance starts no new
 * collection thread.
 */
public class SysLogTask extends TNetCommandTask {
    /**
     * Counts collectors that have finished run(); it is rebuilt in startLogCatThread with the size
     * of threadMap just before the collectors start.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Counted down at the very start of each collector's run() and sized after initLogCatThread,
     * so executeTask's finally block can wait for every collector to be running.
     */
    private CountDownLatch countDownLatchAfterCreateThread = null;
    /**
     * Set to <root>/ENQSDK/logcat/<taskID> before any LogcatThread is built, because the
     * LogcatThread constructor reads it to name its output file.
     */
    private String logCatDirPath = "";
    /**
     * Shared by all tasks, unlike logCatDirPath; the archive name comes from destName and is
     * checked by isInsideDir.
     */
    private String logCatZipPath = "";
    /**
     * Keyed by the LogCatType value, so each buffer type is collected at most once per task.
     */
    private Map<String, LogcatThread> threadMap;
    private static final String logCatDir = "/ENQSDK/logcat/";
    private Thread executeThread = null;

    /**
     * A StringBuffer because several collector threads append to it concurrently; it becomes
     * threads_result, for example "main:done;radio:failed;".
     */
    private StringBuffer resultBuffer = new StringBuffer();
    /**
     * Assigned in zipFiles and read after upload for filesize and client_path.
     */
    private String zipFilePath = "";
    /**
     * Upper bound for max_size in megabytes; LogcatThread multiplies max_size by 1024*1024, so
     * 1024 allows 1 GiB per log file.
     */
    private static final long maxFileSize = 1024L;

    /**
     * Constant names are the spellings type_filter must use, because valueOf is case-sensitive;
     * value is the -b argument, and base adds no -b, so logcat reads its default buffers.
     */
    private enum LogCatType {

        base("base"),
        radio("radio"),
        system("system"),
        events("events"),
        main("main");

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        LogCatType(String value) {
            this.value = value;
        }

        String value;
    }


    /**
     * Copies msg into data and prefills every result key with an empty string, so a report carries
     * the same keys even when the task stops early; event_id is a fresh UUID per task.
     */
    public SysLogTask(String name, long taskID, String type, Map<String,String> msg, String taskScene) {
        this.taskScene = taskScene;
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(msg);
        this.threadMap = new HashMap<>();

        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("type_filter", "");
        result.put("duration", "");
        result.put("threads_result", "");
        result.put("threads_status", "");
        result.put("exec_time", "");
        result.put("filename", "");
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {

        long startTimeStamp = System.currentTimeMillis();
        LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", this.taskID, this.data.toString(), startTimeStamp));
        try {
            // The requested settings are recorded before any early return, so a rejected task
            // still reports them.
            this.result.put("duration", this.data.get("duration"));
            this.result.put("type_filter", this.data.get("type_filter"));
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_addr", TransceiverManager.getInstance().localIp4);

            // The task type must appear in the control config's release list; otherwise it returns
            // ERROR_CONFIG_FUNC_CLOSE, and the finally block marks the task FAILED because no
            // latch was built.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)) {
                LogUtil.e("TGPA", String.format("forbidden task type %s", this.name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            String rootPath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            // For taskID 42 this gives <root>/ENQSDK/logcat/42, one directory per task, which
            // later becomes the content of the zip.
            logCatDirPath = (rootPath + logCatDir) + this.taskID;
            if (!FileUtil.createDirs(logCatDirPath)) {
                LogUtil.e("TGPA", "创建任务日志文件夹失败: " + logCatDirPath);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;

            }

            logCatZipPath = rootPath + logCatDir + "zipFiles/";

            if (!FileUtil.createDirs(logCatZipPath)) {
                LogUtil.e("TGPA", "创建任务日志压缩包文件夹失败: " + logCatZipPath);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            // Only builds the collector threads; they are started later by startLogCatThread on
            // executeThread.
            errorCode = this.initLogCatThread();
            if (errorCode == ErrorCode.SUCCESS.getKey()) {

                if (this.countDownLatchAfterCreateThread == null) {
                    // Sized after the threads are built, so the count equals the number of
                    // collectors; it is never zero here because initLogCatThread returns an error
                    // for an empty map.
                    this.countDownLatchAfterCreateThread = new CountDownLatch(this.threadMap.size());
                }
                if (this.executeThread == null) {
                    // Collection runs on this thread, so executeTask returns after the collectors
                    // start rather than after the whole duration; this thread also zips, uploads
                    // and reports.
                    this.executeThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // startLogCatThread always returns SUCCESS, so the DONE branch is
                            // taken, and the upload outcome below then overwrites status and
                            // errorCode.
                            errorCode = startLogCatThread();
                            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                                status = TaskStatus.DONE.getKey();
                                LogUtil.i("TGPA", "logcat线程执行完成");
                            } else {
                                status = TaskStatus.FAILED.getKey();
                                LogUtil.i("TGPA", "logcat线程执行失败");
                            }

                            // Upload is attempted with whatever log files exist, including files
                            // left empty by failed collectors.
                            errorCode = uploadFiles();
                            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                                status = TaskStatus.DONE.getKey();
                                LogUtil.i("TGPA", "logcat上传日志完成");
                                // filename echoes the request's logPath entry, which is read only
                                // here.
                                result.put("filename", data.get("logPath"));
                                result.put("filesize", String.valueOf(FileUtil.getFileSize(zipFilePath)));
                                result.put("client_path", zipFilePath);
                                result.put("server_path", data.get("destName"));
                                result.put("upload_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
                            } else {
                                status = TaskStatus.FAILED.getKey();
                                LogUtil.i("TGPA", "logcat上传日志失败");
                            }
                            // Written after collection and upload end, replacing the "created" or
                            // "failed" value set in executeTask's finally block.
                            result.put("threads_status", "done");
                            result.put("threads_result", resultBuffer.toString());
                            reportResult();

                        }
                    };
                    this.executeThread.start();
                }
            } else {
                // Reached when no entry in type_filter named a valid type; the latch stays null,
                // so the finally block keeps this errorCode.
                this.status = TaskStatus.FAILED.getKey();
                LogUtil.i("TGPA", "执行失败");
            }


        } catch (Exception e) {
            // When thrown before the latch is built, the finally block keeps
            // ERROR_TASK_FAIL_UNKNOWN, because its else branch changes errorCode only when the
            // latch exists.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", this.taskID, e.toString()));
        } finally {
            try {
                // Waits up to 5 seconds for every collector to reach the start of run(). "created"
                // means only that collection has begun; the final outcome is reported later by
                // executeThread through reportResult(). If the latch was never built (early return
                // or no valid type), the else branch runs and keeps the error code already set.
                if (this.countDownLatchAfterCreateThread != null
                        && this.countDownLatchAfterCreateThread.await(5, TimeUnit.SECONDS)) {
                    LogUtil.i("TGPA", "所有子线程已创建");
                    // Success here overrides any earlier code for the synchronous phase; the
                    // background thread sets its own status and errorCode when it ends.
                    this.status = TaskStatus.DONE.getKey();
                    this.errorCode = ErrorCode.SUCCESS.getKey();
                    result.put("threads_status", "created");
                } else {
                    LogUtil.w("TGPA", "达到等待超时时间，可能创建子线程失败");
                    this.status = TaskStatus.FAILED.getKey();
                    if (this.countDownLatchAfterCreateThread != null) {
                        this.errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_TIMEOUT.getKey();
                    }
                    result.put("threads_status", "failed");
                }

            } catch (InterruptedException e) {
                LogUtil.i("TGPA", "收到中断信号");
                // Interrupts every collector and empties threadMap.
                stop();
            }

            LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d End ", this.taskID));
            // event_code and event_total_time cover only setup and the wait for collectors to
            // start; the collection time itself goes to exec_time.
            result.put("event_code", String.valueOf(this.errorCode));
            long endTimeStamp = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTimeStamp - startTimeStamp));
        }
    }

    /**
     * Parses type_filter as "type[:tag]" entries joined by ';'. For example
     * "main:ActivityManager;radio" builds a main collector limited by -s ActivityManager and an
     * unfiltered radio collector. An unknown name such as "Main" makes valueOf throw, so it is
     * logged and skipped. The default "base:" splits to just ["base"], because split drops
     * trailing empty strings, which leaves the tag empty.
     */
    private int initLogCatThread() {
        String[] filterArr = this.data.get("type_filter").split(";");
        int ret = ErrorCode.SUCCESS.getKey();
        for (int i = 0; i < filterArr.length; i++) {
            String filterStr = filterArr[i];
            String[] filterDetailArr = filterStr.split(":");

            String typeStr = filterDetailArr[0].trim();
            String tagFilter = "";
            // Only the second segment is used as the tag, so "main:A:B" keeps just A.
            if (filterDetailArr.length > 1) {
                tagFilter = filterDetailArr[1].trim();
            }
            try {
                LogCatType runType = LogCatType.valueOf(typeStr);
                // The first entry for a type wins: "main:A;main:B" collects main with tag A only.
                if (this.threadMap.containsKey(runType.getValue())) {
                    LogUtil.i("TGPA", String.format("type[%s]已存在", runType.getValue()));
                    continue;
                }
                // The constructor reads logCatDirPath, which executeTask has already set.
                LogcatThread thread = new LogcatThread(tagFilter, runType);
                //daemon线程不会阻止JVM退出，JVM停止时仍然存在的daemon线程将立即终止。
                thread.setDaemon(true);
                thread.setName(String.format("enq_log_%s_thread", runType.getValue()));
                this.threadMap.put(runType.getValue(), thread);

            } catch (Exception e) {
                LogUtil.e("TGPA", String.format("日志类型[%s]不存在", filterStr));
                continue;
            }
        }
        if (this.threadMap.size() < 1) {
            ret = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            return ret;
        } else {
            return ret;
        }

    }

    /**
     * Starts every collector, then waits up to duration seconds for all of them to finish. On
     * timeout it interrupts them and waits up to duration again for them to wind down. With
     * duration 60 and quiet buffers, it returns about 60 s later plus up to one 300 ms poll.
     * exec_time holds the elapsed milliseconds, and the return value is always SUCCESS.
     */
    private int startLogCatThread() {
        if (this.countDownLatch != null) {
            this.countDownLatch = null;
        }

        // Built before any collector starts, so each collector's final countDown reaches this
        // latch; sized to the map at this moment.
        this.countDownLatch = new CountDownLatch(this.threadMap.size());
        long startTimeMillis = System.currentTimeMillis();
        try {
            Iterator<LogcatThread> iterator = this.threadMap.values().iterator();
            while (iterator.hasNext()) {
                LogcatThread thread = iterator.next();
                LogUtil.i("TGPA", String.format("线程[%s]启动", thread.getName()));
                thread.start();
            }
            // checkParamValid clamps duration to 1..3600 seconds.
            long timeout = Integer.parseInt(this.data.get("duration"));
            if (this.countDownLatch.await(timeout, TimeUnit.SECONDS)) {
                LogUtil.w("TGPA", "所有子线程已停止");
            } else {
                LogUtil.i("TGPA", "达到执行超时时间，主动停止子线程");
                //采集业务数据不算超时，主动停止的线程，需要在结果中反馈
                this.stop();
                // Interrupted collectors leave their loop at the next check or wait and count down
                // after closing their files, which normally ends this second wait early.
                this.countDownLatch.await(timeout, TimeUnit.SECONDS);
            }

        } catch (InterruptedException e) {
            LogUtil.i("TGPA", "收到中断信号");
            this.stop();
        }
        long endTimeMillis = System.currentTimeMillis();
        long execTime = endTimeMillis - startTimeMillis;
        this.result.put("exec_time", String.valueOf(execTime));

        return ErrorCode.SUCCESS.getKey();

    }


    /**
     * Returns ERROR_SYSTEM_IO when zipping fails, otherwise whatever upload2Tdm returns for the
     * archive, with destName, url, authCode and method (defaulted to "tdm-binary" by
     * checkParamValid).
     */
    public int uploadFiles() {
        int ret = ErrorCode.SUCCESS.getKey();
        boolean isSuccess = this.zipFiles();
        if (!isSuccess) {
            LogUtil.e("TGPA", "生成压缩文件失败");
            ret = ErrorCode.ERROR_SYSTEM_IO.getKey();
            return ret;
        }

        String destName = this.data.get("destName");
        String authCode = this.data.get("authCode");
        String url = this.data.get("url");
        String method = this.data.get("method");
        ret = ReportBase.getInstance().upload2Tdm(zipFilePath, destName, url, authCode, method);

        return ret;

    }

    /**
     * Builds the archive path from destName inside the shared zip directory; for example
     * "task42.zip" gives <root>/ENQSDK/logcat/zipFiles/task42.zip. A name that resolves outside
     * that directory, such as "../x.zip", is refused and false is returned.
     */
    private boolean zipFiles() {
        boolean ret = false;

        File logDir = new File(this.logCatDirPath);
        File zipDir = new File(this.logCatZipPath);
        if (!logDir.exists() || !zipDir.exists()) {
            return ret;
        }
        String zipName = this.data.get("destName");
        // Assigned before the check, so zipFilePath holds the rejected path even when false is
        // returned.
        zipFilePath = this.logCatZipPath + zipName;
        if (!isInsideDir(zipDir, new File(zipFilePath))) {
            LogUtil.e("TGPA", String.format("压缩文件路径无效: %s", zipName));
            return ret;
        }
        ret = FileUtil.compress(logCatDirPath, zipFilePath);

        return ret;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The trailing
     * separator stops a sibling such as "zipFilesX/a" from matching the "zipFiles" prefix, and it
     * also rejects the directory itself. If canonicalization fails, the result is false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String basePath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Interrupts every collector and then empties the map, so a second call returns at once; an
     * empty map returns immediately.
     */
    public void stop() {
        if (this.threadMap.size() < 1) {
            return;
        }
        Iterator<LogcatThread> iterator = this.threadMap.values().iterator();
        while (iterator.hasNext()) {
            LogcatThread thread = iterator.next();
            if (thread != null) {
                thread.interrupt();
            }
        }
        this.threadMap.clear();
    }

    /**
     * authCode, url and destName must be present and non-empty, otherwise the result is false.
     * method, type_filter, duration, max_size and sensitiveInfo get the defaults "tdm-binary",
     * "base:", 3600 seconds, 1024 MB and "". A duration of "0" or "7200" becomes 3600, and a
     * max_size of "5000" becomes 1024. A non-numeric duration or max_size throws
     * NumberFormatException out of this method.
     */
    @Override
    public boolean checkParamValid() {
        boolean ret = false;
        if (this.data == null) {
            return ret;
        }

        if (!this.data.containsKey("authCode") || this.data.get("authCode") == null || this.data.get("authCode").length() < 1) {
            return ret;
        }
        if (!this.data.containsKey("url") || this.data.get("url") == null || this.data.get("url").length() < 1) {
            return ret;
        }
        if (!this.data.containsKey("destName") || this.data.get("destName") == null || this.data.get("destName").length() < 1) {
            return ret;
        }

        if (!this.data.containsKey("method") || this.data.get("method") == null || this.data.get("method").length() < 1) {
            this.data.put("method", "tdm-binary");
        }

        if (!this.data.containsKey("type_filter") || this.data.get("type_filter") == null || this.data.get("type_filter").length() < 1) {
            this.data.put("type_filter", "base:");
        }

        if (!this.data.containsKey("duration") || this.data.get("duration") == null || this.data.get("duration").length() < 1) {
            this.data.put("duration", "3600");
        }

        if (!this.data.containsKey("max_size") || this.data.get("max_size") == null || this.data.get("max_size").length() < 1) {
            this.data.put("max_size", String.valueOf(maxFileSize));
        }

        long originSize = Long.parseLong(this.data.get("max_size"));
        if (originSize < 1 || originSize > maxFileSize) {
            this.data.put("max_size", String.valueOf(maxFileSize));
        }

        int originDuration = Integer.parseInt(this.data.get("duration"));
        if (originDuration > 3600 || originDuration < 1) {
            this.data.put("duration", String.valueOf(3600));
        }

        if (!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
            this.data.put("sensitiveInfo", "");
        }

        ret = true;
        return ret;
    }

    /**
     * One per buffer type: it clears the logcat buffers, then copies the output of logcat [-b
     * type] [-s tag] line by line into logcat_<type>.log until interrupted or until the file
     * reaches max_size megabytes.
     */
    private class LogcatThread extends Thread {
        /**
         * For type radio with tag RIL this becomes /system/bin/logcat -b radio -s RIL; for base
         * with no tag, just /system/bin/logcat.
         */
        List<String> logCmdList = new ArrayList<>();
        List<String> logClearCmdList = new ArrayList<>();
        String logcatPath = "";
        private final Object lockObject = new Object();

        private LogCatType type;
        private String filter;

        LogcatThread(String filterTag, LogCatType type) {
            this.type = type;
            this.filter = filterTag;

            logCmdList.add("/system/bin/logcat");
            if (type != LogCatType.base) {
                logCmdList.add("-b");
                logCmdList.add(type.getValue());
            }

            if (filterTag != null && !filterTag.isEmpty()) {
                logCmdList.add("-s");
                logCmdList.add(filterTag);
            }

            // Each collector runs logcat -c before reading, so lines logged before it started are
            // not collected.
            logClearCmdList.add("/system/bin/logcat");
            logClearCmdList.add("-c");

            if (logCatDirPath.length() > 0) {
                // For the main type the file is <logCatDirPath>/logcat_main.log; if logCatDirPath
                // were empty, logcatPath would stay "".
                logcatPath = String.format("%s/logcat_%s.log", logCatDirPath, type.getValue());
            }
        }

        @Override
        public void run() {
            super.run();
            long curSize = 0;
            long maxSzie = 0;
            boolean isNeedRun = true;

            // Counted down before any file or process work, so "created" in executeTask only means
            // run() was entered.
            if (countDownLatchAfterCreateThread != null) {
                countDownLatchAfterCreateThread.countDown();
            }
            LogUtil.i("TGPA", String.format("日志线程[%s]开始执行[type=%s][filter=%s]", this.getName(), this.type.getValue(), this.filter));
            // 如果已经存在同名文件需要删除
            if (!FileUtil.deleteFile(this.logcatPath)) {
                LogUtil.e("TGPA", String.format("删除文件[%s]失败", this.logcatPath));

            }

            File logCathFile = new File(logcatPath);
            if (logCathFile.exists()) {
                if (!logCathFile.delete()) {
                    LogUtil.e("TGPA", String.format("删除文件[%s]失败", this.logcatPath));

                }
            }
            ProcessBuilder processBuilder = new ProcessBuilder();
            Process process = null;
            InputStream is = null;
            BufferedReader reader = null;
            FileOutputStream fileOutputStream = null;
            try {
                // createNewFile returns false when the file still exists; the type is then
                // recorded as failed, and the finish latch is still counted down at the end.
                if (!logCathFile.createNewFile()) {
                    LogUtil.e("TGPA", String.format("创建文件[%s]失败", this.logcatPath));
                    isNeedRun = false;
                    resultBuffer.append(String.format("%s:failed;", this.type.getValue()));
                } else {

                    LogUtil.i("TGPA", String.format("创建文件[%s]成功", this.logcatPath));
                    if (isNeedRun) {
                        LogUtil.i("TGPA", String.format("开始采集[%s]日志", this.type.getValue()));
                        fileOutputStream = new FileOutputStream(logCathFile, true);
                        //每次启动都清空日志缓存
                        Process processClear = processBuilder.command(logClearCmdList).start();
                        // Waiting ensures the clear has finished before the reading logcat process
                        // starts.
                        processClear.waitFor();
                        processClear.destroy();
                        processClear = null;
                        process = processBuilder.command(logCmdList).start();
                        is = process.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(is));
                        String value;
                        curSize = 0;
                        // max_size is in megabytes: the default 1024 becomes 1,073,741,824 bytes;
                        // a bad value throws NumberFormatException, caught below as a failed type.
                        maxSzie = Long.parseLong(data.get("max_size")) * 1024 * 1024;

                        // 持续采集，直到线程被中断或文件达到最大值
                        while (true) {
                            // Checking ready() keeps readLine from blocking on a quiet buffer, so
                            // the interrupt check keeps running; this inner loop drains only lines
                            // already buffered.
                            while (this.isInterrupted() == false && reader.ready()) {
                                value = reader.readLine();

                                // null means the logcat process closed its output; the outer loop
                                // keeps polling until the thread is interrupted.
                                if (value == null) {
                                    break;
                                }
                                String realValue = String.format("%s\n", value);
                                // curSize counts the encoded bytes, including the newline, so the
                                // limit applies to the file's actual size.
                                byte[] bufferData = realValue.getBytes();
                                fileOutputStream.write(bufferData);
                                curSize += bufferData.length;
                                // Collection stops at the first line that reaches the limit, so
                                // the file can exceed it by at most that one line.
                                if (curSize >= maxSzie) {
                                    isNeedRun = false;
                                    break;
                                }
                            }

                            if (isNeedRun && !reader.ready()) {
                                synchronized (lockObject) {
                                    // Polls at most every 300 ms while logcat has nothing
                                    // buffered. An interrupt arriving during this wait throws
                                    // InterruptedException, which ends collection and the type
                                    // is recorded as "done".
                                    lockObject.wait(300);
                                }
                            }

                            // The loop ends when the thread is interrupted or the size limit is
                            // hit; both paths record the type as done.
                            if (this.isInterrupted() || isNeedRun == false) {
                                break;
                            }
                        }
                        LogUtil.i("TGPA", String.format("停止采集[%s]日志", this.type.getValue()));
                        resultBuffer.append(String.format("%s:done;", this.type.getValue()));


                    }
                }


            } catch (IOException e) {
                LogUtil.e("TGPA", String.format("创建文件[%s]失败", this.logcatPath));
                resultBuffer.append(String.format("%s:failed;", this.type.getValue()));
            } catch (InterruptedException e) {
                LogUtil.e("TGPA", String.format("线程[%s]被中断", this.getName()));
                // Interruption normally arrives during the 300 ms wait after the process started,
                // which counts as done; it counts as failed only before the process exists, for
                // example during the clear.
                resultBuffer.append(String.format(process != null ? "%s:done;" : "%s:failed;", this.type.getValue()));
            } catch (NumberFormatException e) {
                LogUtil.e("TGPA", String.format("线程[%s]获取最大值失败", this.getName()));
                resultBuffer.append(String.format("%s:failed;", this.type.getValue()));
            } finally {

                // The stream is closed and the process destroyed so the logcat child does not
                // outlive the collector.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (process != null) {
                    process.destroy();
                }

                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogUtil.i("TGPA", String.format("日志线程[%s]结束执行[type=%s][filter=%s]", this.getName(), this.type.getValue(), this.filter));

            // Counted down only after the file stream is closed, so startLogCatThread's wait ends
            // after the log files are complete and ready to zip.
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }

        }
    }
}
