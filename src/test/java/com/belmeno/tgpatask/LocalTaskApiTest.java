/*
 * Robolectric tests of TransceiverManager.localTaskApi, which takes a JSON request (type, cmd,
 * name, action, param) and answers the game with a localTaskApi message. One-shot localTask
 * commands cover tapd templates and uploads, log upload, the DNS probe, the custom pipe, ICMP and
 * UDP; localMonitor commands start and stop repeating ping and UDP sampling. Each test sends
 * requests, then reads the game messages or the cloud requests the rig recorded.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The local task API, its monitors and its error answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class LocalTaskApiTest {
    @Rule
    public final Rig rig = new Rig();
    private TransceiverManager manager;
    private String dir;

    @Before
    public void setUp() throws Exception {
        manager = Rig.init(Rig.CONTROL);
        dir = FileUtil.getExFileDir(Rig.app());
    }

    private static String request(String type, String cmd, String action, String param) {
        // Builds a request; param is spliced in raw, so it must already be JSON, e.g.
        // request("localTask", "dns", "", "{}") gives
        // {"type":"localTask","cmd":"dns","name":"n","action":"","param":{}}.
        return String.format("{\"type\":\"%s\",\"cmd\":\"%s\",\"name\":\"n\",\"action\":\"%s\",\"param\":%s}", type, cmd, action, param);
    }

    /** The game's localTaskApi answer for a cmd. */
    private static JSONObject answer(String cmd) throws Exception {
        return new JSONObject(Rig.awaitGame("\"cmd\":\"" + cmd + "\"")).getJSONObject("localTaskApi");
    }

    private static String zipEntry(byte[] zip) throws Exception {
        return new ZipInputStream(new ByteArrayInputStream(zip)).getNextEntry().getName();
    }

    @Test
    public void tapdTemplatesOrTheFailureAfterThreeTries() throws Exception {
        // The template list comes back as a JSON string inside data, and the answer turns it into
        // a real array.
        rig.answers.put("/task/query_tapd_template", "{\"code\":\"0\",\"data\":\"[{\\\"name\\\":\\\"crash\\\"}]\"}");
        manager.localTaskApi(request("localTask", "tapdTemp", "", "{\"testerName\":\"amy\"}"));

        JSONObject api = answer("tapdTemp");
        assertEquals("0", api.getString("code"));
        assertEquals("crash", api.getJSONArray("param").getJSONObject(0).getString("name"));
        JSONObject body = new JSONObject(rig.body("/task/query_tapd_template"));
        // The request body is encrypted, so only the encrypted_key and event_data fields are
        // checked.
        assertTrue(body.has("encrypted_key") && body.has("event_data"));

        rig.answers.remove("/task/query_tapd_template");
        Rig.GAME.clear();
        manager.localTaskApi(request("localTask", "tapdTemp", "", "{\"testerName\":\"amy\"}"));
        api = answer("tapdTemp");
        assertEquals("-1", api.getString("code"));
        assertEquals(0, api.getJSONArray("param").length());
        // One successful call plus three failed tries makes four template requests.
        assertEquals(4, rig.cloud.requests().stream().filter(r -> r.contains("query_tapd_template")).count());
    }

    @Test
    public void tapdUploadPutsTheLogAndPhotoZips() throws Exception {
        FileUtil.saveFile(dir + "/logs/a.log", "log");
        FileUtil.saveFile(dir + "/shots/p.png", "png");
        rig.answers.put("/task/getfiletoken", "{\"code\":0,\"errmsg\":\"\",\"data\":{\"authCodes\":\"auth-1\",\"cosHost\":\"https://127.0.0.1/cos/tapd\"}}");
        rig.answers.put("/cos/", "");
        manager.localTaskApi(request("localTask", "tapd", "", "{\"apkVersion\":\"1\",\"resVersion\":\"2\",\"pipelineName\":\"p\",\"buildID\":\"b\",\"testerName\":\"amy\","
                + "\"testerAccount\":\"amy@x\",\"openID\":\"o\",\"logPath\":[\"" + dir + "/logs/a.log\"],\"photoPath\":[\"" + dir + "/shots/p.png\"]}"));

        assertEquals("0", answer("tapd").getString("code"));
        // Two PUTs, one for the log zip and one for the photo zip; the body kept for /cos/ is the
        // photo zip.
        assertEquals(2, rig.cloud.requests().stream().filter(r -> r.equals("PUT 127.0.0.1/cos/tapd")).count());
        assertEquals("p.png", zipEntry(rig.bodies.get("/cos/")));
        Rig.awaitReport("localTaskApiTapd", "executeCode=0");
    }

    @Test
    public void logUploadPutsTheZippedFileUnlessItLiesOutsideTheApp() throws Exception {
        FileUtil.saveFile(dir + "/logs/b.log", "log");
        rig.answers.put("/enq/getfiletoken", "{\"code\":0,\"errmsg\":\"\",\"data\":{\"authCodes\":\"auth-2\",\"cosHost\":\"127.0.0.1/cos/log\"}}");
        rig.answers.put("/cos/", "");
        manager.localTaskApi(request("localTask", "log", "", "{\"filename\":\"" + dir + "/logs/b.log\"}"));

        JSONObject api = answer("log");
        assertEquals(0, api.getInt("code"));
        assertEquals("b.log", zipEntry(rig.bodies.get("/cos/")));
        // The token request carries the file's MD5 as 32 lowercase hex digits.
        assertTrue(new JSONObject(rig.body("/enq/getfiletoken")).getString("md5").matches("[0-9a-f]{32}"));

        Rig.GAME.clear();
        // A file outside the app's folders, such as /etc/hostname, is refused with code 306.
        manager.localTaskApi(request("localTask", "log", "", "{\"filename\":\"/etc/hostname\"}"));
        assertEquals(306, new JSONObject(new JSONObject(Rig.awaitGame("localTaskApi")).getString("localTaskApi")).getInt("code"));
    }

    @Test
    public void dnsProbeAndCustomPipe() throws Exception {
        rig.answers.put("/enq/custompipe", "{\"message\":\"ok\"}");
        manager.localTaskApi(request("localTask", "customPipe", "", "{\"cmdId\":\"0x02\"}"));
        manager.localTaskApi(request("localTask", "dns", "", "{}"));

        JSONObject api = answer("customPipe");
        // The custom pipe answer wraps the raw cloud reply as a string under data.result.
        assertEquals("{\"message\":\"ok\"}", api.getJSONObject("data").getString("result"));
        assertEquals("0x02", new JSONObject(rig.body("/enq/custompipe")).getString("cmdId"));
        // the probe name is <uuid>.<LDNS domain>; names under it don't resolve on this machine
        api = answer("dns");
        // Code 701 is the answer when the probe name does not resolve, and msg still names the
        // probe host.
        assertEquals(701, api.getInt("code"));
        assertTrue(api.getString("msg"), api.getString("msg").matches("(?s).*[0-9a-f]{32}\\.ldns\\.example.*"));
    }

    @Test
    public void icmpAndUdpRoundTrips() throws Exception {
        manager.localTaskApi(request("localTask", "icmp", "", "{\"host\":\"127.0.0.1\",\"count\":\"3\"}"));
        manager.localTaskApi(request("localTask", "udp", "", "{\"host\":\"localhost\",\"port\":\"40000\",\"count\":\"2\",\"content\":\"hi\"}"));

        JSONObject icmp = answer("icmp").getJSONObject("data");
        // All 3 pings return, so the loss rate is 0.0.
        assertEquals("3", icmp.getString("rece_pkg"));
        assertEquals("0.0", icmp.getString("pkg_loss_rate"));
        JSONObject udp = answer("udp").getJSONObject("data");
        assertEquals("2", udp.getString("rece_pkg"));
        assertEquals("127.0.0.1", udp.getString("local_ip"));
        // Two "hi" datagrams reach the echo side, matching count 2.
        assertEquals(Collections.nCopies(2, "hi"), rig.udpReceived);
    }

    @Test
    public void badRequestsAreAnsweredWithTheirCode() throws Exception {
        // Removing dns from the control's function list makes the dns request fail with 103.
        manager.getControlConfig().parseJson(new JSONObject(Rig.CONTROL.replace("\"dns\",", "")));
        manager.localTaskApi("not json");
        manager.localTaskApi(request("other", "ping", "", "{}"));
        manager.localTaskApi(request("localTask", "dns", "", "{}"));
        manager.localTaskApi(request("localTask", "ping", "", "{\"host\":\"a\"}"));

        Rig.await("four answers", () -> Rig.GAME.size() == 4);
        String answers = "";
        for (String message : Rig.GAME) {
            JSONObject api = new JSONObject(new JSONObject(message).getString("localTaskApi"));
            answers += api.getInt("code") + " " + api.getString("type") + " " + api.getString("cmd") + ";";
        }
        // Non-JSON input gives 101 with type and cmd both unknown; an unknown type keeps the cmd
        // but reports type unknown; a disabled command gives 103; ping with only a host gives 101.
        // The expected string also fixes the order the answers arrive in.
        assertEquals("101 unknown unknown;101 unknown ping;103 localTask dns;101 localTask ping;", answers);
    }

    @Test
    public void pingMonitorSamplesEachHostAndStartsAgainAfterStop() throws Exception {
        // Three targets, a bare IP and two host:port entries; the :40000 entries reach the UDP
        // echo side.
        String start = request("localMonitor", "ping", "start", "{\"freq\":\"200\",\"size\":\"32\",\"ipList\":\"127.0.0.1;localhost:40000;127.0.0.1:40000\"}");
        for (int round = 0; round < 2; round++) {
            Rig.GAME.clear();
            manager.localTaskApi(start);
            // At least two sample messages of the form [n, n, n] must arrive in each round.
            Rig.await("samples", () -> Rig.GAME.stream().filter(m -> m.matches("\\[\\d+, \\d+, \\d+\\]")).count() >= 2);
            manager.localTaskApi(request("localMonitor", "ping", "stop", "{}"));
            // The 600 ms pause lets the stopped monitor wind down before the second round starts
            // it again, showing that a stopped monitor can be restarted.
            Thread.sleep(600);
        }
        // At least four datagrams reached the echo side over the two rounds.
        assertTrue(rig.udpReceived.size() >= 4);
    }

    @Test
    public void udpMonitorAnswersEachRoundUntilStopped() throws Exception {
        manager.localTaskApi(request("localMonitor", "udp", "start", "{\"host\":\"127.0.0.1\",\"port\":\"40000\",\"count\":\"2\",\"freq\":\"200\",\"content\":\"mon\"}"));

        JSONObject api = answer("udp");
        assertEquals("localMonitor", api.getString("type"));
        // The first monitor round is answered like a one-shot UDP task, with type localMonitor and
        // send_pkg equal to the count of 2.
        assertEquals("2", api.getJSONObject("data").getString("send_pkg"));
        assertEquals("127.0.0.1", api.getJSONObject("data").getString("local_ip"));
        manager.localTaskApi(request("localMonitor", "udp", "stop", "{}"));
        // After stop, a localTaskApi report of type localMonitor is sent.
        Rig.await("monitor report", () -> Rig.reports("localTaskApi").stream().anyMatch(r -> r.contains("type=localMonitor")));
    }
}
