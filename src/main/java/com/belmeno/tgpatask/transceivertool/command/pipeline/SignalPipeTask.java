/*
 * Runs one signal-pipe command task. The constructor copies the parameters and pre-fills the
 * report map. checkParamValid vets that map. executeTask sends the "signal" string either to one
 * of the two built-in log-mode switches or to the callback registered on TransceiverManager.
 * Feature switches, the allowed task types, the app context and network details all come from the
 * TransceiverManager singleton, and results go into the inherited status, errorCode and result
 * fields. Every exit after the signal-pipe switch check passes through the finally block, which
 * fills event_code and event_total_time.
 */
package com.belmeno.tgpatask.transceivertool.command.pipeline;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SignalPipeTask extends TNetCommandTask {

    /**
     * Copying param into a new HashMap keeps the caller's map untouched when checkParamValid later
     * adds sensitiveInfo; a null param makes putAll throw NullPointerException. Every report key
     * is seeded with an empty string so a task that stops early still reports the full set of
     * fields.
     */
    public SignalPipeTask(String name, long taskId, String taskType, Map<String, String> param, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskId;
        this.type = taskType;
        this.result = new HashMap<String, String>();
        this.data = new HashMap<String, String>();
        this.data.putAll(param);
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("signal_name", "");
        result.put("signal_time", "");
        result.put("signal_result", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        // 0.参数判断+打印日志
        long startTime = System.currentTimeMillis();
        // Logs the whole parameter map, signal included, before any check runs.
        LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), startTime));
        // This return happens before the try block, so event_code and event_total_time keep the
        // empty strings set by the constructor.
        if (!TransceiverManager.getInstance().getControlConfig().getSignalpipeAvailable()) {
            LogUtil.d(ConfigConsts.LOG_TAG, "[SignalPipeTask.executeTask] failed,callback func is closed");
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            return;
        }

        try {
            // The check uses the type field, which holds the constructor's taskType, against the
            // configured list of released task kinds.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            // Rejects devices below API level ConfigConsts.MIN_OSVERSON with code 806.
            if (!checkOSVerion()) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d Failed: CheckOSVerion fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;
            }

            // This method does not call checkParamValid, so a missing signal is caught here as
            // well and reported as code 307.
            String signalCtx = data.get("signal");
            if (signalCtx == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d Failed: CheckContext fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                return;
            }

            long processTime ;
            // compareToIgnoreCase returning 0 means equality ignoring case, so a signal matching
            // either control token in any letter case is handled inside the SDK and never reaches
            // the game callback.
            if (signalCtx.compareToIgnoreCase(ConfigConsts.SDK_OPEN_LOG) == 0) {
                LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk openSDKLogMode execute begin ", taskID, signalCtx));
                processTime = System.currentTimeMillis();
                int retVal = openSDKLogMode();
                long endTime = System.currentTimeMillis();
                // signal_time covers only the switch call, in milliseconds; for example, a start
                // at 1000 and an end at 1012 gives "12".
                result.put("signal_time", String.valueOf(endTime - processTime));
                LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk openSDKLogMode execute end ", taskID, signalCtx));
                result.put("signal_result", String.valueOf(retVal));
                // errorCode stays SUCCESS even when the switch returns 504 or 803; that outcome is
                // visible only in signal_result.
                errorCode = ErrorCode.SUCCESS.getKey();
            } else if (signalCtx.compareToIgnoreCase(ConfigConsts.SDK_CLOSE_LOG) == 0) {
                LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute begin ", taskID, signalCtx));
                processTime = System.currentTimeMillis();
                int retVal = closeSDKLogMode();
                long endTime = System.currentTimeMillis();
                result.put("signal_time", String.valueOf(endTime - processTime));
                LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute end ", taskID, signalCtx));
                result.put("signal_result", String.valueOf(retVal));
                errorCode = ErrorCode.SUCCESS.getKey();
            } else if (TransceiverManager.getInstance().signalPipeCallback == null) {
                LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d Fail:game callback unregisted ", taskID));
                result.put("signal_time", "0");
                result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
            } else {
                LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:game callback execute begin ", taskID, signalCtx));
                processTime = System.currentTimeMillis();
                // The signal is wrapped as a JSON object with the single key "signalpipe", so
                // quotes in it are escaped. A JSONException from put lands in the catch block
                // below.
                JSONObject params = new JSONObject();
                params.put("signalpipe", signalCtx);
                int retVal = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(params.toString());
                errorCode = ErrorCode.SUCCESS.getKey();
                long endTime = System.currentTimeMillis();
                result.put("signal_time", String.valueOf(endTime - processTime));
                LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:game callback execute end ", taskID, signalCtx));
                result.put("signal_result", String.valueOf(retVal));
                errorCode = ErrorCode.SUCCESS.getKey();
            }

            // These fields are filled only on paths that reach this point; an exception leaves
            // them as empty strings.
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("signal_name", signalCtx);
            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s ", taskID, e.toString()));
        } finally {
            // event_total_time counts from the start of executeTask, so it includes the config and
            // version checks as well as the signal handling.
            LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "TaskId=%d End ", taskID));
            result.put("event_code", String.valueOf(errorCode));
            long endTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTime - startTime));
        }
    }

    @Override
    public boolean checkParamValid() {
        if (data == null) {
            return false;
        }
        if (!data.containsKey("type")) {
            return false;
        }
        if (!data.containsKey("signal")
                || data.get("signal") == null
                || data.get("signal").length() < 1 || data.get("signal").length() > 2048) {
            return false;
        }
        if (!data.containsKey("sensitiveInfo") || (data.get("sensitiveInfo") == null)) {
            data.put("sensitiveInfo", "");
        }
        return true;
    }

    private boolean checkOSVerion() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= ConfigConsts.MIN_OSVERSON)
            ret = true;
        return ret;
    }

    /**
     * Builds the external-files path ENQSDK/DEBUG_LOG_FILE, creates its directory and file, and
     * raises LogUtil to VERBOSE only if LogUtil.checkDebugLogFile accepts the path. It returns 504
     * without a context and 803 on any exception; otherwise it returns 0 even when the level was
     * not raised.
     */
    private int openSDKLogMode() {
        int retCode;
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        try {
            String basePath = FileUtil.getExFileDir(context);
            String path = String.format("%s/ENQSDK/%s", basePath, ConfigConsts.DEBUG_LOG_FILE);
            FileUtil.createDirs(String.format("%s/ENQSDK/", basePath));
            FileUtil.createFile(path);
            if (LogUtil.checkDebugLogFile(path)) {
                LogUtil.d(ConfigConsts.LOG_TAG, "found log file. logfile path: " + path);
                LogUtil.setLevel(Log.VERBOSE);
            }
            retCode = ErrorCode.SUCCESS.getKey();

        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        LogUtil.i(ConfigConsts.LOG_TAG, "开启SDK日志模式成功");
        return retCode;
    }

    /**
     * Deletes the same debug log file that openSDKLogMode creates, then calls
     * LogUtil.closeAllLogMode. It returns 504 without a context and 803 on an exception.
     */
    private int closeSDKLogMode() {
        int retCode ;
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        try {
            String basePath = FileUtil.getExFileDir(context);
            String path = String.format("%s/ENQSDK/%s", basePath, ConfigConsts.DEBUG_LOG_FILE);
            File localFile = new File(path);
            if (localFile.exists()) {
                // A failed delete only shows up in the verbose log and still yields SUCCESS.
                boolean deleteret = localFile.delete();
                LogUtil.v(ConfigConsts.LOG_TAG, String.valueOf(deleteret));
            }
            LogUtil.closeAllLogMode();
            Log.i(ConfigConsts.LOG_TAG, "关闭SDK日志模式成功");
            retCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            retCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        return retCode;
    }
}
