/*
 * Tests that calls made by a page through JsCommonModule reach the game through ShadowJNIManager,
 * in order. reportLog sends nothing until setConfigStr gives a session, and then merges event and
 * session fields into one report. callNativeAction turns into urlCallback, and closePage into
 * nbCloseCallback. getNativeVersion and getParameters resolve a promise, and openURL starts an
 * ACTION_VIEW intent.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.calls;
import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.GRobotTestSupport.Answer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GRobotTestSupport.ShadowJNIManager.class)
public class JsCommonModuleTest {
    private Activity host;
    private JsCommonModule js;

    @Before
    public void setUp() throws Exception {
        host = GRobotTestSupport.host(Activity.class);
        js = module(JsCommonModule.class);
    }

    @Test
    public void pageCallsReachTheGame() throws Exception {
        // Before setConfigStr no report is sent.
        js.reportLog("{\"certificate\":\"c1\",\"event\":{\"moduleId\":3,\"clickId\":4}}");
        assertTrue("no report without a session", calls.isEmpty());
        GRobot.setConfigStr("{\"gameId\":\"g1\",\"openId\":\"o1\",\"loginType\":1}");
        js.reportLog("{\"certificate\":\"c1\",\"sessionId\":\"s1\",\"event\":{\"moduleId\":3,\"clickId\":4,"
                + "\"extension\":{\"k\":\"v\"}}}");
        // A limit of three keeps the JSON whole: "reportEvent", the certificate, then the log.
        String[] report = calls.get(0).split(" ", 3);
        assertEquals("c1", report[1]);
        JSONObject log = new JSONObject(report[2]);
        // The log joins the event's module_id, click_id and extension with openId as user_id,
        // loginType as user_type, gameId and the call's sessionId.
        assertEquals("3 4 {\"k\":\"v\"} o1 1 g1 s1", log.getInt("module_id") + " " + log.getInt("click_id") + " "
                + log.getString("extension") + " " + log.getString("user_id") + " " + log.getString("user_type") + " "
                + log.getString("game_id") + " " + log.getString("session_id"));

        js.callNativeAction("share?to=qq");
        // callNativeAction posts its work to the main looper, so idling is needed before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("urlCallback share?to=qq", calls.get(1));

        js.closePage("mall");
        assertEquals("nbCloseCallback 0 ", calls.get(2));

        Answer version = new Answer();
        js.getNativeVersion(version);
        js.getParameters(version);
        // The native version resolves as 1 and the parameters as an empty object.
        assertEquals("resolve 1;resolve {}", version.toString());

        js.openURL("https://games.portal.example/news");
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://games.portal.example/news", view.getAction() + " " + view.getDataString());
    }
}
