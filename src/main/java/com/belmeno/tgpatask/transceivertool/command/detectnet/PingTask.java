/*
 * Runs one ping probe as a cloud command task. checkParamValid reads the params from data and
 * bounds them into fields. executeTask then checks the released task types and the white list, and
 * measure resolves the host, pings through NativeManager and turns the per-packet answer into the
 * report map. The constructor seeds every report key, so all outcomes send the same key set, and
 * executeTask's finally stamps event_code and event_total_time on every path, early refusals
 * included. The fields keep their defaults, and hostParam stays empty, until checkParamValid has
 * run.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Cloud task "ping": count pings of a whitelisted host through NativeManager. Params: host,
 * count (1..100, default 3), size (16..1472 bytes, default 16), interval (ms between packets,
 * default 20), timeout (ms per packet, default 1500).
 */
public class PingTask extends TNetCommandTask {
    /**
     * Package-private so TracertTask, which reuses checkHostParam and executeTask, can read the
     * host.
     */
    String hostParam = "";
    private int countParam = ConfigConsts.DEFAULT_PING_COUNT;
    private int sizeParam = ConfigConsts.DEFAULT_PING_SIZE;
    private int intervalParam = ConfigConsts.DEFAULT_PING_DURATION;
    private int timeoutParam = ConfigConsts.MAX_SOCKTIME;

    /**
     * These are the ping report keys; TracertTask passes its own set through the second
     * constructor instead.
     */
    public PingTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
        this(name, taskid, type, data, taskScene, new String[]{"local_dns", "send_pkg", "rece_pkg", "min_rtt", "max_rtt", "avg_rtt",
                "raw_info", "dns_resolve_time"});
    }

    /**
     * Every report key is seeded with "", so an early failure reports the same keys.
     */
    PingTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene, String[] reportKeys) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        // The caller's map is copied, so later changes to it don't reach the task's params.
        this.data = new HashMap<>();
        this.data.putAll(data);
        result = new HashMap<>();
        for (String key : reportKeys) {
            result.put(key, "");
        }
        for (String key : new String[]{"client_addr", "server_addr", "domain", "network_type", "event_code", "event_total_time"}) {
            result.put(key, "");
        }
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskid));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
    }

    /**
     * Probes only a released task type and a whitelisted host; a refusal fails the task.
     */
    @Override
    public void executeTask() {
        long startTime = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s", taskID, data.toString()));
        try {
            result.put("domain", hostParam);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            // The task type must match a released type exactly through the list's contains, so
            // case matters.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }
            // A run that got no replies still counts as DONE; errorCode carries the outcome, which
            // is then ERROR_DETECT_TIMEOUT.
            errorCode = measure(startTime);
            status = TaskStatus.DONE.getKey();
        } catch (UnknownHostException e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
        } catch (IOException e) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d probe program failed:%s", taskID, e.toString()));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Probes the host and fills the report; answers SUCCESS, or ERROR_DETECT_TIMEOUT when the host
     * answered nothing.
     */
    int measure(long startTime) throws Exception {
        result.put("local_dns", TransceiverManager.getInstance().localDns4);
        String ip = InetAddress.getByName(hostParam).getHostAddress();
        // Measured from the task's start, so the time spent on the config checks is counted in the
        // DNS figure.
        result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - startTime));
        result.put("server_addr", ip);
        String rawRes = NativeManager.getInstance().ping(ip, new byte[sizeParam], countParam, intervalParam, timeoutParam);
        int received = 0;
        float min = 0, max = 0, total = 0;
        // Example: "0.231;-1.000;2.500;" splits into three values, since split drops the trailing
        // empty piece. The -1 is a loss and is skipped, giving received 2, min 0.231, max 2.5 and
        // avg 1.3655.
        for (String rtt : rawRes.split(";")) {
            // An empty piece counts as a loss, like the -1 markers.
            float value = rtt.length() > 0 ? Float.parseFloat(rtt) : -1;
            if (value >= 0) {
                // The first reply sets min, because min starts at 0 and would otherwise never
                // rise; max can start at 0 because replies are never negative.
                min = received == 0 ? value : Math.min(min, value);
                max = Math.max(max, value);
                total += value;
                received++;
            }
        }
        result.put("raw_info", rawRes);
        // send_pkg is the requested count, not the number of answers NativeManager produced.
        result.put("send_pkg", String.valueOf(countParam));
        result.put("rece_pkg", String.valueOf(received));
        result.put("min_rtt", String.valueOf(min));
        result.put("max_rtt", String.valueOf(max));
        result.put("avg_rtt", String.valueOf(received > 0 ? total / received : 0));
        return received > 0 ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_DETECT_TIMEOUT.getKey();
    }

    /**
     * Each param is checked with range in turn; the first bad value answers false, with the params
     * before it already stored.
     */
    @Override
    public boolean checkParamValid() {
        if (!checkHostParam()) {
            return false;
        }
        try {
            countParam = range(data.get("count"), 1, 100, ConfigConsts.DEFAULT_PING_COUNT);
            sizeParam = range(data.get("size"), 16, 1472, ConfigConsts.DEFAULT_PING_SIZE);
            intervalParam = range(data.get("interval"), 0, 1000, ConfigConsts.DEFAULT_PING_DURATION);
            timeoutParam = range(data.get("timeout"), 1, ConfigConsts.MAX_HTTPSTIME, ConfigConsts.MAX_SOCKTIME);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    boolean checkHostParam() {
        // Besides a non-empty host, data must hold a "type" key, though its value isn't read here.
        if (data == null || !data.containsKey("type") || data.get("host") == null || data.get("host").length() < 1) {
            return false;
        }
        hostParam = data.get("host");
        return true;
    }

    /**
     * A missing value takes the default; a number outside min..max is rejected.
     */
    static int range(String value, int min, int max, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // A non-numeric value makes parseInt throw NumberFormatException too, so callers handle
        // bad text and out-of-range numbers with one catch. For example, range("200", 1, 100, 3)
        // throws, while range(null, 1, 100, 3) answers 3.
        int number = Integer.parseInt(value);
        if (number < min || number > max) {
            throw new NumberFormatException(value + " not in " + min + ".." + max);
        }
        return number;
    }
}
