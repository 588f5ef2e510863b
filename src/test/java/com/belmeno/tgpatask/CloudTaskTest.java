/*
 * Robolectric tests of the cloud task flow in TransceiverManager. setUp initialises the manager
 * with the shared control, sets the scene and a task config whose white list holds only localhost,
 * and cloud paths are answered from the rig's canned replies. start() queries enq/probe_server,
 * runs the tasks it returns, and the tests wait on the reports each task type sends. Teardown
 * stops the manager and waits for leftover task threads, so one test's work does not run into the
 * next.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** start() fetches the cloud's tasks from enq/probe_server and runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class CloudTaskTest {
    @Rule
    public final Rig rig = new Rig();
    private TransceiverManager manager;

    @Before
    public void setUp() throws Exception {
        manager = Rig.init(Rig.CONTROL);
        manager.updateScene("battle");
        // With only localhost on the white list, task 13, aimed at unlisted.example, is expected
        // to end with event_code 903.
        manager.setTaskConfig("{\"whiteList\":[\"localhost\"],\"ldnsSwitch\":true,\"cosDefaultDomain\":\"upload.example\",\"qcloudAppid\":\"1\"}");
    }

    @After
    public void tearDown() throws Exception {
        assertEquals(0, manager.stop());
        // Joining each task thread for up to 20 s keeps work started by start() from overlapping
        // the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("tranceiverTask")) {
                thread.join(20000);
            }
        }
    }

    /**
     * Builds one cloud task entry; msg is spliced in raw, so callers pass quoted key/value pairs,
     * e.g. task(17, "signal", "\"signal\":\"hello\"") gives
     * {"taskID":17,"name":"signal","msg":{"type":"1","signal":"hello"}}.
     */
    private static String task(int id, String name, String msg) {
        return String.format("{\"taskID\":%d,\"name\":\"%s\",\"msg\":{\"type\":\"1\",%s}}", id, name, msg);
    }

    @Test
    public void startRunsEachTaskTypeAndReportsIt() throws Exception {
        String dir = FileUtil.getExFileDir(Rig.app());
        FileUtil.saveFile(dir + "/logs/game.log", "level 3 loaded");
        // The /boce/ reply has sixteen characters, while task 14 asks for range 0 to 9 and expects
        // the MD5 of only the first ten, "0123456789", with HTTP 206.
        rig.answers.put("/boce/", "0123456789abcdef");
        rig.answers.put("/enq/probe_server", "{\"code\":0,\"ip\":\"10.1.2.3\",\"task\":[" + String.join(",",
                task(11, "boce", "\"method\":\"UDP\",\"host\":\"localhost\",\"port\":\"40000\",\"count\":\"3\""),
                task(12, "boce", "\"method\":\"TCP\",\"host\":\"localhost\",\"port\":\"" + rig.tcpEcho.getLocalPort() + "\",\"content\":\"tcp-boce\",\"count\":\"2\""),
                task(13, "boce", "\"method\":\"UDP\",\"host\":\"unlisted.example\",\"port\":\"40000\""),
                task(14, "httpboce", "\"method\":\"get\",\"md5\":\"" + CosSigUtil.md5("0123456789".getBytes())
                        + "\",\"url\":\"https://localhost/boce/file\",\"rangeStart\":\"0\",\"rangeEnd\":\"9\",\"headInfo\":\"{}\""),
                task(15, "ping", "\"host\":\"localhost\",\"count\":\"2\""),
                task(16, "tracert", "\"host\":\"localhost\",\"maxHop\":\"2\""),
                task(17, "signal", "\"signal\":\"hello\""),
                task(18, "signal", "\"signal\":\"D00QPGxYAdSXy67zRwv\""),
                task(19, "log", "\"logPath\":\"logs/game.log\",\"authCode\":\"a\",\"authCodes\":\"a\",\"url\":\"u\",\"destName\":\"game.zip\""),
                task(20, "syslog", "\"authCode\":\"a\",\"method\":\"cos-put\",\"url\":\"transceivertool-1.cos.ap.upload.example\",\"destName\":\"sys.zip\",\"duration\":\"1\"")) + "]}");

        assertEquals(0, manager.start());

        // Waits until each task type has reported: three boce (UDP, TCP and the refused host), two
        // signal, a finished syslog, and at least one of each other type.
        Rig.await("all reports", () -> Rig.reports("boce").size() == 3 && Rig.reports("signal").size() == 2
                && Rig.reports("syslog").stream().anyMatch(r -> r.contains("threads_status=done"))
                && !Rig.reports("httpboce").isEmpty() && !Rig.reports("ping").isEmpty() && !Rig.reports("tracert").isEmpty() && !Rig.reports("log").isEmpty());
        // The probe_server request must carry the scene set in setUp, and the ip in its reply
        // becomes the manager's local IPv4.
        assertTrue(new JSONObject(rig.body("/enq/probe_server")).getString("scene").equals("battle"));
        assertEquals("10.1.2.3", manager.localIp4);
        // the resolver probe's name; names under the LDNS domain don't resolve on this machine
        assertTrue(manager.randomUrl.matches("[0-9a-f]{32}\\.ldns\\.example"));
        assertTrue(Rig.reports("sdk").get(0).matches(".*ldns_time=\\d+.*"));
        List<String> boce = Rig.reports("boce");
        assertTrue(boce.toString(), boce.stream().anyMatch(r -> r.contains("protocol=UDP") && r.contains("rece_pkg=3") && r.contains("event_code=0")));
        assertTrue(boce.toString(), boce.stream().anyMatch(r -> r.contains("protocol=TCP") && r.contains("rece_pkg=2")));
        assertTrue(boce.toString(), boce.stream().anyMatch(r -> r.contains("domain=unlisted.example") && r.contains("event_code=903")));
        // Exactly three datagrams, each "boce", reach the echo side: task 11's count of 3, and
        // none from task 13.
        assertEquals(Collections.nCopies(3, "boce"), rig.udpReceived);
        assertTrue(rig.tcpReceived.toString(), String.join("", rig.tcpReceived).contains("tcp-boce"));
        String httpboce = Rig.reports("httpboce").get(0);
        assertTrue(httpboce, httpboce.contains("dst_httpcode=206") && httpboce.contains("dst_md5=" + CosSigUtil.md5("0123456789".getBytes())));
        assertTrue(Rig.reports("ping").get(0), Rig.reports("ping").get(0).contains("rece_pkg=2"));
        // the ping program tracert needs may be missing on this machine
        String tracert = Rig.reports("tracert").get(0);
        assertTrue(tracert, tracert.contains("hops=1:127.0.0.1:") || tracert.contains("event_code=602"));
        // A signal task passes its text on to the game as a signalpipe message.
        assertTrue(Rig.GAME.contains("{\"signalpipe\":\"hello\"}"));
        assertTrue(Rig.reports("signal").stream().anyMatch(r -> r.contains("signal_result=7")));
        // After the run the debug log file exists under ENQSDK; InitTest places the same file to
        // turn on verbose logging.
        assertTrue(new File(dir + "/ENQSDK/vmpdebug.log").isFile());
        // no TDM reporter in the game: the tdm-binary upload can't be made
        assertTrue(Rig.reports("log").get(0).contains("event_code=807"));
        // the syslog zip goes by cos-put to the upload host the task names
        assertTrue(rig.cloud.requests().contains("PUT transceivertool-1.cos.ap.upload.example/sys.zip"));
        // Each task is removed from the cache once it has run, leaving nothing for the next start.
        assertTrue(TaskCacheManager.getInstance().getAllTask().isEmpty());
    }

    @Test
    public void aTaskListLeftUnansweredIsAskedForThreeTimes() throws Exception {
        assertEquals(0, manager.start());

        // With no reply set for probe_server, the query is sent three times before the sdk report
        // gives task_num=-1.
        Rig.awaitReport("sdk", "task_num=-1");
        assertEquals(3, rig.cloud.requests().stream().filter(r -> r.contains("/enq/probe_server")).count());
    }

    @Test
    public void cachedTasksOfAnEarlierRunGoFirstWithoutTheCloud() throws Exception {
        // Caches a signal task under id "31"; start() must run it from the cache, empty the cache
        // and send no probe_server query.
        TaskCacheManager.getInstance().addTaskCache("31", new TaskConfigSub(new JSONObject(task(31, "signal", "\"signal\":\"cached\""))));
        manager.lastQueryTaskCloudTime = 0;

        assertEquals(0, manager.start());

        Rig.awaitGame("{\"signalpipe\":\"cached\"}");
        Rig.await("cache emptied", () -> TaskCacheManager.getInstance().getAllTask().isEmpty());
        assertTrue(rig.cloud.requests().stream().noneMatch(r -> r.contains("/enq/probe_server")));
    }

    @Test
    public void tasksSwitchedOffDoNotStart() throws Exception {
        // Switching tasks off in the control makes start() refuse with -1; the full control is
        // restored afterwards so later tests see tasks on.
        manager.getControlConfig().parseJson(new JSONObject(Rig.CONTROL.replace("\"task\":true", "\"task\":false")));
        assertEquals(-1, manager.start());
        manager.getControlConfig().parseJson(new JSONObject(Rig.CONTROL));
    }
}
