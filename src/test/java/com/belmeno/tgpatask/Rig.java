package com.belmeno.tgpatask;

import static org.junit.Assert.fail;

import android.app.Application;

import backend.Backend;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The diagnostics SDK's surroundings in a test: the cloud host (the backend stand-in on
 * 127.0.0.1, answering the SDK's paths with what a test sets in answers), a UDP echo on
 * 127.0.0.1:40000 that answers each datagram with its sender's "ip:port", a TCP echo, and the
 * game's callback. A test holds it as a @Rule.
 */
public class Rig extends ExternalResource {
    static final String[] PATHS = {"/cloudctrl/cloud_ctrl", "/task/report_data", "/enq/probe_server", "/enq/custompipe",
            "/enq/getfiletoken", "/task/getfiletoken", "/task/query_tapd_template", "/enq/startQos", "/enq/stopQos",
            "/enq/queryQos", "/enq/probe_redis", "/enq/getip", "/qos-api/getToken", "/cos/", "/boce/", "/sys.zip"};
    /** Every switch and func list on, as the cloud control answers. */
    static final String CONTROL = "{\"sdk\":{\"func_available_config\":{\"sdk\":true,\"task\":true,\"qos\":true,\"localTask\":true,"
            + "\"localMonitor\":true,\"netChange\":true,\"signalpipe\":true},"
            + "\"release_func_available_config\":[\"ping\",\"boce\",\"httpboce\",\"tracert\",\"syslog\",\"log\",\"signal\"],"
            + "\"local_task_func_list\":[\"tapdTemp\",\"tapd\",\"log\",\"dns\",\"customPipe\",\"ping\",\"icmp\",\"udp\",\"qos\"],"
            + "\"local_monitor_func_list\":[\"ping\",\"udp\"]}}";
    /** What the game's callback received. */
    static final List<String> GAME = new CopyOnWriteArrayList<>();
    static final VmpCallback CALLBACK = info -> {
        GAME.add(info);
        return 7;
    };

    Backend cloud;
    /** Path to answer body; a path without one answers 500. */
    final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Path to the body of its last request. */
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    final List<String> udpReceived = new CopyOnWriteArrayList<>();
    final List<String> tcpReceived = new CopyOnWriteArrayList<>();
    DatagramSocket udpEcho;
    ServerSocket tcpEcho;

    @Override
    protected void before() throws Exception {
        cloud = Backend.start();
        for (String path : PATHS) {
            cloud.route(path, exchange -> {
                bodies.put(path, exchange.getRequestBody().readAllBytes());
                String answer = answers.get(path);
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (answer != null && range != null) {
                    String[] ends = range.substring("bytes=".length()).split("-");
                    answer = answer.substring(Integer.parseInt(ends[0]), Integer.parseInt(ends[1]) + 1);
                }
                Backend.reply(exchange, answer == null ? 500 : range == null ? 200 : 206, "application/json", answer == null ? "" : answer);
            });
        }
        answers.put("/task/report_data", "{\"code\":0}");
        answers.put("/cloudctrl/cloud_ctrl", CONTROL);
        udpEcho = new DatagramSocket(new InetSocketAddress("127.0.0.1", 40000));
        daemon(() -> {
            byte[] buffer = new byte[2048];
            while (!udpEcho.isClosed()) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                udpEcho.receive(in);
                udpReceived.add(new String(in.getData(), 0, in.getLength(), "ISO-8859-1"));
                byte[] from = (in.getAddress().getHostAddress() + ":" + in.getPort()).getBytes();
                udpEcho.send(new DatagramPacket(from, from.length, in.getSocketAddress()));
            }
        });
        tcpEcho = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!tcpEcho.isClosed()) {
                Socket socket = tcpEcho.accept();
                daemon(() -> {
                    try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                        byte[] buffer = new byte[2048];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            tcpReceived.add(new String(buffer, 0, n));
                            out.write(buffer, 0, n);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void after() {
        cloud.stop();
        udpEcho.close();
        try {
            tcpEcho.close();
        } catch (Exception ignored) {
            // already closed
        }
    }

    String body(String path) {
        return new String(bodies.get(path));
    }

    interface Work {
        void run() throws Exception;
    }

    static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception ignored) {
                // the socket was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Inits the SDK as the game does, with the control given: the capability probes point at this
     * machine, debug logging is on and the game's callback registered.
     */
    static TransceiverManager init(String control) throws Exception {
        ConfigConsts.PROBE_HOST_V4 = "127.0.0.1";
        ConfigConsts.PROBE_HOST_V6 = "::1";
        NetworkInfo.icmpAvailable = false;
        NetworkInfo.lossDetectAvailable = false;
        GAME.clear();
        ShadowLog.clear();
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.getControlConfig().parseJson(new JSONObject(control));
        manager.registerCallback(CALLBACK);
        manager.enableDebugMode();
        // each test has a new application: let init take it
        manager.openid = "";
        manager.xid = "";
        manager.init("openid-1", "127.0.0.1", app());
        return manager;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
        }
    }

    /** The data of each report of an event as the SDK logs it, e.g. "{event_code=0, ...}". */
    static List<String> reports(String event) {
        List<String> data = new ArrayList<>();
        String prefix = "event_name: ENQ_" + event + " , event_data: ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TGPA")) {
            if (item.msg.startsWith(prefix)) {
                data.add(item.msg.substring(prefix.length()));
            }
        }
        return data;
    }

    /** The first report of an event that contains the text; an earlier test's report may still be retrying and come first. */
    static String awaitReport(String event, String text) throws InterruptedException {
        await("report " + event + " with " + text, () -> reports(event).stream().anyMatch(r -> r.contains(text)));
        return reports(event).stream().filter(r -> r.contains(text)).findFirst().get();
    }

    /** The first message of the game's callback that contains the text. */
    static String awaitGame(String text) throws InterruptedException {
        await("callback with " + text, () -> GAME.stream().anyMatch(m -> m.contains(text)));
        return GAME.stream().filter(m -> m.contains(text)).findFirst().get();
    }
}
