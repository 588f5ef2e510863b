/*
 * Exercises a ShortVideoView added to a running SlugWebActivity: its player's cover and counters,
 * like and share buttons, danmaku input and switch, status overlays, definition list, and how it
 * follows the page lifecycle. setUp gives the backend a generic /ingamego/ route and a barrage
 * query route that returns two comments. It also sets a login string and a QQ app id, then plays a
 * VideoInfo and idles the main looper. That idle matters because the tests read the player from
 * info.shortVideoPlayer. find and withText search the view tree by type or by text.
 */
package com.tencent.slugsdk.shortvideo;

import static com.tencent.slugsdk.SlugTests.await;
import static com.tencent.slugsdk.SlugTests.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.slugsdk.R;
import com.tencent.slugsdk.SlugWebActivity;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.danmaku.ui.widget.DanmakuSurfaceView;
import com.tencent.slugsdk.danmu.PlayerStateView;
import com.tencent.slugsdk.minprogram.MinProgramConfig;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;
import com.tencent.tauth.Tencent;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** A short video in the web page, its controls, panels, danmaku and overlays. */
@RunWith(RobolectricTestRunner.class)
public class ShortVideoPlayerTest {
    private Backend backend;
    private ActivityController<SlugWebActivity> page;
    private ShortVideoView view;
    private VideoInfo info;
    private ShortVideoPlayer player;

    @Before
    public void setUp() {
        // The two comments are sent out of play_time order (900, then 300); the first test expects
        // "a" first, so the player's list ends up ordered by time.
        backend = Backend.start()
                .route("/ingamego/", e -> Backend.json(e, "{\"code\":0,\"data\":{}}"))
                .route("/ingamego/barrage/query_barrage", e -> Backend.json(e, "{\"code\":0,\"data\":{\"count\":2,"
                        + "\"comments\":[{\"content\":\"b\",\"play_time\":900,\"isself\":0},"
                        + "{\"content\":\"a\",\"play_time\":300,\"isself\":1}]}}"));
        // Request URLs carry this login string, which is why the like test looks for openid=O1 in
        // the query.
        MinProgramConfig.msdkLoginInfo = "openid=O1";
        SlugConfig.getInstance().setQqAppId("qq1");
        page = Robolectric.buildActivity(SlugWebActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SlugWebActivity.class).putExtra("url", "https://community.example/videos")).setup();
        view = new ShortVideoView(page.get());
        page.get().addContentView(view, new ViewGroup.LayoutParams(-1, -1));
        info = new VideoInfo();
        info.vid = "v1";
        info.videoId = "id1";
        info.title = "Title";
        // 9999 is one below ten thousand, so a single like moves the display into the abbreviated
        // form checked in likeIsCountedDebouncedAndReported.
        info.likeCount = 9999;
        info.shareCount = 2;
        view.play(info);
        // Idling runs the work that play posts, which creates the player before it is read from
        // the VideoInfo.
        shadowOf(Looper.getMainLooper()).idle();
        player = info.shortVideoPlayer;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, the root
     * included, or null when none exists; destroyAfterThePageReleasesTheController relies on that
     * null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first view whose text matches; found.get(0) throws when nothing matches, so
     * calling it also asserts that the text is present.
     */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Reads a TextView under the player by id; the cast fails if the id belongs to a view of
     * another kind.
     */
    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playerShowsCoverPanelControlsAndDataWarning() throws Exception {
        ViewGroup.LayoutParams cover = player.videoPic.getLayoutParams();
        // The cover's layout size keeps a 16:9 ratio, within 0.01.
        assertEquals(16 / 9f, cover.width / (float) cover.height, 0.01);
        assertEquals("9999", text(R.id.sVideoVoteText));
        assertEquals("2", text(R.id.sVideoShareText));
        assertNotNull(find(player, ShortVideoController.class));
        assertEquals(view, ShortVideoView.shortVideoView);

        // The data-use warning is the last child added to the view: it is visible at first and
        // hidden after three seconds of looper time.
        TextView toast = (TextView) view.getChildAt(view.getChildCount() - 1);
        assertEquals("当前为非Wi-Fi环境，请注意流量消耗", toast.getText().toString());
        assertEquals(View.VISIBLE, toast.getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, toast.getVisibility());

        // Barrage loading is asynchronous; once both comments arrive, "a" (play_time 300) comes
        // before "b" (900).
        await(() -> info.chatMsgList.size() == 2);
        assertEquals("a", info.chatMsgList.get(0).message);
    }

