/*
 * Runs a DNS probe for one task. exceuteLocalTask first requires an initialised app context, then
 * queues an AsyncTask on the cached thread pool and returns at once. The returned code therefore
 * means the probe was accepted, not that it succeeded. The worker resolves a name built from the
 * task uuid, waits, then sends that name to the configured host's probe endpoint. Its finally
 * block always builds one result object for the callback and one report record.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LocalDns implements ILocalTask {

    @Override
    public int exceuteLocalTask(final LocalTaskParam rawData, final String uuid, final VmpCallback callback) {
        // checkParam ignores the map it is given and fails only when the manager has no app
        // context, so nothing is queued before init.
        int checkparamRes = checkParam(rawData.param);
        if (checkparamRes != ErrorCode.SUCCESS.getKey()) {
            return checkparamRes;
        }

        // A new AsyncTask per call keeps resCode and the other fields per probe, so concurrent
        // probes never share state.
        AsyncTask query = new AsyncTask(rawData, uuid, callback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(query);

        // Success here only means queued; the probe outcome reaches the caller later through the
        // callback and the report.
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    private static class AsyncTask implements Runnable {

        private LocalTaskParam rawData;
        private String uuid;
        /**
         * Starts as success and is overwritten only by the null-response or exception branches, so
         * finally sees the last outcome.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        private VmpCallback customPipeCallback;

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = callback;
        }

        @Override
        public void run() {
            String msg = "";
            JSONObject localTaskApi = new JSONObject();
            JSONObject data = new JSONObject();
            long startTime = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();

                // resolve the probe domain locally, then ask the server which resolver hit it
                String domain = String.format("%s.%s",
                    uuid, ConfigConsts.LDNS_DOMAIN);
                // The returned address is discarded, and only the lookup itself matters; an
                // unresolvable name throws into the catch, and then the server is never queried.
                InetAddress.getByName(domain);
                // This fixed 2000 ms pause is counted in executeTime. An interrupt here also ends
                // in the catch as an unknown failure.
                Thread.sleep(2000);

                HttpUtil httpUtil = new HttpUtil();
                httpUtil.setmConnectTimeout(3000);
                httpUtil.setmReadTimeout(3000);

                String privateUrl = "https://%s/%s?domain=%s";
                privateUrl = String.format(Locale.ENGLISH, privateUrl,
                    TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/probe_redis",
                    Base64.encodeToString(domain.getBytes(),
                        Base64.NO_WRAP));
                String resMsgJson = httpUtil.get(privateUrl);

                // A null body yields ERROR_HTTP_RESP_NULL with an empty result; otherwise the raw
                // response string is stored unparsed under "result".
                if (resMsgJson == null) {
                    LogUtil.e("TGPA", "remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    msg = "no response from remote svr";
                    data.put("result", "");
                } else {
                    data.put("result", resMsgJson);
                    LogUtil.i("TGPA", String.format("remote server response:%s", resMsgJson));
                }
            } catch (Exception e) {
                // Lookup, sleep, HTTP and JSON errors all land here. data keeps whatever was put
                // before, which may be no "result" key at all.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
            } finally {
                // The inner try stops a JSON or report error from escaping the pool thread; such
                // errors are only logged.
                try {
                    localTaskApi.put("code", resCode);
                    localTaskApi.put("msg", msg);
                    localTaskApi.put("param", LocalTaskParam.generateJsonStr(rawData));
                    localTaskApi.put("data", data);
                    localTaskApi.put("cmd", rawData.cmd);
                    JSONObject javasdkRetData = new JSONObject();
                    // The callback gets {"localTaskApi": {...}} with the result nested as an
                    // object. The callback step is skipped when no callback was given, but the
                    // cloud report below still runs.
                    javasdkRetData.put("localTaskApi", localTaskApi);
                    if (customPipeCallback != null)
                        customPipeCallback.notifySystemInfo(javasdkRetData.toString());

                    long nowTime = System.currentTimeMillis();
                    // Covers lookup, the fixed wait and the HTTP call, e.g. 150 + 2000 + 300 =
                    // 2450 ms.
                    long spend = nowTime - startTime;
                    HashMap<String, String> reportData = new HashMap<>();
                    reportData.put("type", rawData.type);
                    reportData.put("cmd", rawData.cmd);
                    reportData.put("name", rawData.name);
                    reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportData.put("taskUuid", uuid);
                    // invokeCode stays blank and executeCode carries resCode. This is the reverse
                    // of the record LocalTaskBaseExecutor sends at dispatch, so the cloud gets one
                    // record at invocation and one at completion.
                    reportData.put("invokeCode", "");
                    reportData.put("executeCode", String.valueOf(resCode));
                    reportData.put("executeTime", String.valueOf(spend));
                    reportData.put("executeResult", data.toString());
                    ReportBase.report("localTaskApi", reportData);
                } catch (Exception e) {
                    LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
