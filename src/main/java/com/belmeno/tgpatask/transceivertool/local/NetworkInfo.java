/*
 * Probes one target host for round-trip delay, packet loss and throughput, each probe running on
 * its own background thread. Each start method first resolves the host name to a numeric address
 * and stores it in _realIp, then runs its probe: native ping or UDP echo for delay and loss, a UDP
 * stream receive, or an HTTP download. The matching stop method clears the run flag that the probe
 * loops poll, then interrupts the thread. Callers poll isFinishDetect for the delay probe, then
 * read the averages or the formatted strings, which are built from fields the worker threads
 * write.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class NetworkInfo {
    /**
     * Static, so one setting covers every instance; udpDetectDelay reads it on each sample to
     * choose native ping over a UDP socket.
     */
    public static boolean icmpAvailable = false;   // 是否能用ICMP.ping探测时延
    /**
     * When false, udpDetectDelay skips its loss step, so detectSendNum stays 0 and getAvgLoss
     * returns -1.
     */
    public static boolean lossDetectAvailable;   // 是否探测丢包

    /**
     * count is both the number of delay samples and the number of loss packets; duration caps the
     * stream probes in ms; sotimeout bounds each ping or UDP receive in ms.
     */
    public NetworkInfo(String ip, int size, int count, int duration, int sotimeout) {
        _ip = ip;
        _size = size;
        _count = count;
        _duration = duration;
        _sotimeout = sotimeout;
    }

    public String getIp()
    {
        return _ip;
    }

    /**
     * Empty until one of the start methods' threads has resolved _ip.
     */
    public String getRealIp()
    {
        return _realIp;
    }

    public String getClientIp() {
        return _clientIp;
    }

    /**
     * Only positive samples are averaged, so the -1 and -10 failure markers and 0 ms replies are
     * left out. Example: [12, -1, 20, 0] gives sum 32 and num 2, so 16.0. With no positive sample
     * the result is -1.
     */
    public float getAvgDelay() {
        int sum = 0, num = 0;
        for (int delay : _delayList) {
            if (delay > 0) {
                sum += delay;
                num++;
            }
        }

        if (sum==0) {
            return -1.f;
        }

        return num>0 ? (sum * 1.f / num):-1.f;
    }

    /**
     * Example: 16 sent and 12 received gives (16-12)/16 = 0.25. The result is -1 when nothing was
     * sent or when more replies than sends were counted.
     */
    public float getAvgLoss() {
        // 返回平均丢包率
        if (detectSendNum > 0 && detectSendNum >= detectRecvNum) {
            return (detectSendNum - detectRecvNum)*1.f/detectSendNum;
        } else {
            LogUtil.i("TGPA", String.format("[NetworkInfo.getAvgLoss] detectSendNum=%d,detectRecvNum=%d",detectSendNum,detectRecvNum));
            return -1.f;
        }
    }

    /**
     * Multiplying by 8/1024 turns bytes into kilobits, and *1000/ms turns that into a per-second
     * rate. Example: 256000 bytes in 500 ms gives 2000 kbit, times 1000/500, so 4000 kbps. The
     * totals are updated on every read, so this can be called while the download is still running.
     */
    public float getAvgBandwidth() {
        // 返回平均带宽(kbps)，返回-1表示探测失败
        if (bandwidthTotalTime > 0) {
            return bandwidthTotalNum*8.f/1024.f*1000/bandwidthTotalTime;
        } else {
            LogUtil.i("TGPA", String.format("[NetworkInfo.getAvgBandwidth] bandwidthTotalNum=%d,bandwidthTotalTime=%d",bandwidthTotalNum,bandwidthTotalTime));
            return -1.f;
        }
    }

    /**
     * _delayList and the loss counters are not cleared here, so a second run appends to the first
     * run's samples.
     */
    public void startDelayDetect() {
        final String name = String.format("transceiverDetectNetThread_%s", _ip);
        delayCanRunable = true;
        _detectNetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("TGPA", "[NetworkInfo.startDelayDetect] detect speedSvr start");
                // 解析原始ip值，必要时解析域名
                try {
                    InetAddress address = InetAddress.getByName(_ip);
                    _realIp = address.getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("TGPA", String.format("[NetworkInfo.startDelayDetect] parse ip[%s] error:%s", _ip,e.toString()));
                    // An early return leaves _delayDetectMainThreadFlag unchanged, so after a
                    // failed lookup on the first run isFinishDetect keeps returning false.
                    return;
                }
                // Cleared before probing so that a true value left over from an earlier run does
                // not report this run as finished.
                _delayDetectMainThreadFlag = false;
                udpDetectDelay(_realIp, _size);
                _delayDetectMainThreadFlag = true;
                LogUtil.i("TGPA", "[NetworkInfo.startDelayDetect] detect speedSvr end");
            }
        }, name);
        _detectNetThread.start();
    }

    public void stopDelayDetect()
    {
        // The probe loops check this flag at the top of each iteration, so a stop takes effect at
        // the next check; the interrupt cuts short Thread.sleep waits.
        delayCanRunable = false;
        if (null != _detectNetThread && _detectNetThread.isAlive()) {
            _detectNetThread.interrupt();
        }
    }

    public boolean isFinishDetect() {
        return _delayDetectMainThreadFlag;
    }

    /**
     * Produces host, resolved address, average delay to two decimals and loss ratio to four
     * decimals, separated by spaces.
     */
    public String generateResult() {
        // 聚合结果
        return String.format("%s %s %.2f %.4f", _ip, _realIp, getAvgDelay(), getAvgLoss());
    }

    /**
     * The list is printed through ArrayList.toString, for example "[12, -1, 20]", and the entry
     * ends with a semicolon.
     */
    public String generateDetail() {
        // 聚合过程
        return String.format("%s %s %s %s;", _ip, _realIp, _clientIp, _delayList);
    }

    /**
     * Step 1 appends exactly one entry to _delayList per completed iteration, whichever branch
     * runs, because parse errors and timeouts fall into the catch that adds -1. Step 2 fills
     * detectSendNum and detectRecvNum. The caller ignores the return value; -1 means the stop flag
     * was seen.
     */
    private long udpDetectDelay(String ip, int len) {
        DatagramPacket sendPacket = new DatagramPacket(this.contentBytes, this.contentBytes.length);
        InetSocketAddress sockaddr = new InetSocketAddress(ip, UDPPORT);
        byte[] inBuff = new byte[DEFAULTRECEIVEBUFFERSIZE];
        DatagramPacket inPacket = new DatagramPacket(inBuff, inBuff.length);

        //1 探测时延
        for (int m=0; m<_count; ++m) {
            try {
                if (!delayCanRunable) {
                    LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                    return -1;
                }
                if (icmpAvailable) {
                    // ICMP.ping
                    String cmdoutput = NativeManager.getInstance().ping(ip, this.contentBytes, 1, 5, _sotimeout);
                    // The ping result is accepted as a delay only when it holds both ";" and ".";
                    // the integer part is kept. Example: "12.345;" becomes "12.345", then "12",
                    // then 12.
                    if (cmdoutput!=null && cmdoutput.contains(";") && cmdoutput.contains(".")) {
                        String delayStr = cmdoutput.replaceAll(";","").split("\\.")[0];
                        _delayList.add(Integer.parseInt(delayStr));
                    } else if (cmdoutput!=null && cmdoutput.contains("-10")){
                        _delayList.add(-10);
                    } else {
                        // error or loss
                        _delayList.add(-1);
                    }
                }else {
                    // UDP socket
                    DatagramSocket detectSocket = new DatagramSocket();
                    // A new socket per sample, closed in finally even when receive times out.
                    try {
                        detectSocket.setSoTimeout(_sotimeout);
                        if(!detectSocket.isConnected()) {
                            detectSocket.connect(sockaddr);
                        }
                        detectSocket.send(sendPacket);
                        // 等待回复以计算时延
                        long startTime = System.currentTimeMillis();
                        // Timing starts after send returns, so the sample covers only the wait for
                        // the reply. A timeout after _sotimeout throws into the outer catch, which
                        // records -1.
                        detectSocket.receive(inPacket);
                        _delayList.add((int) (System.currentTimeMillis() - startTime));
                    } finally {
                        detectSocket.close();
                    }
                }
            } catch (Exception e) {
                _delayList.add(-1);   // 未探测到为-1，方面展示
                LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e.toString()));
            }
        }

        //2 探测丢包
        if (_count>0 && lossDetectAvailable) {
            // One native ping call sends all _count packets instead of a call per packet.
            if (icmpAvailable) {
                // ICMP.ping
                String cmdoutput = NativeManager.getInstance().ping(ip, this.contentBytes, _count, 5, _sotimeout);
                // The send count is set before the output is checked, so an error result leaves
                // detectRecvNum unchanged and the run counts as fully lost.
                detectSendNum = _count;
                if (cmdoutput!=null && cmdoutput.contains(";") && cmdoutput.contains(".")) {
                    // 如果ping通，则统计丢包率
                    cmdoutput = cmdoutput.substring(0,cmdoutput.length()-1);    // 最后的分号不要
                    String[] delays = cmdoutput.split(";");
                    for (String delay:delays) {
                        // Negative entries are counted as lost packets.
                        if (Float.parseFloat(delay)>=0) {
                            detectRecvNum++;
                        }
                    }
                } else if (cmdoutput!=null && cmdoutput.contains("-10")) {
                    // -10, skip
                    LogUtil.e("TGPA", "[NetworkInfo.udpDetectDelay]detect loss by icmp error so return -10");
                } else {
                    // error, skip
                    LogUtil.e("TGPA", "[NetworkInfo.udpDetectDelay]detect loss by icmp unknow error, detetc result:" + cmdoutput);
                }
            } else {
                // UDP socket
                try {
                    // One connected socket is shared by a sender thread and a receiver thread: the
                    // sender counts each successful send in detectSendNum and the receiver counts
                    // each reply in detectRecvNum.
                    DatagramSocket detectSocket = new DatagramSocket();
                    detectSocket.setSoTimeout(_sotimeout);
                    if(!detectSocket.isConnected()) {
                        detectSocket.connect(sockaddr);
                    }
                    SendPkg sendTask = new SendPkg();
                    sendTask.setUdpSocket(detectSocket);
                    Thread detectSendUdpThread = new Thread(sendTask);
                    detectSendUdpThread.start();
                    ReceivePkg recvTask = new ReceivePkg();
                    recvTask.setUdpSocket(detectSocket);
                    Thread receiveUdpThread = new Thread(recvTask);
                    receiveUdpThread.start();

                    // Polls every 100 ms up to _count*2 times. Example: _count 16 gives 32 polls,
                    // about 3.2 s, against a receiver window of 16*5+3000 = 3080 ms. It returns
                    // early once the receiver reports done; if the polls run out, the method
                    // returns while both threads may still be running.
                    for (int i=0; i< _count*2; i++) {
                        if (!delayCanRunable) {
                            LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                            return -1;
                        }
                        if (recvTask.getTaskStatus()) {
                            LogUtil.i("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s receive pkg task has done", ip));
                            return 0;
                        }
                        Thread.sleep(100); // 自旋等一会
                    }
                } catch (Exception e) {
                    LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e.toString()));
                }
            }
        }

        // 返回
        return 0;
    }

    /**
     * Sends one request packet, then adds up the bytes of every reply until the elapsed time
     * passes _duration, the stop flag clears, or a receive times out after _duration. The result
     * is in kbps, or -1 when no time elapsed.
     */
    private long udpDetectRate(String ip, int len) {
        //做一次udp的打流，检测上/下行带宽
        DatagramSocket detectSocket = null;
        int nDetectRound = 0;
        long pkgTotalSize = 0;  // byte
        long startCostTime = System.currentTimeMillis();
        long endCostTime = System.currentTimeMillis();
        try {
            detectSocket = new DatagramSocket();
            detectSocket.setSoTimeout(_duration);
            InetSocketAddress sockaddr = new InetSocketAddress(ip, 41000);  // RATEPORT

            // 数据包格式为2字节表示本次要打满的带宽速度，2字节表示本次打流时长，然后是时间戳字符串，填充内容无限制
            byte[] contents = new byte[len];
            // len is cast to short, so values above 32767 wrap. len must be at least 4 plus the
            // timestamp's digit count, or arraycopy throws; the outer catch then logs it and the
            // method returns -1.
            byte[] rateKB = intToBytesBig((short) len);
            contents[0]=rateKB[0];
            contents[1]=rateKB[1];
            byte[] rateDuration = intToBytesBig((short) _duration);
            contents[2]=rateDuration[0];
            contents[3]=rateDuration[1];
            long currentTimeStamp = System.currentTimeMillis();
            // The timestamp is sent as decimal ASCII digits starting at byte 4; the bytes after it
            // stay zero.
            byte[] stamp = String.valueOf(currentTimeStamp).getBytes();
            System.arraycopy(stamp,0,contents,4,stamp.length);
            DatagramPacket sendPacket = new DatagramPacket(contents, contents.length);

            // 用客户端的udp socket去收包，而不是随机生成一个
            byte[] inBuff = new byte[DEFAULTRECEIVEBUFFERSIZE];
            if(!detectSocket.isConnected())
            {
                detectSocket.connect(sockaddr);
            }
            detectSocket.send(sendPacket);
            // Timing starts after the request is sent, so the send itself is not counted.
            startCostTime = System.currentTimeMillis();
            endCostTime = startCostTime;
            while (rateCanRunable) {
                DatagramPacket recvPacket = new DatagramPacket(inBuff, inBuff.length);
                detectSocket.receive(recvPacket);
                endCostTime = System.currentTimeMillis();

                pkgTotalSize += recvPacket.getLength();
                long periodCost = endCostTime-startCostTime;
                // The packet that crosses _duration is counted in pkgTotalSize and the return
                // value, but not in rateTotalNum.
                if (periodCost > _duration) {
                    break;
                } else {
                    nDetectRound++;
                }

                // 临时记录收包统计
                rateTotalNum = pkgTotalSize;
                rateTotalTime = periodCost;
            }

            // The finally block closes the socket again; closing a DatagramSocket that is already
            // closed has no effect.
            try {
                detectSocket.close();
            } catch (Exception e) {
                LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, e.toString()));
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, e.toString()));
        } finally {
            if (null != detectSocket) {
                detectSocket.close();
            }
        }

        long costTime = endCostTime-startCostTime;
        LogUtil.i("TGPA", String.format("[NetworkInfo.udpDetectRate]%s count=%d cost=%d total=%d", _realIp, nDetectRound,costTime, pkgTotalSize));
        // Integer arithmetic truncates at each step. Example: 100000 bytes in 400 ms gives
        // 800000/1024 = 781, then 781000/400 = 1952 kbps.
        return costTime > 0 ? pkgTotalSize*8/1024*1000/costTime : -1;
    }

    /**
     * Downloads from a fixed path on the resolved address and reads it in 1024-byte chunks until
     * end of stream, _duration is passed, or the stop flag clears. The running totals it stores
     * feed getAvgBandwidth.
     */
    private long httpDetectRate(String ip, int len) {
        BufferedInputStream in = null;
        URLConnection conn = null;
        int nDetectRound = 0;
        long pkgTotalSize = 0;  // byte
        long startCostTime = System.currentTimeMillis();
        long endCostTime = System.currentTimeMillis();
        try {
            // 固定端口42000
            String httpDownloadUrl = String.format("http://%s:42000/testdownload", ip);
            URL url = new URL(httpDownloadUrl);
            conn = url.openConnection();
            in = new BufferedInputStream(conn.getInputStream());
            byte[] buf = new byte[DEFAULTRECEIVEBUFFERSIZE];
            int length;
            // Timing starts after getInputStream returns, so connection setup and response headers
            // are not counted.
            startCostTime = System.currentTimeMillis();
            while (bandwidthCanRunable) {
                length = in.read(buf);
                if (length < 0) {
                    // 数据流结束
                    break;
                }
                endCostTime = System.currentTimeMillis();

                pkgTotalSize += length;
                long periodCost = endCostTime-startCostTime;
                // As in udpDetectRate, the chunk that crosses _duration counts toward the return
                // value but not toward bandwidthTotalNum.
                if (periodCost > _duration) {
                    break;
                } else {
                    nDetectRound++;
                }

                // 临时算下行带宽
                bandwidthTotalNum = pkgTotalSize;
                bandwidthTotalTime = periodCost;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only HTTP connections can be disconnected; for other connection types, closing the
            // stream is the only cleanup.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }

        long costTime = endCostTime-startCostTime;
        LogUtil.i("TGPA", String.format("[NetworkInfo.httpDetectRate]%s count=%d(循环次数),cost=%d(ms), total=%d(byte)", _realIp, nDetectRound,costTime, pkgTotalSize));
        // Same kbps formula as udpDetectRate; the result is -1 when no chunk arrived after the
        // timer started.
        return costTime > 0 ? pkgTotalSize*8/1024*1000/costTime : -1;
    }

    /**
     * Resets the running rate totals only after the lookup succeeds; the final figure is stored in
     * _rate.
     */
    public void startRateDetect() {
        rateCanRunable = true;
        final String name = String.format("transceiverDetectRateThread_%s", _ip);
        _detectRateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 解析原始ip值，必要时解析域名
                try {
                    InetAddress address = InetAddress.getByName(_ip);
                    _realIp = address.getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("TGPA", String.format("[NetworkInfo.startRateDetect] parse ip error:%s",e.toString()));
                    return;
                }
                rateTotalNum = 0;
                rateTotalTime = 0;
                LogUtil.i("TGPA", String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr start", _realIp));
                _rate = udpDetectRate(_realIp, _size);
                LogUtil.i("TGPA", String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr end", _realIp));
            }
        }, name);
        _detectRateThread.start();
    }

    public void stopRateDetect()
    {
        rateCanRunable = false;
        if (null != _detectRateThread && _detectRateThread.isAlive()) {
            _detectRateThread.interrupt();
            LogUtil.i("TGPA", String.format("[NetworkInfo.stopRateDetect] interrupu[%s] rateSvr thread", _realIp));
        }
    }

    /**
     * The final figure goes to _bandwidth, while getAvgBandwidth reads the running totals, which
     * this method resets before the download.
     */
    public void startBandwidthDetect() {
        bandwidthCanRunable = true;
        final String name = String.format("transceiverDetectBandwidthThread_%s", _ip);
        _detectBandwidthThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 解析原始ip值，必要时解析域名
                try {
                    InetAddress address = InetAddress.getByName(_ip);
                    _realIp = address.getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("TGPA", String.format("[NetworkInfo.startBandwidthDetect] parse ip error:%s",e.toString()));
                    return;
                }
                bandwidthTotalNum = 0;
                bandwidthTotalTime = 0;
                LogUtil.i("TGPA", String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr start", _realIp));
                _bandwidth = httpDetectRate(_realIp, _size);
                LogUtil.i("TGPA", String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr end", _realIp));
            }
        }, name);
        _detectBandwidthThread.start();
    }

    public void stopBandwidthDetect()
    {
        bandwidthCanRunable = false;
        if (null != _detectBandwidthThread && _detectBandwidthThread.isAlive()) {
            _detectBandwidthThread.interrupt();
            LogUtil.i("TGPA", String.format("[NetworkInfo.stopBandwidthDetect] interrupu[%s] bandwidthSvr thread", _realIp));
        }
    }

    /**
     * Big-endian: the high byte comes first. Example: 500 (0x01F4) gives {0x01, 0xF4}.
     */
    private static byte[] intToBytesBig(short value)
    {
        return new byte[] {
                (byte)((value >> 8) & 0xFF),
                (byte)(value & 0xFF) };
    }

    /**
     * Sends the probe payload _count times, sleeping sendPkgInterval ms between sends. A failed
     * send is logged and not counted, and the done flag is set only if the loop completes.
     */
    private class SendPkg implements Runnable {
        private DatagramSocket udpSocket = null;

        void setUdpSocket(DatagramSocket detectSocket) {
            udpSocket = detectSocket;
        }
        public void run() {
            _udpDetectLossThreadSendFlag = false;
            DatagramPacket sendPacket = new DatagramPacket(contentBytes, contentBytes.length);
            int dataIdx = 0;
            for (dataIdx = 0; dataIdx < _count; dataIdx ++) {
                if (!delayCanRunable) {
                    LogUtil.i("TGPA", String.format("[NetworkInfo.SendPkg] interrupt[%s] delaySvr thread, stop send pkg,has send %d[%d] pkgs", _ip,dataIdx,_count));
                    return;
                }
                try {
                    udpSocket.send(sendPacket);
                    detectSendNum++;
                    Thread.sleep(sendPkgInterval);
                } catch (Exception e) {
                    LogUtil.i("TGPA", String.format("[%s]send pkg fail:%s", _ip, e.toString()));
                }
            }
            LogUtil.i("TGPA", String.format("[NetworkInfo.SendPkg] nomal done [%s] delaySvr thread, done send pkg,has send %d[%d] pkgs", _ip,dataIdx,_count));
            _udpDetectLossThreadSendFlag = true;
        }
    }

    /**
     * Receives until a deadline passes or detectRecvNum reaches _count. Each receive blocks for at
     * most the socket timeout, and timeouts are only logged. It then closes the shared socket, so
     * any later sends from SendPkg fail.
     */
    private class ReceivePkg implements Runnable {
        private DatagramSocket udpSocket = null;
        /**
         * volatile so that the polling loop in udpDetectDelay sees the change made on this thread.
         */
        private volatile boolean delaytaskDone = false;

        void setUdpSocket(DatagramSocket detectSocket) {
            udpSocket = detectSocket;
        }

        boolean getTaskStatus() {
            return delaytaskDone;
        }

        public void run() {
            _udpDetectLossThreadRecvFlag = false;
            byte[] inBuff = new byte[DEFAULTRECEIVEBUFFERSIZE];
            DatagramPacket recvPacket = new DatagramPacket(inBuff, inBuff.length);
            long startTime = System.currentTimeMillis();
            // Example: 16 packets at 5 ms plus 3000 ms gives a 3080 ms window from the start of
            // receiving.
            long endTime = startTime + _count * sendPkgInterval + receiveWaitTime;   // 3s容错
            long curTime = startTime;
            int dataIdx = 0;
            while (curTime < endTime && detectRecvNum < _count) {
                dataIdx++;
                if (!delayCanRunable) {
                    LogUtil.i("TGPA", String.format("[NetworkInfo.ReceivePkg] interrupt[%s] delaySvr thread, stop receive pkg,loop %d times,has receive %d[%d] pkgs", _ip,dataIdx,detectRecvNum,_count));
                    delaytaskDone = true;
                    return;
                }
                try {
                    udpSocket.receive(recvPacket);
                    detectRecvNum++;
                } catch (Exception e1) {
                    LogUtil.i("TGPA", String.format("at the [%d] time, receive ERROR:%s",dataIdx,e1.toString()));
                }
                curTime = System.currentTimeMillis();
            }
            try {
                if (null != udpSocket) {
                    udpSocket.close();
                }
            } catch (Exception e) {
                LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", _ip, e.toString()));
            }

            delaytaskDone = true;
            _udpDetectLossThreadRecvFlag = true;
        }
    }

    // 时延
    private final int DEFAULTRECEIVEBUFFERSIZE = 1024;
    /**
     * Destination port for the UDP delay and loss probes.
     */
    private final int UDPPORT = 40000;

    private String _ip = "";
    private int _size = 32;
    private int _count = 16;
    private int _duration = 500;   // _duration ms (default=500ms)
    private int _sotimeout = 200;   // _sotimeout ms (default=200ms)

    /**
     * Entries are positive ms, 0 for a reply faster than 1 ms, -1 for a timeout or error, and -10
     * for the ping marker.
     */
    private ArrayList<Integer> _delayList = new ArrayList<Integer>(); //每次检测出来的时延记录列表

    private String _clientIp = "";   // client ip，若没有client ip就为""
    
    /**
     * Of these three flags, only _delayDetectMainThreadFlag is read in this class, by
     * isFinishDetect.
     */
    public boolean _delayDetectMainThreadFlag = false;
    public boolean _udpDetectLossThreadSendFlag = false;
    public boolean _udpDetectLossThreadRecvFlag = false;
    private Thread _detectNetThread;
    private String _realIp = "";
    /**
     * These counters are never reset in this class, so they accumulate across delay runs.
     */
    private long detectSendNum = 0;  // 发包数目
    private long detectRecvNum = 0;  // 收包数目
    private boolean delayCanRunable = true;
    /**
     * The same payload is used for native ping, the per-sample UDP probe and SendPkg.
     */
    private byte[] contentBytes = {0x09, 0x00, 0x09, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x0a, 0x00, 0x00, 0x00,
                                    (byte) 0x50, (byte) 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x86,
                                    (byte) 0x47, (byte) 0xf3, 0x13};    // 24字节
    /**
     * Sets both the gap between loss-probe sends and part of ReceivePkg's window.
     */
    private final int sendPkgInterval = 5;    // ms
    private final int receiveWaitTime = 3000;   // ms

    // 上下行带宽
    private long _rate = -1;
    private long _bandwidth = -1;
    /**
     * Set true by the start methods and false by the stop methods; the probe loops read them.
     */
    private boolean rateCanRunable = true;
    private boolean bandwidthCanRunable = true;
    /**
     * Running totals written during udpDetectRate and reset by startRateDetect.
     */
    private long rateTotalNum = 0;
    private long rateTotalTime = 0;
    /**
     * Running totals written during httpDetectRate, reset by startBandwidthDetect and read by
     * getAvgBandwidth.
     */
    private long bandwidthTotalNum = 0;
    private long bandwidthTotalTime = 0;
    private Thread _detectRateThread;
    private Thread _detectBandwidthThread;
    private final int RATEPORT = 41000;
}
