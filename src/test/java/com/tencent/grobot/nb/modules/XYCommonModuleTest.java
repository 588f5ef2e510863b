/*
 * Checks that XYCommonModule builds the page's user info from the current session config, and that
 * keyboard changes, a debug command and screen insets reach the page. The userInfo helper sets the
 * GRobot config string right before each getUserInfo call, so every result reflects the session
 * that was just set. The host is a plain Activity.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.hippy;
import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.GRobotTestSupport.Answer;
import com.tencent.grobot.common.Debug;
import com.tencent.grobot.nb.NativeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XYCommonModuleTest {
    private XYCommonModule common;

    @Before
    public void setUp() throws Exception {
        GRobotTestSupport.host(Activity.class);
        common = module(XYCommonModule.class);
    }

    private String userInfo(String session) {
        GRobot.setConfigStr(session);
        Answer answer = new Answer();
        common.getUserInfo(answer);
        return answer.toString();
    }

    @Test
    public void userInfoCarriesTheLoginTicketOfTheSession() {
        // With qqLogin set, paramsType is 1 and initParam holds a nested JSON string of
        // accessToken and openId. startsWith leaves every later field unchecked.
        String qq = userInfo("{\"gameId\":\"g1\",\"openId\":\"o1\",\"qqLogin\":1,\"accessToken\":\"at\",\"roleId\":\"r1\"}");
        assertTrue(qq, qq.startsWith("resolve {\"paramsType\":1,\"appId\":\"\",\"source\":\"xy_sdk\",\"openId\":\"o1\","
                + "\"initParam\":\"{\\\"accessToken\\\":\\\"at\\\",\\\"openId\\\":\\\"o1\\\"}\",\"gameId\":\"g1\","
                + "\"partitionId\":\"\",\"roleId\":\"r1\""));

        // With msdkVer set, paramsType is 3. The numeric timeStamp 99 comes back as the string
        // "99" under "timestamp", and token is "" because the session has none.
        String msdk = userInfo("{\"gameId\":\"g1\",\"openId\":\"o1\",\"msdkVer\":3,\"sig\":\"s\",\"enc\":2,"
                + "\"timeStamp\":99,\"greeting\":\"hi\"}");
        assertTrue(msdk, msdk.contains("\"paramsType\":3,\"appId\":\"\",\"source\":\"xy_sdk\",\"openId\":\"o1\","
                + "\"timestamp\":\"99\",\"sig\":\"s\",\"enc\":2,\"loginType\":0,\"token\":\"\""));
        // The greeting from the session ends the object, just after msdkEnv 0.
        assertTrue(msdk, msdk.endsWith(",\"msdkEnv\":0,\"greeting\":\"hi\"}"));
    }

    @Test
    public void keyboardDebugSwitchAndInsetsReachThePage() {
        // The arguments show up in the event as showed true, type 0 and height 280, and it must be
        // the latest page event.
        NativeManager.getInstance().onKeyBoardShow(true, 0, 280);
        assertEquals("receiveNativeEvent[NBKeyboardHeightChanged, {\"height\":280,\"showed\":true,\"type\":0}]",
                hippy().get(hippy().size() - 1));

        // This command string turns on Debug logging.
        common.debug("xydebug:log:enable");
        assertTrue(Debug.isLog());

        Answer insets = new Answer();
        // Under Robolectric, the asserted insets are no notch and every edge and the rotation at
        // 0.
        common.getScreenEdgeInsets(insets);
        assertEquals("resolve {\"isNotchScreen\":false,\"top\":0,\"left\":0,\"right\":0,\"bottom\":0,\"rotation\":0}",
                insets.toString());
    }
}
