package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cloud task "tracert": the route to a whitelisted host's IPv4 address, one hop per TTL, probed
 * with the system ping program ("ping -c 1 -W s -t ttl", /system/bin/ping on Android), since Java
 * can't set a packet's TTL. Params: host, maxHop (1..64, default 30), timeout (s per hop, 1..5,
 * default 1). The report's "hops" reads "ttl:address:rtt;" with "*" for a silent hop; without the
 * ping program the task fails with ERROR_PROCESS_EXECUTE_READ.
 */
public class TracertTask extends PingTask {
    private static final Pattern FROM = Pattern.compile("[Ff]rom ([0-9.]+)");
    private static final Pattern TIME = Pattern.compile("time=([0-9.]+)");
    private int maxHopParam = ConfigConsts.DEFAULT_TRACERT_MAX_HOP;
    private int timeoutParam = 1;

    public TracertTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
        super(name, taskid, type, data, taskScene, new String[]{"hop_num", "hops"});
    }

    /**
     * Answers SUCCESS once the host replied, or ERROR_DETECT_TIMEOUT after maxHop silent or
     * forwarding hops.
     */
    @Override
    int measure(long startTime) throws Exception {
        String ip = null;
        for (InetAddress address : InetAddress.getAllByName(hostParam)) {
            if (ip == null && address instanceof Inet4Address) {
                ip = address.getHostAddress();
            }
        }
        if (ip == null) {
            throw new UnknownHostException("no IPv4 address for " + hostParam);
        }
        result.put("server_addr", ip);
        StringBuilder hops = new StringBuilder();
        for (int ttl = 1; ttl <= maxHopParam; ttl++) {
            String output = probe(ip, ttl);
            Matcher from = FROM.matcher(output);
            Matcher time = TIME.matcher(output);
            hops.append(String.format(Locale.ENGLISH, "%d:%s:%s;", ttl, from.find() ? from.group(1) : "*", time.find() ? time.group(1) : "-1"));
            result.put("hops", hops.toString());
            result.put("hop_num", String.valueOf(ttl));
            if (output.contains("bytes from")) {
                return ErrorCode.SUCCESS.getKey();
            }
        }
        return ErrorCode.ERROR_DETECT_TIMEOUT.getKey();
    }

    private String probe(String ip, int ttl) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(timeoutParam), "-t", String.valueOf(ttl), ip)
                .redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            process.waitFor();
        } finally {
            process.destroy();
        }
        return output.toString();
    }

    @Override
    public boolean checkParamValid() {
        if (!checkHostParam()) {
            return false;
        }
        try {
            maxHopParam = range(data.get("maxHop"), 1, 64, ConfigConsts.DEFAULT_TRACERT_MAX_HOP);
            timeoutParam = range(data.get("timeout"), 1, 5, 1);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
