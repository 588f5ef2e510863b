/*
 * Robolectric tests of TransceiverManager's detection calls: the IP-info query through
 * enq/custompipe, UDP and ICMP delay probes, and a bandwidth download. Results come back through
 * the shared callback, which stores each delay list and bandwidth JSON in copy-on-write lists that
 * other threads can add to while the test reads them. Each test waits for those lists to fill,
 * then for the matching detect report.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** IP info, delay and loss, bandwidth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class DetectTest {
    private final List<List<NetworkInfo>> delays = new CopyOnWriteArrayList<>();
    private final List<String> bandwidths = new CopyOnWriteArrayList<>();
    private final NetworkInfoCallback callback = new NetworkInfoCallback() {
        @Override
        public void notifyDelayInfo(ArrayList<NetworkInfo> networkInfos) {
            delays.add(networkInfos);
        }

        @Override
        public void notifyBandwidth(String json) {
            bandwidths.add(json);
        }
    };

    @Rule
    public final Rig rig = new Rig();
    private TransceiverManager manager;

    @Before
    public void setUp() throws Exception {
        manager = Rig.init(Rig.CONTROL);
    }

    /**
     * Shared probe settings: 32-byte packets, 3 probes per address, 500 ms socket timeout, 5000 ms
     * overall wait and session id s-1, which reappears as event_id in the report. Tests change one
     * field to make a call invalid, e.g. size 10 or waittime 1000.
     */
    private static NetworkInfoParam.Builder param(String... ips) {
        return new NetworkInfoParam.Builder().ips(new ArrayList<>(Arrays.asList(ips))).size(32).count(3).sotimeout(500).waittime(5000).localSessionId("s-1");
    }

    @Test
    public void queryIpInfoAnswersTheOperatorWithoutTheAddress() throws Exception {
        rig.answers.put("/enq/custompipe", "{\"message\":\"success\",\"ip\":\"127.0.0.1\",\"isp\":\"loopback\"}");
        List<String> answers = new CopyOnWriteArrayList<>();
        // A host that cannot resolve is answered with the parse ip error message and code -1.
        manager.queryIpInfo("nowhere.invalid", info -> answers.add(info) ? 0 : 1);
        manager.queryIpInfo("localhost", info -> answers.add(info) ? 0 : 1);

        Rig.await("two answers", () -> answers.size() == 2);
        assertEquals("{\"message\":\"parse ip error\",\"code\":-1}", answers.get(0));
        // The success answer keeps the operator but drops the ip the cloud sent.
        assertEquals("{\"message\":\"success\",\"isp\":\"loopback\",\"code\":0}", answers.get(1));
        rig.answers.put("/enq/custompipe", "busy");
        manager.queryIpInfo("localhost", info -> answers.add(info) ? 0 : 1);
        Rig.await("answer to a non-JSON reply", () -> answers.size() == 3);
        JSONObject request = new JSONObject(rig.body("/enq/custompipe"));
        // The request names command 0x01 and carries the resolved client address as cip.
        assertEquals("0x01", request.getString("cmdId"));
        assertEquals("127.0.0.1", request.getString("cip"));
    }

    @Test
    public void netDelayEchoesEachProbeOrRefusesBadSettings() throws Exception {
        // rttDomain is pointed at localhost so the second, address-less call reaches the local UDP
        // echo.
        manager.rttDomain = "localhost";
        assertEquals(0, manager.detectNetDelayInfo(param("127.0.0.1").build(), callback));
        Rig.await("delays", () -> delays.size() == 1);
        // without addresses the SDK probes its rtt domain
        assertEquals(0, manager.detectNetDelayInfo(param().build(), callback));
        Rig.await("delays", () -> delays.size() == 2);

        for (List<NetworkInfo> infos : delays) {
            assertTrue(infos.get(0).isFinishDetect());
            assertTrue(infos.get(0).generateDetail(), infos.get(0).generateDetail().matches("\\S+ 127\\.0\\.0\\.1  \\[\\d+, \\d+, \\d+\\];"));
        }
        // Two calls of three probes each give six datagrams at the echo side.
        assertEquals(6, rig.udpReceived.size());
        String report = Rig.awaitReport("detect", "method=udp");
        assertTrue(report, report.contains("event_id=s-1") && report.contains("method=udp") && report.contains("event_code=0"));
        // Packet size 10 and waittime 1000 ms are each refused with ERROR_PARAM_TASK_INVALID.
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), manager.detectNetDelayInfo(param("127.0.0.1").size(10).build(), callback));
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), manager.detectNetDelayInfo(param("127.0.0.1").waittime(1000).build(), callback));
    }

    @Test
    public void netDelayPastTheWaitTimeAnswersOnce() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.2", 40000))) {
            assertEquals(0, manager.detectNetDelayInfo(param("127.0.0.2").sotimeout(1000).waittime(2000).build(), callback));
            Rig.awaitReport("detect", "method=udp");
        }
        assertEquals(1, delays.size());
    }

    @Test
    public void delayAndLossPingEachAddress() throws Exception {
        assertEquals(0, manager.detectDelayAndPkgLossInfo(param("127.0.0.1").build(), callback));

        Rig.await("delays", () -> delays.size() == 1);
        NetworkInfo info = delays.get(0).get(0);
        assertEquals(0f, info.getAvgLoss(), 0f);
        assertTrue(info.generateDetail(), info.generateDetail().matches("127\\.0\\.0\\.1 127\\.0\\.0\\.1  \\[\\d+, \\d+, \\d+\\];"));
        Rig.awaitReport("detect", "method=icmp");
    }

    @Test
    public void bandwidthOfTheSpeedServersDownload() throws Exception {
        HttpServer speed = HttpServer.create(new InetSocketAddress("127.0.0.1", 42000), 0);
        speed.createContext("/testdownload", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                    out.write(new byte[16384]);
                }
            } catch (IOException | InterruptedException closed) {
                // the SDK stopped reading
            }
        });
        speed.start();
        try {
            assertEquals(0, manager.detectBandwidthInfo(param("127.0.0.1").duration(500).build(), callback));
            Rig.await("bandwidth", () -> bandwidths.size() == 1);
        } finally {
            // Stopping in finally frees the port even when the wait fails.
            speed.stop(0);
        }
        JSONObject answer = new JSONObject(bandwidths.get(0));
        assertTrue(answer.getBoolean("result"));
        double kbps = answer.getJSONObject("data").getDouble("bandwidth");
        assertTrue("kbps " + kbps, kbps > 1000);
        Rig.awaitReport("detect", "method=http");
        // A list of two addresses, IPv4 and IPv6 loopback, is refused with
        // ERROR_PARAM_TASK_INVALID.
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), manager.detectBandwidthInfo(param("127.0.0.1", "::1").duration(500).build(), callback));
    }
}
