/*
 * Runs an ICMP ping measurement as a local task. checkParam validates the request and copies host,
 * count, size, timeout and interval into this object's fields, and exceuteLocalTask then hands an
 * AsyncTask to a cached thread pool. The task resolves the host, calls the native ping, and turns
 * its semicolon-separated round-trip times into min, max and average values and a loss rate. It
 * then sends a JSON result to the callback and to ReportBase. The worker reads the shared fields
 * when it runs, so checkParam must succeed before the task is queued.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

public class IcmpDetect implements ILocalTask {
    /**
     * Defaults used when checkParam leaves a value untouched. count and size are replaced on every
     * successful check, but timeout and interval change only when a valid value is supplied, so a
     * value accepted in one call carries over to later calls on the same instance.
     */
    String host = "";
    int count = 3;
    int size = 32;
    int timeout = 1000;
    int interval = 10;

    /**
     * Validation runs on the caller's thread and its error code is returned directly. On success
     * the method returns SUCCESS at once, and the measurement result arrives later only through
     * the callback.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam LocalTaskParam, String uuid, VmpCallback callback) {
        int ret = checkParam(LocalTaskParam.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }

        AsyncTask asyncTask = new AsyncTask(LocalTaskParam, uuid, callback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);

        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (param == null) {
            LogUtil.e("TGPA", "extraData is null");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // A host shorter than four characters is rejected before any resolution is tried.
        if (param.get("host") == null || param.get("host").length() < 4) {
            LogUtil.e("TGPA", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        host = param.get("host");

        try {
            // A missing count is written into the caller's map as "1", so the request gets one
            // probe rather than the field's default of 3.
            if (!param.containsKey("count")) {
                param.put("count", "1");
            }
            // Non-numeric text makes parseInt throw, and the catch below turns that into
            // ERROR_PARAM_TASK_INVALID. The accepted range is 1 to 200 inclusive.
            int realCount = Integer.parseInt(param.get("count"));
            if (realCount <= 200 && realCount >= 1) {
                this.count = realCount;
            } else {
                LogUtil.e("TGPA", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // A missing size is written into the map as 16 bytes, the lower bound of the accepted
            // 16 to 1472 range.
            if (!param.containsKey("size")) {
                param.put("size", String.valueOf(16));
            }
            int realSize = Integer.parseInt(param.get("size"));
            if (realSize <= 1472 && realSize >= 16) {
                this.size = realSize;
            } else {
                LogUtil.e("TGPA", "invalid size");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", "invalid size");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // Timeout and interval are optional. A missing or non-numeric value makes parseInt throw
        // and is only printed, and an out-of-range value is ignored; in both cases the current
        // field value stays. Timeout must be 2 to 999 and interval 2 to 1499.
        try {
            int realTimeout = Integer.parseInt(param.get("timeout"));
            if (realTimeout < 1000 && realTimeout > 1) {
                this.timeout = realTimeout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int realInterval = Integer.parseInt(param.get("interval"));
            if (realInterval < 1500 && realInterval > 1) {
                this.interval = realInterval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Carries one task's request, id and callback into the worker thread. resCode starts as
     * SUCCESS and is overwritten by whichever step fails.
     */
    private class AsyncTask implements Runnable {
        LocalTaskParam rawData;
        String uuid;
        VmpCallback customCallback;
        InetAddress targetIp;
        int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customCallback = callback;
        }

        @Override
        public void run() {
            JSONObject resp = new JSONObject();
            JSONObject localTaskApi = new JSONObject();
            JSONObject data = new JSONObject();

            // The start time feeds executeTime in the report, so the elapsed time covers the DNS
            // wait and the ping.
            long startTime = System.currentTimeMillis();
            String errMsg = "";

            try {
                TransceiverManager.getInstance().refreshNetworkInfo();

                // Resolve the host on its own thread and give it two seconds to finish
                Thread dnsThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dnsThread.start();
                // The wait is always the full two seconds, even when resolution finishes earlier.
                // A lookup thread still running afterwards is left alone, and its result is
                // ignored.
                Thread.sleep(2000);

                // A failed lookup leaves targetIp null because its exception is swallowed, so it
                // is reported the same way as one that has not finished.
                if (dnsThread.isAlive() || targetIp == null) {
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    errMsg = "detect failed response:null";

                    LogUtil.e("TGPA", "parse host timeout or failed");
                    // Returning here still runs the finally block, so the callback and the report
                    // go out with the error code and an empty data object.
                    return;
                }

                // The payload is size zero-filled bytes; the caller chooses only its length.
                byte[] sendBuff = new byte[size];

                NativeManager nativeManager = NativeManager.getInstance();

                String rawRes = nativeManager.ping(targetIp.getHostAddress(), sendBuff, count, interval, timeout);
                if (rawRes == null) {
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    errMsg = "detect failed response:null";

                    LogUtil.e("TGPA", "detect failed response:null");
                    return;
                }

                // Each entry is one probe's round-trip time, and empty entries and "-1.000" count
                // as lost. For "12.5;-1.000;10.0" this counts two replies, with min 10.0, max 12.5
                // and avg 11.25.
                String[] rttArray = rawRes.split(";");
                float minRtt = 0;
                float maxRtt = 0;
                float avgRtt = 0;
                float totalRtt = 0;
                int receivePackage = 0;
                for (String rtt : rttArray) {
                    if (rtt.length() >= 1 && rtt.compareToIgnoreCase("-1.000") != 0) {
                        float rttValue = Float.parseFloat(rtt);
                        receivePackage += 1;
                        // minRtt == 0 means no reply has been seen yet, so the first valid value
                        // always becomes the minimum.
                        if (minRtt > rttValue || minRtt == 0) {
                            minRtt = rttValue;
                        }
                        if (maxRtt < rttValue) {
                            maxRtt = rttValue;
                        }
                        totalRtt += rttValue;
                    }
                }
                if (receivePackage != 0) {
                    avgRtt = totalRtt / receivePackage;
                }

                // Integer division truncates the percentage. With count 3 and two replies, (3 - 2)
                // * 100 / 3 gives 33, which is reported as "33.0".
                int lossPkgRate = 0;
                if (count != 0) {
                    lossPkgRate = (count - receivePackage) * 100 / count;
                }
                data.put("ip", targetIp.getHostAddress());
                // raw_info keeps every entry, lost ones included, with the semicolons turned into
                // spaces.
                data.put("raw_info", rawRes.replaceAll(";", " ").trim());
                data.put("min_rtt", String.valueOf(minRtt));
                data.put("max_rtt", String.valueOf(maxRtt));
                data.put("avg_rtt", String.valueOf(avgRtt));
                data.put("pkg_loss_rate", String.valueOf((float) lossPkgRate));
                data.put("send_pkg", String.valueOf(count));
                data.put("rece_pkg", String.valueOf(receivePackage));

                LogUtil.i("TGPA", String.format("remote server response:%s", rawRes));
            } catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                errMsg = e.toString();
                LogUtil.e("TGPA", String.format("Exceptin:%s\n", e.toString()));
            } finally {
                // This block runs after success, early returns and exceptions alike. The callback
                // receives the result wrapped under localTaskApi, and then the same outcome goes
                // to ReportBase with the elapsed time and the data object as text.
                try {
                    localTaskApi.put("code", resCode);
                    localTaskApi.put("msg", errMsg);
                    localTaskApi.put("param", LocalTaskParam.generateJsonStr(rawData));
                    localTaskApi.put("data", data);
                    localTaskApi.put("cmd", rawData.cmd);

                    resp.put("localTaskApi", localTaskApi);

                    // A null callback only skips the notification; the report is still sent.
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(resp.toString());
                    }

                    long endTime = System.currentTimeMillis();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", rawData.type);
                    map.put("cmd", rawData.cmd);
                    map.put("name", rawData.name);
                    map.put("param", LocalTaskParam.generateJsonStr(rawData));
                    map.put("taskUuid", uuid);
                    map.put("invokeCode", "");
                    map.put("executeCode", String.valueOf(resCode));
                    map.put("executeTime", String.valueOf(endTime - startTime));
                    map.put("executeResult", data.toString());

                    ReportBase.report("localTaskApi", map);
                } catch (Exception e) {
                    LogUtil.e("TGPA", String.format("Exceptin:%s", e.toString()));
                    e.printStackTrace();
                }
            }

        }
    }
}