    @Test
    public void likeIsCountedDebouncedAndReported() throws Exception {
        View vote = player.findViewById(R.id.sVideoVote);
        // The clock moves 300 ms before the first click and again before the third; the second
        // click, with no time passed, changes nothing, so clicks closer together than the window
        // are ignored.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        vote.performClick();
        // 9999 + 1 = 10000, shown as 1.0万, which is the count in units of ten thousand with one
        // decimal.
        assertEquals("1.0万", text(R.id.sVideoVoteText));
        vote.performClick();
        assertEquals("1.0万", text(R.id.sVideoVoteText));
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        vote.performClick();
        // The third accepted click undoes the like, so the count returns to 9999.
        assertEquals("9999", text(R.id.sVideoVoteText));

        // The calls are asynchronous, so the test waits for them; the log must then hold the like,
        // the unlike and a report carrying action=like for id1.
        await(() -> backend.requests().size() >= 4);
        String requests = String.join("\n", backend.requests());
        assertTrue(requests.contains("/ingamego/svideo/like?openid=O1&game=codm&bid=ingame&id=id1"));
        assertTrue(requests.contains("/ingamego/svideo/unlike?"));
        assertTrue(requests.contains("action=like&id=id1"));
    }

    @Test
    public void shareGoesToQqAndCounts() throws Exception {
        // Opens the share panel; choosing the item tagged 0 shares to QQ with the page URL as
        // targetUrl, hides the panel and raises the share count from 2 to 3.
        player.findViewById(R.id.sVideoShare).performClick();
        ShareFnView panel = find(player, ShareFnView.class);
        panel.findViewWithTag(0).performClick();

        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(logs(Tencent.TAG).get(0).contains("targetUrl=https://community.example/videos"));
        assertEquals("3", text(R.id.sVideoShareText));
        await(() -> String.join("", backend.requests()).contains("/ingamego/svideo/share?openid=O1"));

        // Tapping share again shows the same panel instance that was hidden, rather than a new
        // one.
        player.findViewById(R.id.sVideoShare).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void danmakuInputSwitchAndPageLifecycle() throws Exception {
        ShortVideoController controller = find(player, ShortVideoController.class);
        controller.findViewWithTag("danmuInput").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        EditText input = popup.getContentView().findViewById(R.id.edit_text);
        // The field keeps only 20 characters, here "  nice \n  shot  and ". On send, that text is
        // trimmed and its whitespace runs, newline included, collapse to single spaces, giving
        // "nice shot and".
        input.setText("  nice \n  shot  and a very long tail");
        assertEquals(20, input.getText().length());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertFalse(popup.isShowing());

        // The danmaku surface belongs to the PlayerStateView in the outer view, so it is searched
        // from view rather than from player.
        DanmakuSurfaceView danmaku = find(view, PlayerStateView.class).mDanmakuView;
        assertEquals("nice shot and", danmaku.getDanmakus().get(0).text.toString());
        await(() -> String.join("", backend.requests()).contains("POST app.videohub.example/ingamego/barrage/post_barrage"));

        // Each tap of the switch flips the danmaku surface between invisible and visible.
        controller.findViewWithTag("danmuSwitch").performClick();
        assertEquals(View.INVISIBLE, danmaku.getVisibility());
        controller.findViewWithTag("danmuSwitch").performClick();
        assertEquals(View.VISIBLE, danmaku.getVisibility());

        // Stopping the page pauses the danmaku and resuming the page restarts it, so the danmaku
        // follows the activity lifecycle.
        page.pause().stop();
        assertTrue(danmaku.isPaused());
        page.restart().start().resume();
        assertFalse(danmaku.isPaused());
    }

    @Test
    public void destroyAfterThePageReleasesTheController() {
        // The page is destroyed first; a later player.destroy must still remove the controller, so
        // find returns null.
        page.pause().stop().destroy();
        player.destroy();
        assertNull(find(player, ShortVideoController.class));
    }

    @Test
    public void statusOverlayAndDefinitionList() {
        ShortVideoController controller = find(player, ShortVideoController.class);
        // Status 2 shows the load-failure retry text and status 0 shows the paused text; the
        // start/pause button then hides the paused overlay.
        controller.updatePlayStatus(2);
        assertEquals(View.VISIBLE, withText(controller, "视频加载失败，点击重试").getVisibility());
        controller.updatePlayStatus(0);
        View paused = withText(controller, "视频已暂停，点击开始");
        assertEquals(View.VISIBLE, paused.getVisibility());
        controller.findViewById(R.id.sVideoStartPauseBtn).performClick();
        assertEquals(View.INVISIBLE, paused.getVisibility());

        // The current entry is at index 1. Opening the list hides the right-hand function panel
        // and tints the current row 0xff5595ff. Picking position 2 sets the label to that entry
        // and shows the panel again.
        controller.initDefine(Arrays.asList("清晰", "高清", "超清"), "高清");
        TextView definition = controller.findViewById(R.id.sVideoDefinition);
        definition.performClick();
        View right = find(player, MainRightFnView.class);
        assertEquals(View.INVISIBLE, right.getVisibility());
        ListView list = controller.findViewById(R.id.sVideoDefinitionList);
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals(0xff5595ff, row.getCurrentTextColor());
        list.performItemClick(null, 2, 2);
        assertEquals("超清", definition.getText().toString());
        assertEquals(View.VISIBLE, right.getVisibility());
    }
}
