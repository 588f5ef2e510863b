/*
 * Repeatedly pings one host through the native layer on a background thread, turns each result
 * into a fixed-shape string, passes it to the caller's callback and reports it together with QoS
 * and network details. The two public startMonitor methods fill the probe settings from the ICMP
 * config and pass them to the private startMonitor: one runs for a set number of seconds and
 * reports as "qosEffectMonitor", the other has no time limit and reports as "pingMonitor". The
 * starter, the worker and stopMonitor share the volatile thread field and runningFlag. A new
 * worker starts only when no live one is held, and stopMonitor ends it by clearing both. The
 * network change monitor is registered just before a worker starts and unregistered when it is
 * stopped.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.IcmpConfig;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;

import java.util.HashMap;

public class PingMonitor {

    private static final String TAG = "TGPA";
    /**
     * The worker loop keeps going only while this field still points at that worker, so setting it
     * to null or replacing it ends the old worker after its current round.
     */
    private volatile Thread pingWorkerThread = null;
    private volatile boolean runningFlag = false;
    /**
     * The four probe settings below are instance state and are overwritten by config on every
     * start, so values from one call stay in place for the next call when no config is present.
     */
    private int soTimeout = 500;
    private int sendCount = 1;
    private int sendInterval = 50;
    private int freq = 1000;

    /**
     * Here duration is in seconds and freq in ms, used exactly as given; config supplies only
     * soTimeout, sendCount and sendInterval, and the freq parameter hides the stored field.
     */
    public int startMonitor(final String ip, final int duration, final int freq, final String extendData, final VmpCallback customPipeCallback) {
        IcmpConfig temp = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
        if (null != temp) {
            soTimeout = temp.getSoTimeout();
            sendCount = temp.getSendCount();
            sendInterval = temp.getSendInterval();
        }
        return startMonitor(ip, extendData, sendCount, sendInterval, soTimeout, duration, freq, "qosEffectMonitor", customPipeCallback);
    }

    /**
     * Runs with no time limit (duration -1), one round every timeInterval ms as the game asks.
     * Without a positive number there it uses freq from config, or the last stored value
     * (initially 1000 ms) when there is no config.
     */
    public int startMonitor(String ip, String timeInterval, final VmpCallback customPipeCallback) {
        IcmpConfig temp = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
        if (null != temp) {
            soTimeout = temp.getSoTimeout();
            sendCount = temp.getSendCount();
            sendInterval = temp.getSendInterval();
            freq = temp.getFreq();
        }
        // The pattern takes one to seven digits with no leading zero (1 to 9999999), so parseInt
        // cannot overflow; "0", "-5", "abc" and null keep the config or stored freq, while "200"
        // gives one round every 200 ms.
        if (timeInterval != null && timeInterval.matches("[1-9][0-9]{0,6}")) {
            freq = Integer.parseInt(timeInterval);
        }
        return startMonitor(ip, "", sendCount, sendInterval, soTimeout, -1, freq, "pingMonitor", customPipeCallback);
    }

    /**
     * The worker reuses this map on every round and clears it before filling it again.
     */
    HashMap<String, String> msg = new HashMap<String, String>();
    private String rttEventId = "";
    private String monitorEventId = "";
    /**
     * 开启定时探测任务
     *
     * @param ip            域名或IP地址
     * @param extendData    扩展数据，上报时透传
     * @param sendCount     每轮ping探测数据发送的包个数
     * @param sendInterval  每轮ping探测发送的每个包的间隔，单位：ms
     * @param soTimeout     每轮ping探测的超时时间，单位：ms
     * @param duration      探测持续时间，单位：秒
     * @param freq          每轮探测的间隔，单位：ms
     * @param monitorType   探测上报事件名称
     * @param vmpCallback   回调接口，回调内容为探测结果
     * @return 成功开启返回ErrorCode.SUCCESS，否则返回对应错误码
     */
    private int startMonitor(final String ip, final String extendData, final int sendCount,
                             final int sendInterval, final int soTimeout, final int duration, final int freq, final String monitorType, final VmpCallback vmpCallback) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix]please init");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (ip.length() < 1) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix]param is invalid");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if (this.pingWorkerThread != null) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix] pingWorkerThread is not null; pingWorkerThread.isAlive:" + this.pingWorkerThread.isAlive());
        } else {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix] pingWorkerThread is null");
        }

        // Both ids are set before the running-thread check, so a call that finds a live worker
        // still changes the ids that worker puts in its next reports.
        rttEventId = TransceiverManager.getInstance().rttEventId;
        // 获取当前上传数据对应的monitorEventId
        monitorEventId = CosSigUtil.getUUID();

        try {
            // When a worker is already alive, this only logs and the method still returns SUCCESS
            // further down.
            if (this.pingWorkerThread == null || !this.pingWorkerThread.isAlive()) {
                this.runningFlag = true;
                this.pingWorkerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 探测结束时间，单位：秒
                        final long endTime = System.currentTimeMillis() / 1000 + duration;

                        while (PingMonitor.this.runningFlag && PingMonitor.this.pingWorkerThread == Thread.currentThread()) {

                            long reportStartTime = System.currentTimeMillis();
                            if (duration >= 0) {
                                //若在指定超时时间内完成任务，则正常退出
                                if (endTime < System.currentTimeMillis() / 1000) {
                                    break;
                                }
                            }

                            // A result counts as valid only if it contains both ';' and '.'; any
                            // other result is replaced with sendCount entries, "-10;" each if the
                            // text contains "-10", otherwise "-1;" each. For example, sendCount 3
                            // with a null result gives "-1;-1;-1;".
                            String networkResultStr = NativeManager.getInstance().ping(ip, "123456".getBytes(), sendCount, sendInterval, soTimeout);
                            if (networkResultStr == null || !networkResultStr.contains(";") || !networkResultStr.contains(".")) {
                                StringBuilder tempDelay = new StringBuilder();
                                if (networkResultStr != null && networkResultStr.contains("-10")) {
                                    for (int i = 0; i < sendCount; i++) {
                                        tempDelay.append("-10;");
                                    }
                                } else {
                                    for (int i = 0; i < sendCount; i++) {
                                        tempDelay.append("-1;");
                                    }
                                }
                                networkResultStr = tempDelay.toString();
                            }
                            final long reportEndTime = System.currentTimeMillis();

                            // The callback gets the same normalized string that goes into the
                            // report, before the report is built.
                            if (vmpCallback != null) {
                                vmpCallback.notifySystemInfo(networkResultStr);
                            }

                            // Every key is first set to an empty string, so each report carries
                            // the same 16 keys and any value that is missing below stays empty
                            // instead of being absent.
                            msg.clear();
                            msg.put("ip", "");
                            msg.put("rtt", "");
                            msg.put("cid", "");
                            msg.put("dbm", "");
                            msg.put("wifi", "");
                            msg.put("lbs", "");
                            msg.put("monitorUuid", "");
                            msg.put("qosEventId", "");
                            msg.put("qosTag", "");
                            msg.put("rttEventId", "");
                            msg.put("hasIpQos", "");
                            msg.put("hasDeviceQos", "");
                            msg.put("netprottype", "");
                            msg.put("netaccesstype", "");
                            msg.put("netChange", "");
                            msg.put("extendData", "");

                            if (ip != null) {
                                msg.put("ip", ip);
                            }
                            if (networkResultStr != null) {
                                msg.put("rtt", networkResultStr);
                            }
                            msg.put("cid", "");
                            msg.put("dbm", "");
                            msg.put("wifi", "");
                            msg.put("lbs", "");
                            if (monitorEventId != null) {
                                msg.put("monitorUuid", monitorEventId);
                            }
                            if (QosService.getInstance().getQosEventId(ip) != null) {
                                msg.put("qosEventId", QosService.getInstance().getQosEventId(ip));
                            }
                            if (QosService.getInstance().getQosEventTag() != null) {
                                msg.put("qosTag", QosService.getInstance().getQosEventTag());
                            }
                            if (rttEventId != null) {
                                msg.put("rttEventId", rttEventId);
                            }
                            if (String.valueOf(QosService.getInstance().isQosByIp(ip)) != null) {
                                msg.put("hasIpQos", String.valueOf(QosService.getInstance().isQosByIp(ip)));
                            }
                            if (String.valueOf(QosService.getInstance().isQosByDevice()) != null) {
                                msg.put("hasDeviceQos", String.valueOf(QosService.getInstance().isQosByDevice()));
                            }
                            if (TransceiverManager.getInstance().netprottype != null) {
                                msg.put("netprottype", TransceiverManager.getInstance().netprottype);
                            }
                            if (TransceiverManager.getInstance().netaccesstype != null) {
                                msg.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                            }
                            // The network change window begins one second before this round
                            // started and ends when the ping finished.
                            if (NetworkChangeMonitor.getInstance().getNetworkChangeInfo(reportStartTime - 1000, reportEndTime) != null) {
                                msg.put("netChange", NetworkChangeMonitor.getInstance().getNetworkChangeInfo(reportStartTime - 1000, reportEndTime));
                            }

                            if (extendData != null) {
                                msg.put("extendData", extendData);
                            }
                            ReportBase.report(monitorType, msg);

                            // 需要做考虑单次拨测的开销，扣除探测时间后，最后再Sleep(freq)，让数据间隔尽量为freq
                            long sleepTime = freq - (System.currentTimeMillis() - reportStartTime);
                            // Example: freq 1000 with a round that took 300 ms sleeps 700 ms; a
                            // round longer than freq starts the next one without sleeping.
                            if (sleepTime > 0) {
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    // An interrupt from stopMonitor lands here; the loop then
                                    // checks runningFlag again, finds it false and exits.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, "tranceiverPingMonitor");

                // Registering happens before start so the first round can already query network
                // change info.
                NetworkChangeMonitor.getInstance().register();


                this.pingWorkerThread.start();
                LogUtil.e(TAG, "[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程开启成功");
            } else {
                LogUtil.e(TAG, "[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程正在运行，请先结束当前探测任务再发起。");
            }
        } catch (Exception e) {
            // The flag is reset so that a thread object created here does not look like it is
            // running.
            this.runningFlag = false;
            LogUtil.e(TAG, String.format("[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程开启出现异常，error: %s", e.toString()));
            return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }


    public int stopMonitor() {
        // When no live worker is found this returns SUCCESS without unregistering the network
        // change monitor.
        if (this.pingWorkerThread == null || !this.pingWorkerThread.isAlive()) {
            LogUtil.i(TAG, "PingMonitor线程并没有被开启或者已经退出");
            return ErrorCode.SUCCESS.getKey();
        }
        // The flag is cleared first and the reference set to null, which both make the loop
        // condition false; the interrupt cuts a pending sleep short so the exit happens right
        // away.
        this.runningFlag = false;
        try {
            this.pingWorkerThread.interrupt();
            this.pingWorkerThread = null;

            NetworkChangeMonitor.getInstance().unregister();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(TAG, "PingMonitor关闭出现异常");
            return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }
        LogUtil.i(TAG, "PingMonitor关闭成功");
        return ErrorCode.SUCCESS.getKey();
    }

}
