/*
 * Checks a local task's params, then on a cached pool thread posts them to the cloud host and
 * reports the outcome through the callback and a report that carry the same code. The caller only
 * learns from the return value whether the task was accepted. An HTTP failure shows up later, as
 * the code inside the callback JSON.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Local task that passes its params to the cloud host's enq/custompipe and hands the answer back
 * to the game as {"localTaskApi":{code,msg,param,data:{"result":"<answer>"},cmd}}.
 */
public class CustomPipe implements ILocalTask {

    @Override
    public int exceuteLocalTask(final LocalTaskParam rawData, final String uuid, final VmpCallback callback) {
        // checkParam runs on the calling thread, so a missing context or empty params is refused
        // synchronously and nothing is queued.
        int checkparamRes = checkParam(rawData.param);
        if (checkparamRes != ErrorCode.SUCCESS.getKey()) {
            return checkparamRes;
        }
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new Runnable() {
            @Override
            public void run() {
                pipe(rawData, uuid, callback);
            }
        });
        // SUCCESS here means the task was queued, not that the pipe call succeeded.
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> param) {
        // The context check comes first, so an SDK without a context reports
        // ERROR_DATA_INIT_INVALID even when the params are also empty.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (param == null || param.isEmpty()) {
            LogUtil.e("TGPA", "empty custom pipe param");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    private void pipe(LocalTaskParam rawData, String uuid, VmpCallback callback) {
        int resCode = ErrorCode.SUCCESS.getKey();
        String msg = "";
        String answer = null;
        // Timing starts before the body is built, so executeTime covers building the request and
        // the HTTP round trip, which the two 3000 ms timeouts keep to roughly 6 s.
        long startTime = System.currentTimeMillis();
        String body = new CustomPipeReq(rawData.param).generatePostParam();
        if (body == null) {
            resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            msg = "generate requestData failed";
        } else {
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.setmConnectTimeout(3000);
            httpUtil.setmReadTimeout(3000);
            answer = httpUtil.post(String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.CUSTOMPIPE_LOCATION), body);
            // post answers null both on a network failure and on a non-2xx status, so both map to
            // ERROR_HTTP_RESP_NULL.
            if (answer == null) {
                resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                msg = "no response from remote svr";
            }
        }
        try {
            JSONObject data = new JSONObject();
            // "result" is always a string: the raw answer text, or "" on any failure, put as text
            // without parsing.
            data.put("result", answer == null ? "" : answer);
            JSONObject localTaskApi = new JSONObject();
            localTaskApi.put("code", resCode);
            localTaskApi.put("msg", msg);
            localTaskApi.put("param", LocalTaskParam.generateJsonStr(rawData));
            localTaskApi.put("data", data);
            localTaskApi.put("cmd", rawData.cmd);
            // With no callback the result still goes to the report below.
            if (callback != null) {
                callback.notifySystemInfo(new JSONObject().put("localTaskApi", localTaskApi).toString());
            }
            HashMap<String, String> reportData = new HashMap<>();
            reportData.put("type", rawData.type);
            reportData.put("cmd", rawData.cmd);
            reportData.put("name", rawData.name);
            reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
            reportData.put("taskUuid", uuid);
            reportData.put("invokeCode", "");
            reportData.put("executeCode", String.valueOf(resCode));
            reportData.put("executeTime", String.valueOf(System.currentTimeMillis() - startTime));
            // The report carries the same data object the game received, plus timing; invokeCode
            // is left empty.
            reportData.put("executeResult", data.toString());
            ReportBase.report("localTaskApi", reportData);
        } catch (Exception e) {
            // Any exception here is only logged, so a failure before notifySystemInfo leaves the
            // game without a callback.
            LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
        }
    }
}
