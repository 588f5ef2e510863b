package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

/**
 * The SDK's ping. Each packet is one timed round trip through InetAddress.isReachable: an ICMP
 * echo where the process may send one, else a TCP connect to the echo port, which a host answers
 * by accepting or refusing. The payload's content can't travel that way.
 */
public class NativeManager {
    private static final NativeManager INSTANCE = new NativeManager();

    private NativeManager() {
    }

    public static NativeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends count packets intervalMs apart and answers one "rtt;" per packet in ms with three
     * decimals, "-1.000;" for a packet lost after timeoutMs, e.g. "0.231;-1.000;". Answers null when
     * the address doesn't resolve; an interrupt ends the run early.
     */
    public String ping(String ip, byte[] payload, int count, int intervalMs, int timeoutMs) {
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (IOException e) {
            LogUtil.e("TGPA", "ping: can't resolve " + ip);
            return null;
        }
        StringBuilder rtts = new StringBuilder();
        for (int i = 0; i < count; i++) {
            try {
                if (i > 0 && intervalMs > 0) {
                    Thread.sleep(intervalMs);
                }
                long start = System.nanoTime();
                boolean reached = address.isReachable(timeoutMs > 0 ? timeoutMs : 1000);
                rtts.append(reached ? String.format(Locale.ENGLISH, "%.3f;", (System.nanoTime() - start) / 1e6) : "-1.000;");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (IOException e) {
                rtts.append("-1.000;");
            }
        }
        return rtts.toString();
    }
}
