/*
 * Tests that each way of closing the GRobot page sends the same three cleanup calls to the game,
 * in the same order. The ways covered are closeNativeView, the page module's closeCurrentPage, a
 * back press in CoreActivity, and closeGCloudView for an overlay page. The host activity and the
 * JNI and voice shadows come from GRobotTestSupport, which records calls to the game in calls.
 * With newActivity 0 the page is added to the host's decor view instead of starting CoreActivity.
 */
package com.tencent.grobot;

import static com.tencent.grobot.GRobotTestSupport.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.common.ReportUtils;
import com.tencent.grobot.nb.modules.XYCommonModule;
import com.tencent.up.nb.core.NBBaseContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GRobotTestSupport.ShadowJNIManager.class, GRobotTestSupport.ShadowVoiceEngine.class})
public class GRobotCloseTest {
    // Left unclosed so each test can append more fields and the final brace.
    private static final String SESSION = "{\"gameId\":\"g1\",\"openId\":\"o1\",\"openNB\":1";
    // The expected cleanup calls, in order.
    private static final List<String> CLEANUP = List.of("reportClose", "onGRobotClose", "disableGVoice");
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        host = GRobotTestSupport.host(FragmentActivity.class);
    }

    @After
    public void tearDown() {
        ReportUtils.stopReport();
    }

    /** Opens the page in its own activity; calls then holds what the open sent to the game. */
    private ActivityController<CoreActivity> open() {
        // Cleared before the show so that calls holds only what the open sent.
        calls.clear();
        GRobot.showNativeView(SESSION + "}");
        // Builds CoreActivity from the intent the show started on the host, and takes it through
        // setup.
        ActivityController<CoreActivity> core = Robolectric.buildActivity(CoreActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        assertTrue(GRobot.isShowing());
        return core;
    }

    private void idle() {
        // Runs the main looper's queued tasks, so that work posted by a close or an overlay show
        // is done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closeNativeViewFinishesThePageAndCleansUp() {
        ActivityController<CoreActivity> core = open();
        calls.clear();
        GRobot.closeNativeView();
        idle();
        assertTrue(core.get().isFinishing());
        assertEquals(CLEANUP, calls);
        // Destroyed so the next open starts a fresh page.
        core.destroy();

        open();
        // Reopening sets the voice up again, and its first call is SetAppInfo.
        assertTrue("voice set up again", calls.get(0).startsWith("voice {\"version\":\"1\",\"type\":\"in\",\"api\":{\"name\":\"SetAppInfo\""));
        calls.clear();
        new XYCommonModule(null).closeCurrentPage();
        idle();
        assertEquals(CLEANUP, calls);
    }

    @Test
    public void backInCoreActivityClosesAndCleansUp() {
        CoreActivity core = open().get();
        calls.clear();
        core.onBackPressed();
        assertTrue(core.isFinishing());
        assertEquals(CLEANUP, calls);
    }

    @Test
    public void overlayPageIsRemovedFromTheHostByCloseGCloudView() {
        GRobot.showNativeView(SESSION + ",\"newActivity\":0}");
        idle();
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        // The overlay is added to the host's decor view as a container tagged TAG_XY_FG.
        assertTrue(decor.findViewWithTag("TAG_XY_FG") instanceof NBBaseContainer);
        assertTrue(GRobot.isShowing());
        assertTrue(calls.contains("onGRobotShow"));

        calls.clear();
        GRobot.closeGCloudView();
        idle();
        assertFalse(GRobot.isShowing());
        // Closing removes that tagged container from the decor view.
        assertEquals(null, decor.findViewWithTag("TAG_XY_FG"));
        assertEquals(CLEANUP, calls);
    }
}
