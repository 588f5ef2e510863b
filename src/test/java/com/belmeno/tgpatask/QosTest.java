/*
 * Tests the SDK's local ping monitor and its QoS session flow on a simulated LTE mobile
 * connection, against the Rig's local cloud host. Setup splices a qos_config block into the full
 * control, inits the SDK with it, and scripts answers for the token, start and stop paths. The
 * tests check the game's callback messages, the bodies sent to the cloud host, the logged reports
 * and the record file of open QoS sessions. That file gains an entry on start and loses it on
 * stop, and an entry left from an earlier run is cancelled after init.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The local ping monitor and carrier QoS, on a 4G network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class QosTest {
    /**
     * Replaces the closing "]}}" of the local_monitor_func_list, which is its only occurrence in
     * Rig.CONTROL. The list still closes with "]" and qos_config becomes a sibling inside "sdk".
     * The three braces at the end close qos_config, sdk and the root.
     */
    private static final String QOS_CONTROL = Rig.CONTROL.replace("]}}", "],\"qos_config\":{\"qosType\":\"ctcc4G\",\"detect\":true,"
            + "\"detectFreq\":50,\"detectDuration\":150,\"detectTimeout\":300}}}");
    @Rule
    public final Rig rig = new Rig();
    private TransceiverManager manager;
    private String records;

    @Before
    public void setUp() throws Exception {
        network(TelephonyManager.NETWORK_TYPE_LTE);
        manager = Rig.init(QOS_CONTROL);
        // The SDK's QoS session record file, which the tests read directly.
        records = FileUtil.getExFileDir(Rig.app()) + "/ENQSDK/.enq";
        rig.answers.put("/qos-api/getToken", "{\"result\":\"tok-1\"}");
        // inst-1 is mapped to the started IP, and later shows up as the record's correlationId and
        // as the stopQos instanceId.
        rig.answers.put("/enq/startQos", "{\"code\":0,\"data\":{\"uuid\":\"u-1\",\"tag\":\"t-1\",\"qosDuration\":600,\"referIp\":[\"10.0.0.1\",\"::1\"],"
                + "\"qosIpInstanceIdMap\":{\"127.0.0.1\":\"inst-1\"},\"monitorDuration\":60,\"monitorFreq\":500,\"isOpenPingMonitor\":false}}");
        rig.answers.put("/enq/stopQos", "{\"code\":0}");
    }

    /**
     * Sets the same connected mobile NetworkInfo as both the active network and the TYPE_MOBILE
     * entry, so a lookup by either route sees the given subtype.
     */
    private static void network(int subtype) {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) Rig.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    /**
     * Waits up to 20 s and returns the first matching callback message. A test that needs a later
     * state must first clear Rig.GAME, or it gets the earlier message back.
     */
    private static JSONObject qosInfo() throws Exception {
        return new JSONObject(Rig.awaitGame("qosInfo")).getJSONObject("qosInfo");
    }

    @Test
    public void localMonitorPingsAtTheGamesIntervalBesideQos() throws Exception {
        // The callback runs on an SDK thread while the test thread polls the size.
        List<Long> samples = new CopyOnWriteArrayList<>();
        // Asks for a 200 ms ping interval, and 0 means the monitor started.
        assertEquals(0, manager.startLocalMonitor("127.0.0.1", "200", rtt -> {
            // Each sample is one value with three decimals and a trailing semicolon, for example
            // "0.123;".
            assertTrue(rtt, rtt.matches("\\d+\\.\\d{3};"));
            samples.add(System.currentTimeMillis());
            return 0;
        }));

        Rig.await("five samples", () -> samples.size() >= 5);
        // Five samples give four gaps. At 200 ms apart, (t4 - t0) / 4 is about 200, while the 1000
        // ms default would give at least 1000, so 700 leaves slack either way.
        assertTrue("rounds are 200 ms apart, not the default 1000", (samples.get(4) - samples.get(0)) / 4 < 700);
        assertEquals("u-1", qosInfo().getString("qosUuid"));
        Rig.awaitReport("pingMonitor", "ip=127.0.0.1");
        // Cleared so the next qosInfo() finds the message sent by the stop.
        Rig.GAME.clear();
        assertEquals(0, manager.stopLocalMonitor());
        assertEquals(false, qosInfo().getBoolean("qosState"));
        // A second stop finds the monitor already off and returns the ERROR_CONFIG_FUNC_CLOSE key
        // instead of 0.
        assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey(), manager.stopLocalMonitor());
    }

    @Test
    public void startQosGrantsOnMobileOnlyAndStopQosCancels() throws Exception {
        manager.startQos("127.0.0.1");

        JSONObject info = qosInfo();
        assertTrue(info.getBoolean("qosState"));
        assertEquals(600, info.getInt("qosDuration"));
        assertEquals("t-1", info.getString("qosTag"));
        JSONObject request = new JSONObject(rig.body("/enq/startQos"));
        assertEquals("tok-1", request.getString("securityToken"));
        assertEquals("127.0.0.1", request.getJSONArray("ip").getString(0));
        // netData[0] holds three round-trip values, for example "0.101;0.098;0.110;".
        assertTrue(request.toString(), request.getJSONArray("netData").getString(0).matches("(\\d+\\.\\d{3};){3}"));
        assertTrue(rig.cloud.requests().contains("GET qos.189.cn/qos-api/getToken?appid=YOUR_APP_ID"));
        // Of the two referIp entries, only the IPv4 one appears in the report.
        Rig.awaitReport("qosInfo", "qosReferIp=[10.0.0.1]");
        assertTrue(FileUtil.getStringFromFile(records).contains("\"correlationId\":\"inst-1\""));

        Rig.GAME.clear();
        // With an empty IP the stop still finds inst-1 from the record.
        manager.stopQos("");
        assertEquals(false, qosInfo().getBoolean("qosState"));
        assertEquals("inst-1", new JSONObject(rig.body("/enq/stopQos")).getJSONArray("instanceId").getString(0));
        // The record list is emptied but the file keeps its qos wrapper.
        assertEquals("{\"qos\":{\"record\":[]}}", FileUtil.getStringFromFile(records));

        // UMTS is a 3G subtype, so this start must not reach the cloud host.
        network(TelephonyManager.NETWORK_TYPE_UMTS);
        manager.startQos("127.0.0.1");
        Thread.sleep(500);
        // The one request counted is the start made earlier in this test, and the 500 ms sleep
        // gave a stray second one time to arrive.
        assertEquals(1, rig.cloud.requests().stream().filter(r -> r.contains("/enq/startQos")).count());
    }

    @Test
    public void localQosApiStartsAndStops() throws Exception {
        manager.localTaskApi("{\"type\":\"localTask\",\"cmd\":\"qos\",\"name\":\"q\",\"action\":\"start\",\"param\":{\"ip\":\"127.0.0.1\",\"duration\":\"60\"}}");

        JSONObject api = new JSONObject(Rig.awaitGame("startQosApp ok")).getJSONObject("localTaskApi");
        assertTrue(api.getJSONObject("data").getBoolean("qosState"));
        // The duration string from the local task param is sent as the tag.
        assertEquals("60", new JSONObject(rig.body("/enq/startQos")).getJSONArray("tag").getString(0));

        Rig.GAME.clear();
        manager.localTaskApi("{\"type\":\"localTask\",\"cmd\":\"qos\",\"name\":\"q\",\"action\":\"stop\",\"param\":{\"ip\":\"127.0.0.1\"}}");
        api = new JSONObject(Rig.awaitGame("\"msg\":\"ok\"")).getJSONObject("localTaskApi");
        assertEquals(false, api.getJSONObject("data").getBoolean("qosState"));
    }

    @Test
    public void sessionsLeftByAnEarlierRunAreCancelledOnceTheControlSaysQos() throws Exception {
        // A session still 600 s from its end, given as epoch seconds in a string, with its own
        // qosType.
        FileUtil.saveFile(records, "{\"qos\":{\"record\":[{\"ip\":\"127.0.0.1\",\"correlationId\":\"old-1\",\"qosType\":\"cmcc4G\",\"endTimeStamp\":\""
                + (System.currentTimeMillis() / 1000 + 600) + "\"}]}}");

        // The control passed in is empty, but the cloud control path still answers Rig.CONTROL
        // with qos on.
        Rig.init("{\"sdk\":{}}");

        Rig.await("cancel", () -> rig.bodies.containsKey("/enq/stopQos"));
        // The cancel uses the record's own correlationId and qosType.
        assertEquals("{\"instanceId\":[\"old-1\"],\"qosType\":\"cmcc4G\"}", rig.body("/enq/stopQos"));
        // Here the file ends as "{}", not the "{\"qos\":{\"record\":[]}}" left after a normal
        // stop.
        Rig.await("records cleared", () -> {
            try {
                return FileUtil.getStringFromFile(records).equals("{}");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
