/*
 * Robolectric tests of the two init paths. init with an open id fetches the control from
 * cloudctrl/cloud_ctrl and reports initMethod=main_ui; in the initByXid test the control comes
 * from a local file, no cloud_ctrl request is sent and the report says initMethod=start. The
 * second test also covers debug-log detection and the host white list.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Init, configuration and the cloud control. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class InitTest {
    @Rule
    public final Rig rig = new Rig();

    @Test
    public void initFetchesTheCloudControlAndReportsInit() throws Exception {
        // the control is off until the cloud answers
        TransceiverManager manager = Rig.init("{\"sdk\":{}}");
        Rig.await("cloud control", () -> manager.getControlConfig().getTaskAvailable());

        String form = rig.body("/cloudctrl/cloud_ctrl");
        // The form starts with sdk_type, plat_type and pkg_name and ends with open_id.
        assertTrue(form, form.startsWith("sdk_type=task&plat_type=Android&pkg_name=com.tencent.tmgp.WePop&"));
        assertTrue(form, form.endsWith("&open_id=openid-1"));
        assertTrue(manager.getControlConfig().getLocalTaskFuncList().contains("customPipe"));
        Rig.awaitReport("init", "initMethod=main_ui");
        assertEquals("1.3.4.1", manager.getVersion());
        assertEquals("127.0.0.1", manager.getBaseConfig().getHost());
        Rig.await("bugly info", () -> "1.3.4.1".equals(Rig.app().getSharedPreferences("BuglySdkInfos", 0).getString("YOUR_BUGLY_APP_ID", null)));

        // a second init is ignored
        manager.init("openid-2", "127.0.0.1", Rig.app());
        assertEquals("openid-1", manager.openid);
    }

    @Test
    public void initByXidTakesTheLocalControlFileAndDebugLogFile() throws Exception {
        // The manager instance is shared, so its control is reset to an empty sdk section and
        // mContext is cleared through reflection before initByXid, rather than starting from what
        // an earlier init left.
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.getControlConfig().parseJson(new org.json.JSONObject("{\"sdk\":{}}"));
        Field context = TransceiverManager.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(manager, null);
        String dir = FileUtil.getExFileDir(Rig.app());
        // The local control file is the shared control with qos switched off, so getQosAvailable
        // returning false shows the file was used.
        FileUtil.saveFile(dir + "/TGPA/.tgpacloud", Rig.CONTROL.replace("\"qos\":true", "\"qos\":false"));
        // the file the open-log signal leaves switches logging to verbose at the next start
        FileUtil.createFile(dir + "/ENQSDK/vmpdebug.log");
        // Logging is closed and captured logs cleared so the found-log-file message can only come
        // from this initByXid.
        LogUtil.closeAllLogMode();
        ShadowLog.clear();

        manager.initByXid("xid-9", "127.0.0.1", Rig.app());

        Rig.await("control from file", () -> manager.getControlConfig().getTaskAvailable());
        assertFalse(manager.getControlConfig().getQosAvailable());
        Rig.awaitReport("init", "initMethod=start");
        assertTrue(rig.cloud.requests().stream().noneMatch(r -> r.contains("cloud_ctrl")));
        assertTrue(ShadowLog.getLogsForTag("TGPA").stream().anyMatch(l -> l.msg.equals("found log file. logfile path: " + dir + "/ENQSDK/vmpdebug.log")));
        assertEquals("xid-9", manager.xid);

        manager.setTaskConfig("{\"host\":\"127.0.0.1\",\"whiteList\":[\"example.org\"]}");
        // White-list matching accepts subdomains regardless of case, but a host that merely begins
        // with a listed domain is refused.
        assertTrue(manager.getBaseConfig().checkDetectValidByWhiteList("cdn.Example.org"));
        assertFalse(manager.getBaseConfig().checkDetectValidByWhiteList("example.org.evil"));
        assertEquals("127.0.0.1", manager.getBaseConfig().getHost());
    }
}
