/*
 * Asks the server which DNS result it saw for the generated random host name and, when IPv6 is
 * enabled, refreshes the device's IPv6 address. It reads netprottype, randomUrl and the base
 * config hosts from the TransceiverManager singleton and writes localIp6 and localDns4 back to it.
 * executeTask leaves status as DONE, REDO or FAILED for the base-class helpers.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

public class AutoDnsTask extends TNetCommandTask {

    public AutoDnsTask(String name, long taskid, String type, HashMap<String, String> data,String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        // The input map is copied into a new HashMap, so later changes to the caller's map do not
        // reach this task.
        this.data = new HashMap<>();
        this.data.putAll(data);
        this.result = new HashMap<>();
        this.result.put("taskScene",taskScene);
    }

    @Override
    public void executeTask() {

        LogUtil.i(tag, "[AutoDnsTask.executeTask] Begin! ");

        try {
            HttpUtil http = new HttpUtil();
            http.setmConnectTimeout(3000);
            http.setmReadTimeout(3000);
            // The IPv6 refresh runs only when the protocol string contains "6" and the current
            // localIp6 is longer than three characters. A reply is kept only if it contains a
            // colon, as an IPv6 literal does.
            if (TransceiverManager.getInstance().netprottype.contains("6")) {
                if (TransceiverManager.getInstance().localIp6 != null && TransceiverManager.getInstance().localIp6.length() > 3) {
                    LogUtil.i(tag, "begin get v6ip http request:");
                    String desturl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getV6Host(), "enq/getip");
                    String respinfo = http.get(desturl);
                    LogUtil.i(tag, "getip response:" + respinfo);
                    if (respinfo == null) {
                    } else if (respinfo.contains(":")) {
                        TransceiverManager.getInstance().localIp6 = respinfo;
                    }
                }
            }
            String url = TransceiverManager.getInstance().randomUrl;

            // randomUrl is Base64-encoded without line breaks so it fits in the domain query
            // parameter; checkParamValid requires it to be non-null because it is encoded here.
            String desturl = String.format("https://%s/%s?domain=%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/probe_redis", Base64.encodeToString(url.getBytes(), Base64.NO_WRAP));
            LogUtil.i(tag, "autodns url :" + desturl);
            // wait before asking the server for the resolved dns result
            Thread.sleep(2000);
            String respinfo = http.get(desturl);
            // A null or empty reply is treated as retryable (REDO). Any exception, including an
            // interrupted sleep, lands in the catch as FAILED.
            if (respinfo == null || respinfo.length() <= 0) {
                LogUtil.e(tag, "Fail: autodns result is null");
                status = TaskStatus.REDO.getKey();
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                return;
            }
            LogUtil.i(tag, "dns response:" + respinfo);
            // The raw reply body is stored unparsed; AutoInitTask.prepareAutoDns reads localDns4
            // to decide whether to resolve again.
            TransceiverManager.getInstance().localDns4 = respinfo;
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            LogUtil.e(tag, "Fail:" + e.toString());
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        } finally {
            LogUtil.i(tag, "Success:" + TransceiverManager.getInstance().localDns4);
        }

    }
    @Override
    public boolean checkParamValid() {
        return TransceiverManager.getInstance().randomUrl != null;
    }
}
