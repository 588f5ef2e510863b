/*
 * Measures round-trip latency to up to five configured hosts and reports the latest values through
 * a callback at a fixed interval. start validates the parameters through init and then launches a
 * coordinator thread. That thread spawns one DetectRtt worker per host and seeds a ReportData
 * entry for each in dateInfoMap. Each worker keeps probing its host, by UDP send/receive when a
 * port is given and otherwise by a native ping, and refreshes its entry. Every mFreq milliseconds
 * the coordinator reads all entries and passes them to the callback as an array, with -1 for stale
 * or failed readings; stop and runGeneration end both kinds of thread.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NetLatencyMonitor {

    private VmpCallback mCallback;
    /**
     * Interval in milliseconds for both probing and reporting, and also the freshness window used
     * by getRtt.
     */
    private int mFreq = 1000;
    private List<String> mIpList = new ArrayList<>();
    private Thread monitorThread;
    private byte[] contentBytes;

    private static final String tag = "TGPA";

    private boolean hasInit = false;
    private volatile boolean isRunning = false;
    /**
     * Incremented by each start; every thread captures its value and exits once it changes, so
     * threads from an earlier run retire.
     */
    private volatile int runGeneration = 0;
    /**
     * Receive timeout for the UDP socket and timeout passed to the native ping, in milliseconds.
     */
    private int mTimeout = 600;

    /**
     * Keyed by the raw ipList entry ("host" or "host:port"); the coordinator seeds it before any
     * worker writes to it.
     */
    private HashMap<String, ReportData> dateInfoMap = new HashMap<>();

    private NetLatencyMonitor() {
    }

    public static NetLatencyMonitor getInstance() {
        return NetLatencyMonitorInstance.INSTANCE;
    }

    /**
     * The JVM initializes this holder class, and so creates INSTANCE, once, on the first call to
     * getInstance.
     */
    private static class NetLatencyMonitorInstance {
        private static final NetLatencyMonitor INSTANCE = new NetLatencyMonitor();
    }

    /**
     * Returns 0 on success, 1 if a run is active or freq/size are missing or non-numeric, 2 for
     * more than five hosts and -1 for a null callback.
     */
    private int init(LocalTaskParam param, VmpCallback callback) {
        /**
         * param: freq, size, ipList ("host[:port];host[:port]"), content (optional)
         */
        if (isRunning) {
            LogUtil.e(tag, "please stop monitor");
            return 1;
        }

        try {
            int freq = Integer.parseInt(param.param.get("freq"));
            int contentSize = Integer.parseInt(param.param.get("size"));
            // Values below 100 fall back to the default, e.g. freq 50 gives 1000 while 250 is
            // kept.
            mFreq = freq >= 100 ? freq : 1000;
            // A size outside 16..1400 yields a 32-byte buffer, e.g. 2000 gives 32 bytes and 64
            // gives 64 zero bytes.
            contentBytes = new byte[(contentSize < 16 || contentSize > 1400) ?
                    32 : contentSize];
        } catch (Exception e) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }

        if (!param.param.containsKey("ipList")) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }

        // A supplied content replaces the size-based buffer. With the seven-character marker
        // prefix, the rest is converted by NetUtil; otherwise the string's bytes are used
        // directly.
        if (param.param.containsKey("content")) {
            if (param.param.get("content").startsWith("*#9527#")
                    && param.param.get("content").length() > 7) {
                contentBytes = NetUtil.generateBytesFromString(
                        param.param.get("content").substring(7));
            } else {
                contentBytes = param.param.get("content").getBytes();
            }
        }

        mIpList.clear();
        for (String s : param.param.get("ipList").split(";")) {
            if (s.length() > 7) {
                mIpList.add(s);
            }
        }

        if (mIpList.size() > 5) {
            return 2;
        }

        if (callback == null) {
            LogUtil.e(tag, "callback is null ");
            return -1;
        }
        this.mCallback = callback;
        hasInit = true;

        return 0;

    }

    public int start(LocalTaskParam param, VmpCallback callback) {

        int code = init(param, callback);
        if (code != 0) {
            return code;
        }
        // A new coordinator is only launched when no active one exists; otherwise start just
        // returns 0 after init.
        if (monitorThread == null || !monitorThread.isAlive() || !isRunning) {
            final int gen = ++runGeneration;
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mIpList.size(); i++) {
                        String host = mIpList.get(i).split(":")[0];
                        String port = mIpList.get(i).split(":").length > 1 ?
                                mIpList.get(i).split(":")[1] : "";
                        // The entry is created before its worker starts, so the worker's first
                        // refreshRttInfo finds it.
                        dateInfoMap.put(mIpList.get(i), new ReportData(host));
                        DetectRtt detectRtt = new DetectRtt(host, port);
                        detectRtt.gen = gen;
                        new Thread(detectRtt).start();
                    }
                    // Slots follow mIpList order, so the reported array lines up with the
                    // configured host list.
                    long[] rttArr = new long[mIpList.size()];

                    while (isRunning && gen == runGeneration) {
                        try {
                            Thread.sleep(mFreq);
                            // The generation is checked again after sleeping so a superseded run
                            // does not report once more.
                            if (gen != runGeneration) {
                                break;
                            }
                            for (int i = 0; i < mIpList.size(); i++) {
                                rttArr[i] = dateInfoMap.get(mIpList.get(i)).getRtt();
                            }
                            if (mCallback != null) {
                                mCallback.notifySystemInfo(Arrays.toString(rttArr));
                            }
                        } catch (Exception e) {
                            LogUtil.e(tag, "Exception:" + e.toString());
                        }

                    }
                }
            });
            // Set before the thread starts so the coordinator's loop condition holds at its first
            // check.
            isRunning = true;
            monitorThread.start();
        }
        return 0;
    }

    /**
     * Does not wait for threads; the coordinator and workers exit at their next loop check, after
     * at most one sleep or probe.
     */
    public int stop() {
        isRunning = false;
        return 0;
    }

    private class ReportData {
        private long dataTime;
        private String ip;
        private long rtt;

        public ReportData(String ip) {
            this.ip = ip;
        }

        public void refreshRttInfo(long rtt) {
            dataTime = System.currentTimeMillis();
            this.rtt = rtt;
        }

        /**
         * Readings older than mFreq count as missing, e.g. with mFreq 1000, refreshed at 5000 and
         * read at 5800 returns rtt, read at 6100 returns -1.
         */
        public long getRtt() {
            if (dataTime + mFreq >= System.currentTimeMillis()) {
                return rtt;
            } else {
                return -1;
            }
        }

    }

    private class DetectRtt implements Runnable {
        /**
         * host IP或域名
         */
        private String host = "";
        /**
         * 端口
         */
        private String port = "";
        /**
         * dateInfoMap中的键
         */
        private String mapIndex = "";
        private String ip = "";
        private int gen;

        DetectRtt(String host, String port) {
            this.host = host;
            this.port = port;
            // A port of one character or less makes the key the bare host.
            if (port != null && port.length() > 1) {
                mapIndex = String.format("%s:%s", this.host, this.port);
            } else {
                mapIndex = this.host;
            }
        }

        @Override
        public void run() {
            DatagramSocket ds = null;
            long runStartTime;
            long runEndTime;
            try {
                ip = InetAddress.getByName(host).getHostAddress();
                // The UDP probe measures the time from send to the echoed reply.
                if (port != null && port.length() > 1) {
                    //UDP ping
                    InetSocketAddress isa = new InetSocketAddress(ip, Integer.parseInt(port));
                    byte[] recData = new byte[1024];
                    if (contentBytes.length == 0) {
                        LogUtil.e(tag, "contentBytes generate error");
                    }

                    DatagramPacket dp = new DatagramPacket(contentBytes, contentBytes.length);
                    DatagramPacket rdp = new DatagramPacket(recData, recData.length);

                    ds = new DatagramSocket();
                    // If no reply arrives within mTimeout, receive throws and the failure path
                    // below runs.
                    ds.setSoTimeout(mTimeout);

                    while (isRunning && gen == runGeneration) {
                        runStartTime = System.currentTimeMillis();
                        try {
                            if (!ds.isConnected()) {
                                ds.connect(isa);
                            }
                            ds.send(dp);
                            ds.receive(rdp);
                            runEndTime = System.currentTimeMillis();
                            dateInfoMap.get(mapIndex).refreshRttInfo(runEndTime - runStartTime);
                        } catch (Exception e) {
                            LogUtil.e(tag, "Exception:" + e.toString());
                            runEndTime = System.currentTimeMillis();
                            if (!ds.isClosed()) {
                                ds.close();
                            }
                            ds = new DatagramSocket();
                            ds.setSoTimeout(mTimeout);
                        }
                        // The interval is kept steady, e.g. mFreq 1000 and a 120 ms probe gives an
                        // 880 ms sleep; a probe longer than mFreq starts the next round at once.
                        long sleepTime = mFreq - (runEndTime - runStartTime);
                        if (sleepTime > 1) {
                            Thread.sleep(sleepTime);
                        }
                    }

                    if (!ds.isClosed()) {
                        ds.close();
                    }
                } else {
                    while (isRunning && gen == runGeneration) {
                        runStartTime = System.currentTimeMillis();
                        // The native result is a string; empty, null or "-1.000" counts as a
                        // failed ping.
                        String ping = NativeManager.getInstance().ping(ip, contentBytes,
                                1,
                                50, mTimeout);
                        if (ping == null || ping.length() < 1
                                || ping.compareToIgnoreCase("-1.000") == 0) {
                            dateInfoMap.get(mapIndex).refreshRttInfo(-1);
                        } else {
                            try {
                                // Semicolons are removed and the fraction is dropped, e.g.
                                // "23.456;" becomes "23" and records 23 ms.
                                String time = ping.replaceAll(";", "").split("\\.")[0];
                                dateInfoMap.get(mapIndex).refreshRttInfo(Long.parseLong(time));
                            } catch (Exception e) {
                                dateInfoMap.get(mapIndex).refreshRttInfo(-1);
                            }
                        }
                        runEndTime = System.currentTimeMillis();
                        long sleepTime = mFreq - (runEndTime - runStartTime);
                        if (sleepTime > 1) {
                            Thread.sleep(sleepTime);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(tag, "Exception:" + e.toString());
            } finally {
                // Closes the socket even when an exception ends the loop early.
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


}
