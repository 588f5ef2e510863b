/*
 * Entry point that turns a JSON request into a local task. start2Execute parses the JSON into a
 * LocalTaskParam, and executeTypeTask picks the general or monitor executor by taskType. The game
 * callback hears from this class only when parsing fails or the executor returns a non-success
 * result. On success the executor's cloud report and the task's own callback carry the outcome.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Log;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

import org.json.JSONObject;

public class LocalTaskFactory {
    public static void start2Execute(String jsonData, VmpCallback callback) {
        LocalTaskParam taskParam = new LocalTaskParam();
        // On parse failure taskParam may be only partly filled; the error path still reads its
        // taskCMD and taskType, and any resulting exception is caught and logged there.
        if (taskParam.parseJson(jsonData)) {
            LocalTaskResult result = executeTypeTask(taskParam, callback);
            // Compared by enum identity, so any non-SUCCESS result is sent back, including
            // config-gate rejections.
            if (result.errorCode != ErrorCode.SUCCESS) {
                reportTaskExecuteResult2Game(result, taskParam, jsonData, callback);
            }

        } else {
            LocalTaskResult errorResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_TASK_INVALID,
                    "parse local task data to json error!");
            reportTaskExecuteResult2Game(errorResult, taskParam, jsonData, callback);
        }
    }

    private static LocalTaskResult executeTypeTask(LocalTaskParam taskParam, VmpCallback callback) {
        LocalTaskResult result = null;
        try {
            // A fresh uuid per task links the cloud reports, the callback payloads and, for DNS,
            // the probed name.
            String uuid = CosSigUtil.getUUID();
            if (taskParam.taskType == LocalTaskType.TASK) {
                LocalTaskGeneralExecutor generalExecutor = new LocalTaskGeneralExecutor(taskParam, uuid, callback);
                result = generalExecutor.executeTask();
            } else if (taskParam.taskType == LocalTaskType.MONITOR) {
                LocalTaskMonitorExecutor monitorExecutor = new LocalTaskMonitorExecutor(taskParam, uuid, callback);
                result = monitorExecutor.executeTask();
            } else {
                result = new LocalTaskResult(ErrorCode.ERROR_PARAM_TASK_INVALID, "check local task data type error! type: " + taskParam.taskType.getType());
            }
        } catch (Throwable throwable) {
            LogUtil.i("TGPA", "call localTask exception");
            result = new LocalTaskResult(ErrorCode.FAILED, "call localTask exception");
            throwable.printStackTrace();
        }

        return result;
    }

    /**
     *  当game执行localTaskAPi 出错，需要返回错误线索给game
     */
    private static void reportTaskExecuteResult2Game(LocalTaskResult result, LocalTaskParam taskParam, String jsonData, VmpCallback callback) {
        try {
            LogUtil.i("TGPA", String.format(Locale.ENGLISH, "call localTask done, errorCode=%d, %s", result.errorCode.getKey(), result.errorDesc));
            JSONObject localTaskApi = new JSONObject();
            localTaskApi.put("code", result.errorCode.getKey());
            localTaskApi.put("msg", result.errorDesc);
            localTaskApi.put("param", jsonData);
            localTaskApi.put("cmd", taskParam.taskCMD.getCMD());
            localTaskApi.put("type", taskParam.taskType.getType());
            localTaskApi.put("data", new JSONObject());

            JSONObject data = new JSONObject();
            // Here localTaskApi goes in as a string, so the game receives it escaped inside data.
            // LocalDns nests it as an object.
            data.put("localTaskApi", localTaskApi.toString());
            callback.notifySystemInfo(data.toString());
        } catch (Throwable throwable) {
            Log.e("TGPA", "make report data for game exception!");
            throwable.printStackTrace();
        }
    }
}
