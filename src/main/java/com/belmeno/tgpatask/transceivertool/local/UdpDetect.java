/*
 * Runs a UDP reachability probe as a local task. checkParam checks a string map and copies host,
 * ports, count, timeout and payload into instance fields. exceuteLocalTask then passes an
 * AsyncTask to the cached thread pool and returns at once. The task resolves the host, sends
 * packets through NetUtil.sendUDPClient, turns the returned strings into round-trip statistics,
 * and always sends a JSON result to the callback and to ReportBase. The settings live in fields
 * that run reads later, so calling checkParam again on the same instance before the task starts
 * changes the settings that task uses.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask {

    String host;
    /**
     * The port default is never used, because a missing port makes parseInt(null) throw and
     * checkParam reject the task.
     */
    int port = 80;
    /**
     * Stays 0 when localPort is absent or out of range; the log calls this sending UDP without a
     * local port.
     */
    int localPort = 0;
    int count = 3;
    /**
     * Keeps its current value when the timeout parameter is absent, cannot be parsed or is out of
     * range.
     */
    int timeout = 200;
    String content = "123";
    String localIP;

    @Override
    public int exceuteLocalTask(LocalTaskParam param, String taskUuid, VmpCallback vmpCallback) {
        // On any non-success code nothing is scheduled and the callback is never called.
        int ret = checkParam(param.param);
        if(ret!= ErrorCode.SUCCESS.getKey()){
            return ret;
        }

        // The task reads the fields set by checkParam above when it runs, not values copied at
        // this point.
        AsyncTask asyncTask = new AsyncTask(param, taskUuid, vmpCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> params) {
        if (null == TransceiverManager.getInstance().getAppContext()) {
            LogUtil.e("TGPA", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // The host must be at least 4 characters long, for example "a.io"; no other format check
        // is made.
        if (params.get("host") == null || params.get("host").length() < 4) {
            LogUtil.e("TGPA", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            host = params.get("host");
        }

        try {
            int p = Integer.parseInt(params.get("port"));
            if(p <= 65535 && p >= 1) {
                port = p;
            }
            else{
                LogUtil.e("TGPA", "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // Problems with localPort or localIP only log a warning and never fail validation.
        try {
            String tmpLocalPort = params.get("localPort");
            if (tmpLocalPort == null) {
                LogUtil.w("TGPA", "no localPort!");
            } else {
                int p = Integer.parseInt(tmpLocalPort);
                if (p <= 65535 && p >= 1) {
                    localPort = p;
                } else {
                    LogUtil.w("TGPA", "invalid localPort: " + p + " , try udp without local port!");
                    localPort = 0;
                }
            }

            String tmpLocalIP = params.get("localIP");
            if (tmpLocalIP == null) {
                LogUtil.d("TGPA", "no localIP.");
            } else {
                localIP = tmpLocalIP;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("TGPA", "invalid localPort or localIP");
        }

        try {
            if(!params.containsKey("count")) {
                // A missing count becomes 1 and is written back into the caller's map, so a later
                // serialisation of that map shows it.
                params.put("count", "1");
            }
            int c = Integer.parseInt(params.get("count"));
            // Allowed range is 1 to 200 packets inclusive.
            if(c > 200 || c < 1) {
                LogUtil.e("TGPA", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            count = c;
        } catch (Exception e) {
            LogUtil.e("TGPA", "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            int to = Integer.parseInt(params.get("timeout"));
            // Bounds are exclusive: 2 to 1499 are taken, while 1 or 1500 leave the previous
            // timeout unchanged.
            if (to < 1500 && to > 1) {
                timeout = to;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The payload must be 2 to 60000 characters long.
        if (params.get("content") == null || params.get("content").length() < 2 || params.get("content").length() > 60000) {
            LogUtil.e("TGPA", "invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            content = params.get("content");
        }
        return ErrorCode.SUCCESS.getKey();
    }

    private class AsyncTask implements Runnable {

        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customCallback;
        private InetAddress targetIp;
        /**
         * Starts as success and is overwritten by the DNS or exception paths, then read in the
         * finally block.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback vmpCallback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customCallback = vmpCallback;
        }

        @Override
        public void run() {
            JSONObject resObject = new JSONObject();
            JSONObject executeResult = new JSONObject();
            JSONObject data = new JSONObject();
            String msg = "";

            long  beginTime = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // resolve the host on a separate thread and give it two seconds
                Thread tc = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                tc.start();
                // Always waits the full two seconds, even when resolution finishes sooner; a
                // lookup still running after that counts as failed.
                Thread.sleep(2 * 1000);
                if(tc.isAlive() || null == targetIp) {
                    LogUtil.e("TGPA", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    msg = "detect failed response:" + "null";
                    // Returning here still runs the finally block, so the callback gets the DNS
                    // error code with an empty data object.
                    return;
                }

                ArrayList<String> rst_list = NetUtil.sendUDPClient(targetIp.getHostAddress(), port, localIP, localPort, count, content, timeout);
                String info = "";
                String lip = "";
                String lport = "";

                int rece_pkg = 0;
                float min_rtt = 0;
                float max_rtt = 0;
                float total = 0;
                // Each item is one of three kinds: empty or "-1" marks a lost packet,
                // "ip/port:a:b" gives the local address used, and anything else must parse as a
                // float RTT. A parse failure throws and ends as an unknown-failure result.
                for(String item:rst_list){
                    if(item.length() < 1 || item.compareToIgnoreCase("-1") == 0){
                        info = String.format("%s%s ", info, item);
                        continue;
                    }

                    if (item.startsWith("ip/port:")) {
                        // Only the first two pieces after the split are used, so a value with more
                        // colons keeps just the first two fields.
                        String str[] = item.replace("ip/port:", "").split(":");
                        if (str.length >= 2) {
                            lip = str[0];
                            lport = str[1];
                        }
                    } else {

                        float now_rtt = Float.parseFloat(item);
                        info = String.format("%s%.3f ", info, now_rtt);
                        ++rece_pkg;

                        // Zero means "not set yet", so the first received RTT always becomes the
                        // minimum.
                        if (min_rtt > now_rtt || min_rtt == 0) {
                            min_rtt = now_rtt;
                        }

                        if (max_rtt < now_rtt) {
                            max_rtt = now_rtt;
                        }

                        total += now_rtt;
                    }
                }

                // With count 3 and replies "10.0", "20.0" and "-1", rece_pkg is 2, avg is 15.0,
                // and the loss rate is (3-2)*100/3 = 33 because integer division drops the
                // fraction.
                float avg_rtt = (rece_pkg != 0 ? total / rece_pkg : 0);
                int pkg_loss_rate = (count == 0 ? 0 : (count - rece_pkg) * 100 / count);
                // Brings lost entries to the same three-decimal form, so "10.000 -1" becomes
                // "10.000 -1.000".
                info = info.trim().replaceAll("-1", "-1.000");
                data.put("ip", targetIp.getHostAddress());
                data.put("raw_info", info);
                data.put("local_ip", lip);
                data.put("local_port", lport);
                data.put("min_rtt", String.valueOf(min_rtt));
                data.put("max_rtt", String.valueOf(max_rtt));
                data.put("avg_rtt", String.valueOf(avg_rtt));
                data.put("pkg_loss_rate", String.valueOf(pkg_loss_rate));
                data.put("send_pkg", String.valueOf(count));
                data.put("rece_pkg", String.valueOf(rece_pkg));
                LogUtil.i("TGPA", String.format("remote server response:%s", rst_list));
            }catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
            }finally {
                // Runs on every path (success, DNS failure or exception), so exactly one callback
                // and one report follow each started task.
                try {
                    executeResult.put("code", resCode);
                    executeResult.put("msg", msg);
                    executeResult.put("param", LocalTaskParam.generateJsonStr(this.rawData));
                    executeResult.put("data", data);
                    executeResult.put("cmd", this.rawData.cmd);
                    resObject.put("localTaskApi", executeResult);
                    // The callback may be null, but the report below is still sent.
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(resObject.toString());
                    }
                    // Time is measured from the start of run and so includes the fixed two-second
                    // DNS wait.
                    long timeCost = System.currentTimeMillis() - beginTime;

                    HashMap<String, String> reportInfo = new HashMap<>();
                    reportInfo.put("type", rawData.type);
                    reportInfo.put("cmd", rawData.cmd);
                    reportInfo.put("name", rawData.name);
                    reportInfo.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportInfo.put("taskUuid", uuid);
                    reportInfo.put("invokeCode", "");
                    reportInfo.put("executeCode", String.valueOf(resCode));
                    reportInfo.put("executeTime", String.valueOf(timeCost));
                    // Only the statistics object is reported here; the error message in msg goes
                    // only to the callback.
                    reportInfo.put("executeResult", data.toString());
                    ReportBase.report("localTaskApi",reportInfo);
                }catch (Exception e) {
                    LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
