/*
 * Runs a repeating UDP round-trip probe against one host and port and pushes per-round latency
 * statistics to a VmpCallback. start validates the task parameters into fields of one shared
 * instance, stops any earlier probe thread, then launches an UdpDetectRtt worker; stop flags and
 * interrupts that worker. Each worker round sends the configured payload up to mCount times over
 * one connected socket, times each reply, and builds min, max, average RTT and loss figures into
 * JSON for the callback, then sleeps mFreq ms. When the loop ends, the worker reports its result
 * code and run time through ReportBase and closes the socket.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class UdpMonitor {
    private static final String TAG = "TGPA_UdpMonitor";
    String mHost;                   //目标ip、使用ip,用于保存请求的目标ip
    int mPort = 80;                 //目标端口、使用端口，用于保存请求的目标端口
    String mLocalIP;                //本机ip，用于保存本机的ip
    int mLocalPort = 0;             //本机端口，用于保存本机绑定的udp端口
    int mCount = 2;                 //发包次数
    private int mTimeout = 600;     //超时时间, 600ms
    private int mFreq = 1000;       //探测频率
    private int mInterval = 10;     //探测间隔

    /**
     * Payload for every send in every round; set only by checkParam, so a later start replaces it
     * for the running worker too.
     */
    private byte[] contentBytes;    //发送数据内容

    private VmpCallback mCallback;

    private UdpMonitor() {

    }

    /**
     * The holder class is initialized on the first call, and JVM class initialization creates
     * INSTANCE exactly once, so all callers share one monitor and its fields.
     */
    public static UdpMonitor getInstance() {
        return UdpMonitorInstance.INSTANCE;
    }

    private static class UdpMonitorInstance {
        private static final UdpMonitor INSTANCE = new UdpMonitor();
    }

    /**
     * Copies params into the shared fields and returns an ErrorCode key. Host, port, count and
     * content are required to be valid; freq, timeout and interval fall back instead of failing,
     * and values set by an earlier call persist when a later call skips them.
     */
    private int checkParam(HashMap<String, String> params) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // Hosts shorter than 4 characters are rejected before any field is written.
        if (params.get("host") == null || params.get("host").length() < 4) {
            LogUtil.e(TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        mHost = params.get("host");
        try {
            // A missing port makes parseInt(null) throw NumberFormatException, which the catch
            // turns into the invalid-task code.
            int tempPort = Integer.parseInt(params.get("port"));
            if (tempPort > 65535 || tempPort < 1) {
                LogUtil.e(TAG, "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            mPort = tempPort;
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // A missing count is written back into the caller's map as "1", so the map is changed
            // in place.
            if (!params.containsKey("count")) {
                params.put("count", "1");
            }
            int tempCount = Integer.parseInt(params.get("count"));
            if (tempCount > 200 || tempCount < 1) {
                LogUtil.e(TAG, "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            mCount = tempCount;
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            if (!params.containsKey("freq")) {
                params.put("freq", "1000");
            }
            int tempFreq = Integer.parseInt(params.get("freq"));
            // A freq outside 100..5000 is ignored and the previous mFreq (initially 1000) stays in
            // force.
            if (tempFreq <= 5000 && tempFreq >= 100) {
                mFreq = tempFreq;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid freq");
            e.printStackTrace();
        }

        try {
            // A missing or non-numeric timeout throws and leaves mTimeout unchanged; a number
            // outside 10..2999 becomes 1500, e.g. 5000 gives 1500.
            int tempTimeout = Integer.parseInt(params.get("timeout"));
            if (tempTimeout < 3000 && tempTimeout >= 10) {
                mTimeout = tempTimeout;
            } else {
                mTimeout = 1500;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int tempInterval = Integer.parseInt(params.get("interval"));
            // Interval must be 2..1000 ms; otherwise, or if absent, the previous value is kept.
            if (tempInterval <= 1000 && tempInterval > 1) {
                mInterval = tempInterval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String contentString = params.get("content");
            // Content is required and limited to 2..60000 characters.
            if (contentString == null || contentString.length() < 2 || contentString.length() > 60000) {
                LogUtil.e(TAG, "invalid content");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            // Content beginning with this 7-character prefix and longer than it is converted from
            // the remaining text by NetUtil; other content is sent as its default-charset bytes.
            if (contentString.startsWith("*#9527#") && contentString.length() > 7) {
                contentBytes = NetUtil.generateBytesFromString(contentString.substring(7));
            } else {
                contentBytes = contentString.getBytes();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid content");
            e.printStackTrace();
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Parameters are checked before the callback, so an invalid task is reported even when
     * callback is null, and on any failure the running probe is left untouched.
     */
    public int start(LocalTaskParam task, VmpCallback callback) {
        int checkRes = checkParam(task.param);
        if (checkRes != ErrorCode.SUCCESS.getKey()) {
            return checkRes;
        }

        if (callback == null) {
            LogUtil.e(TAG, "callback is null ");
            return ErrorCode.NO_CALLBACK.getKey();
        }
        mCallback = callback;

        // Clearing the old worker's flag stops its loop and suppresses its callbacks, and the
        // interrupt wakes it from sleep, before the replacement thread starts.
        if (mUdpRttRunable != null) {
            mUdpRttRunable.mIsRunning = false;
        }

        if (mUdpMonitorThread != null) {
            LogUtil.e(TAG, "udp monitor is running, now stop the old thread first!");
            mUdpMonitorThread.interrupt();
        }
        mUdpRttRunable = new UdpDetectRtt(task);
        mUdpMonitorThread = new Thread(mUdpRttRunable);
        mUdpMonitorThread.start();

        return ErrorCode.SUCCESS.getKey();
    }


    private UdpDetectRtt mUdpRttRunable = null;
    private Thread mUdpMonitorThread = null;

    /**
     * Safe to call repeatedly; with nothing running it only returns 0.
     */
    public int stop() {
        if (mUdpRttRunable != null) {
            mUdpRttRunable.mIsRunning = false;
            mUdpRttRunable = null;
        }
        if (mUdpMonitorThread != null) {
            mUdpMonitorThread.interrupt();
            mUdpMonitorThread = null;
        }
        return 0;
    }


    /**
     * One probe run. The JSON objects are reused across rounds, so each callback overwrites the
     * same keys before serializing.
     */
    private class UdpDetectRtt implements Runnable {
        public boolean mIsRunning = true;
        JSONObject mJsonData = new JSONObject();
        JSONObject mDetailData = new JSONObject();
        JSONObject mCallbackData = new JSONObject();
        private LocalTaskParam rawData;
        int resCode = ErrorCode.SUCCESS.getKey();
        String resMsg = "ok";
        private long mStartTime;

        public UdpDetectRtt(LocalTaskParam data) {
            rawData = data;
        }

        @Override
        public void run() {
            // Start time for the executeTime reported when the run ends.
            mStartTime = System.currentTimeMillis();
            DatagramSocket udpClient = null;
            try {
                byte[] packetBuf = new byte[1024];
                // The reply buffer is 1024 bytes; a longer datagram is cut to that length by
                // DatagramPacket.
                DatagramPacket sendPacket = new DatagramPacket(contentBytes, contentBytes.length);
                DatagramPacket recePacket = new DatagramPacket(packetBuf, packetBuf.length);

                udpClient = new DatagramSocket();
                int maxValue = 0;
                InetSocketAddress svrAddr = new InetSocketAddress(mHost, mPort);
                // Every receive waits at most mTimeout ms before throwing SocketTimeoutException.
                udpClient.setSoTimeout(mTimeout);

                while (mIsRunning) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    // count the result array was sized with
                    int count = mCount;
                    long[] cost_ms = new long[count];
                    String local_ip = null;
                    String local_port = null;
                    try {
                        // Connect once; later rounds reuse the connected socket.
                        if (!udpClient.isConnected()) {
                            udpClient.connect(svrAddr);
                        }

                        for (int i = 0; i < count; i++) {
                            // The pause before each send spaces packets within a round by
                            // mInterval ms.
                            Thread.sleep(mInterval);

                            udpClient.send(sendPacket);

                            // Timing starts after send returns, so it measures only the wait for
                            // the reply.
                            long startTime = System.currentTimeMillis();

                            // A timeout throws an IOException, ending this round's loop; that slot
                            // and every later slot stay 0 and count as lost.
                            udpClient.receive(recePacket);

                            String result = new String(recePacket.getData(), 0, recePacket.getLength());
                            // The reply text is split on colons and its first two parts kept; the
                            // last reply in the round that has a colon supplies local_ip and
                            // local_port.
                            String[] info = result.split(":");
                            if (info.length >= 2) {
                                local_ip = info[0];
                                local_port = info[1];
                            }

                            long endTime = System.currentTimeMillis();
                            // Clamping to at least 1 ms keeps a fast reply from reading as 0,
                            // which marks a lost packet.
                            cost_ms[i] = Math.max(1, endTime - startTime);
                        }
                    } catch (IOException ex) {
                        LogUtil.e(TAG, "send/receive IO ERROR:" + ex.toString());
                    } catch (InterruptedException ex) {
                        // Rethrown so an interrupt during the pause ends the whole run via the
                        // outer handler.
                        throw ex;
                    } catch (Throwable ex) {
                        LogUtil.e(TAG, "send/receive ERROR:" + ex.toString());
                    }

                    //parse result and callback
                    try {
                        int minValue = 0;
                        float aveValue = 0;
                        int succ_cnt = 0;
                        int distinctFlag = 1;
                        StringBuilder values = new StringBuilder();
                        // Example with count 4 and cost_ms [12, 15, 0, 0]: raw_info "12 15 0 0",
                        // succ_cnt 2, min 12, max 15, average 27/2 = 13.5, loss 100*2/4 = 50.
                        for (int i = 0; i < count; i++) {
                            int res_ms = (int)cost_ms[i];
                            if (distinctFlag == 1) {
                                values.append(res_ms);
                                distinctFlag = 0;
                            } else {
                                values.append(" ").append(res_ms);
                            }

                            if (res_ms != 0) {
                                succ_cnt++;
                            }
                            // Zeros are skipped for the minimum; minValue 0 means none yet seen,
                            // and stays 0 if all packets are lost.
                            if (res_ms != 0 && (minValue > res_ms || minValue == 0)) {
                                minValue = res_ms;
                            }

                            // maxValue lives outside the loop and is reset after each round's
                            // sleep, so it covers one round.
                            if (maxValue < res_ms) {
                                maxValue = res_ms;
                            }
                            aveValue += res_ms;
                        }

                        if (succ_cnt != 0) {
                            aveValue = aveValue / succ_cnt;
                        } else {
                            aveValue = 0;
                        }
                        int lossRate = 0;
                        if (mCount != 0) {
                            // Integer division truncates, e.g. 1 lost of 3 gives 33.
                            lossRate = 100 * (mCount - succ_cnt) / mCount;
                        }
                        // Checking mIsRunning keeps a worker that stop or a new start has flagged
                        // from emitting further results.
                        if (mCallback != null && mIsRunning) {
                            mCallbackData.put("ip", mHost);
                            mCallbackData.put("raw_info", values.toString());
                            mCallbackData.put("local_ip", local_ip);
                            mCallbackData.put("local_port", local_port);
                            mCallbackData.put("min_rtt", String.valueOf(minValue));
                            mCallbackData.put("max_rtt", String.valueOf(maxValue));
                            mCallbackData.put("avg_rtt", String.format(Locale.ENGLISH, "%.3f", aveValue));
                            mCallbackData.put("pkg_loss_rate", String.valueOf(lossRate));
                            mCallbackData.put("send_pkg", String.valueOf(mCount));
                            mCallbackData.put("rece_pkg", String.valueOf(succ_cnt));

                            mDetailData.put("code", resCode);
                            mDetailData.put("msg", resMsg);
                            mDetailData.put("data", mCallbackData);
                            // code and msg here are still the defaults, since resCode and resMsg
                            // change only after the loop ends.
                            mDetailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                            mDetailData.put("cmd", rawData.cmd);
                            mDetailData.put("type", rawData.type);
                            mJsonData.put("localTaskApi", mDetailData);
                            mCallback.notifySystemInfo(mJsonData.toString());
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "callback data parse ERROR:" + e.toString());
                    }

                    // mFreq is the pause between rounds; an interrupt here ends the run through
                    // the outer catch.
                    Thread.sleep(mFreq);
                    maxValue = 0;
                }

            } catch (InterruptedException ex) {
                // An interrupt is treated as a normal stop, so it reports success with an
                // explanatory message.
                resCode = ErrorCode.SUCCESS.getKey();
                resMsg = "Game stop udp detect, interrupt the monitor!";
                LogUtil.e(TAG, String.format("Exception:%s , %s", ex.toString(), resMsg));
            } catch (Throwable ex) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = ex.toString();
                LogUtil.e(TAG, String.format("Exception:%s", ex.toString()));
            } finally {
                // Reporting comes before close, and failures from either are swallowed so the
                // thread exits quietly.
                try {
                    reportData2Cloud();
                    if (udpClient != null) {
                        udpClient.close();
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Sends the run's final code and message to ReportBase as a localMonitor record tied to
         * the original task.
         */
        private void reportData2Cloud() {
            try {
                JSONObject jsonData = new JSONObject();
                JSONObject local = new JSONObject();
                local.put("code", resCode);
                local.put("msg", resMsg);
                jsonData.put("localTaskApi", local);

                long endTime = System.currentTimeMillis();
                // executeTime is the whole run length in milliseconds, from the start of run to
                // this report.
                long execTime = endTime - mStartTime;
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "localMonitor");
                map.put("cmd", rawData.cmd);
                map.put("name", rawData.name);
                map.put("param", LocalTaskParam.generateJsonStr(rawData));
                map.put("invokeCode", "");
                map.put("executeCode", String.valueOf(resCode));
                map.put("executeTime", String.valueOf(execTime));
                ReportBase.report("localTaskApi", map);
            } catch (Exception e) {
                LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
                e.printStackTrace();
            }
        }
    }
}
