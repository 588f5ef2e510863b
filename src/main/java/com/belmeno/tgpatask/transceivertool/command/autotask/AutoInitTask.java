/*
 * Builds this scene's list of probe tasks and queues them on TransceiverManager. First,
 * prepareAutoDns may create a random host name, resolve it and queue an AutoDnsTask, and that
 * lookup time goes into the result. On the first query, while lastQueryTaskCloudTime is still 0, a
 * non-empty task cache is used instead of the network. Otherwise the request is POSTed to
 * probe_server, parsed into TaskConfig, queued through addTaskList and cached. executeTask always
 * ends by writing counts, timings and codes into result and stamping lastQueryTaskCloudTime, so
 * every later run queries the server.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.BoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.HttpBoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.PingTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.TracertTask;
import com.belmeno.tgpatask.transceivertool.command.pipeline.SignalPipeTask;
import com.belmeno.tgpatask.transceivertool.command.syslog.SysLogTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.TaskConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.json.TaskReq;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AutoInitTask extends TNetCommandTask {

    /**
     * HTTP status of the last server query as a string; it stays "-1" when the cache is used or no
     * request is sent.
     */
    private String httpCode = "-1";
    /**
     * Comma-prefixed ids of handled tasks, e.g. ids 5 and 7 give ",5,7".
     */
    private String taskIdList = "";

    public AutoInitTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        this.data = new HashMap<>();
        this.data.putAll(data);
        this.result = new HashMap<>();
        // response_code is put empty up front, so the key exists even when the cache path or a
        // failed request never sets it.
        this.result.put("response_code","");
        this.result.put("taskScene",taskScene);
    }

    @Override
    public void executeTask() {
        // Both fields are reset on each run because checkState lets a task in REDO run again on
        // the same object.
        httpCode = "-1";
        taskIdList = "";
        int taskNum = 0;
        // get task from cloud
        long startTimeStamp = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), startTimeStamp));
        // ldnsTime is the lookup cost in milliseconds, or 0 when no lookup was done; it is
        // subtracted below to give http_time.
        long ldnsTime = prepareAutoDns();
        LogUtil.v(tag, String.valueOf(ldnsTime));
        // on the first query use the task cache, otherwise query from cloud server
        boolean shouldNeedRequest = true;
        ArrayList<TaskConfigSub> taskArrayList = TaskCacheManager.getInstance().getAllTask();
        if (taskArrayList != null && taskArrayList.size() > 0) {
            if (TransceiverManager.getInstance().lastQueryTaskCloudTime == 0) {
                shouldNeedRequest = false;
                taskNum = taskArrayList.size();
                addTaskList(taskArrayList);
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            }
        }
        // The cache path has already set DONE itself. This branch runs when the cache is empty or
        // a previous run has already stamped lastQueryTaskCloudTime.
        if (shouldNeedRequest == true) {
            TaskReq taskReq = new TaskReq(taskScene);
            String desturl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/probe_server");
            String postinfo = taskReq.generatePostParam();

            //generate http request info
            if (postinfo == null) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,generate request info failed ", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            } else {
                LogUtil.i(tag, String.format(Locale.ENGLISH, "Taskid=%d  request_info:%s ", taskID, postinfo));
                // http query tasks
                taskNum = queryTaskFromCloud(desturl, postinfo);
                // -1 means failure, and the errorCode set inside queryTaskFromCloud picks the
                // outcome: a null reply becomes REDO so the task can be retried, and a parse error
                // becomes FAILED.
                if (taskNum != -1) {
                    status = TaskStatus.DONE.getKey();
                    errorCode = ErrorCode.SUCCESS.getKey();
                } else {
                    if(errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()){
                        status = TaskStatus.REDO.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,response info is null ", taskID));
                    }else{
                        status = TaskStatus.FAILED.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,parse response info failed ", taskID));
                    }
                }
            }
        }
        // Example: a total of 450 ms with ldnsTime 120 gives http_time 330.
        long timeStamp = System.currentTimeMillis() - startTimeStamp;
        LogUtil.i(tag, String.format(Locale.ENGLISH, "process done,cost %dms,errorCode=%d", timeStamp, errorCode));
        result.put("task_num", String.valueOf(taskNum));
        result.put("ldns_time", String.valueOf(ldnsTime));
        result.put("http_time", String.valueOf(timeStamp - ldnsTime));
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(timeStamp));
        result.put("http_code",httpCode);
        result.put("task_list",taskIdList);
        // The time is stamped after every run, successful or not, which turns off the cache path
        // for all later runs.
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }

    /**
     * Returns the number of tasks the server sent, or -1 with errorCode set. taskNum counts every
     * task in the reply and all of them are cached, though addTaskList queues at most ten.
     */
    private int queryTaskFromCloud(String desturl, String postinfo) {
        int taskNum = -1;
        TaskConfig taskConfig = new TaskConfig();
        HttpUtil http = new HttpUtil();
        http.setmConnectTimeout(3000);
        http.setmReadTimeout(3000);
        String response = null;
        try {
            HashMap<String, String> postResult = http.postWithCode(desturl, postinfo);
            response = postResult.get("respData");
            // httpCode is stored before the null check, so the result shows the status even when
            // no body came back.
            httpCode = postResult.get("httpCode");
            LogUtil.i(tag, String.format("cloudconfig response:%s", response));
            if (response == null) {
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                return taskNum;
            }
            JSONObject jsonObject = new JSONObject(response);
            taskConfig.parseJson(jsonObject);
            result.put("response_code", String.valueOf(taskConfig.code));
            // get base info
            TransceiverManager.getInstance().localIp4 = taskConfig.ip;
            addTaskList(taskConfig.task);
            // cache task
            for (TaskConfigSub task : taskConfig.task) {
                TaskCacheManager.getInstance().addTaskCache(String.valueOf(task.taskID), task);
            }
            taskNum = taskConfig.task.size();
        } catch (Exception e) {
            LogUtil.e(tag, "Parse Remote response Fail!");
            e.printStackTrace();
            errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
            return -1;
        }
        return taskNum;
    }

    private void addTaskList(List<TaskConfigSub> taskConfigSubs) {
        // Only the first ten entries are used; an empty list does nothing.
        for (TaskConfigSub task : taskConfigSubs.subList(0, Math.min(taskConfigSubs.size(), 10))) {
            // The id is appended before the name is matched, so a task with an unsupported name
            // still appears in task_list even though it is not queued.
            taskIdList = String.format(Locale.ENGLISH, "%s,%d", taskIdList, task.taskID);
            // Names match regardless of case, and each task gets a fixed lower-case type string
            // that reportResult later passes as the report type.
            if (task.name.compareToIgnoreCase("ping") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new PingTask(task.name, task.taskID, "ping", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("boce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new BoceTask(task.name, task.taskID, "boce", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("httpboce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new HttpBoceTask(task.name, task.taskID, "httpboce", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("tracert") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TracertTask(task.name, task.taskID, "tracert", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("syslog") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SysLogTask(task.name, task.taskID, "syslog", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("log") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileTask(task.name, task.taskID, "log", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("signal") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SignalPipeTask(task.name, task.taskID, "signal", task.msg, taskScene));
            } else {
                LogUtil.i(tag, String.format("unsupport task type %s", task.name));
            }
        }
    }

    /**
     * Returns the time spent resolving the random host, or 0. It builds randomUrl as a UUID under
     * the configured ldns domain only while randomUrl is still null, so later calls return 0
     * without work. If localDns4 already holds more than one character, the name is created but
     * not resolved.
     */
    private long prepareAutoDns() {
        if (!TransceiverManager.getInstance().getBaseConfig().getLdnsSwitch()) {
            LogUtil.i(tag, "ldns has been close by baseConfig");
            return 0;
        }
        if (TransceiverManager.getInstance().randomUrl == null) {
            TransceiverManager.getInstance().randomUrl = String.format("%s.%s", CosSigUtil.getUUID(), TransceiverManager.getInstance().getBaseConfig().getLdnsDomain());
            if (TransceiverManager.getInstance().localDns4 == null || TransceiverManager.getInstance().localDns4.length() <= 1) {
                LogUtil.i(tag, String.format("randomUrl = %s", TransceiverManager.getInstance().randomUrl));
                long start = System.currentTimeMillis();
                try {
                    // The lookup blocks this thread. Only a successful lookup queues an
                    // AutoDnsTask with id 1; any exception skips the queuing, but the elapsed time
                    // is still returned.
                    InetAddress address = InetAddress.getByName(TransceiverManager.getInstance().randomUrl);
                    LogUtil.i(tag, address.toString());
                    TransceiverManager.getInstance().addTaskList(-1, new AutoDnsTask("dns", 1, "dns", new HashMap<>(),taskScene));
                } catch (Exception e) {
                    LogUtil.i(tag, "InetAddress.getByName timeout");
                }
                long cost = System.currentTimeMillis() - start;
                LogUtil.i(tag, String.format(Locale.ENGLISH, "getByName cost time is %d", cost));
                return cost;
            }
        }
        return 0;
    }

    @Override
    public boolean checkParamValid() {
        return true;
    }
}
