/*
 * Tests of VideoPlayActivity as opened by XYCommonModule.playVideo. The setup resolves the module,
 * idles the main looper so the posted start happens, then builds the activity from the recorded
 * intent. The tests check the shown URL and title, the close report, and how back presses leave
 * full screen before finishing.
 */
package com.tencent.grobot;

import static com.tencent.grobot.GRobotTestSupport.calls;
import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tencent.grobot.nb.modules.XYCommonModule;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GRobotTestSupport.ShadowJNIManager.class)
public class VideoPlayActivityTest {
    /**
     * The report sent on close: reportEvent with an empty name, hence two spaces, and eventType
     * 1003 with itemId 7002.
     */
    private static final String CLOSE_REPORT = "reportEvent  {\"eventType\":\"1003\",\"itemId\":\"7002\"}";
    private VideoPlayActivity video;

    @Before
    public void setUp() throws Exception {
        Activity host = GRobotTestSupport.host(Activity.class);
        module(XYCommonModule.class).playVideo("https://app.videohub.example/v/1.mp4", "Trailer", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The host recorded the start; the intent is turned into the activity under test.
        video = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void playVideoShowsTheVideoWithItsTitleAndCloses() {
        assertEquals("https://app.videohub.example/v/1.mp4", ((WebView) video.findViewById(R.id.web)).getUrl());
        assertEquals("Trailer", ((TextView) video.findViewById(R.id.title)).getText().toString());

        video.findViewById(R.id.iv_close).performClick();
        assertTrue(video.isFinishing());
        assertEquals(CLOSE_REPORT, calls.get(0));
    }

    @Test
    public void backLeavesFullScreenVideoFirst() {
        boolean[] hidden = {false};
        View player = new View(video);
        // The WebChromeClient is taken by reflection; onShowCustomView puts the page into full
        // screen, and its callback sets hidden.
        WebChromeClient chrome = ReflectionHelpers.getField(video, "mWebChromeClient");
        chrome.onShowCustomView(player, () -> hidden[0] = true);
        View parent = video.findViewById(R.id.content_layout);
        assertEquals(View.VISIBLE, parent.getVisibility());

        // The first back leaves full screen: the callback runs, content_layout is hidden, the web
        // view is shown and the activity stays.
        video.onBackPressed();
        assertFalse(video.isFinishing());
        assertTrue(hidden[0]);
        assertEquals(View.GONE, parent.getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.web).getVisibility());

        // The second back finishes the activity; by now the close report appears twice in calls.
        video.onBackPressed();
        assertTrue(video.isFinishing());
        assertEquals(2, calls.stream().filter(CLOSE_REPORT::equals).count());
    }
}
