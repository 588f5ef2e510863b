/*
 * Builds each Hippy view component through its controller's createViewImpl on a Robolectric
 * activity, the way the engine would. It then drives the view through one property setter and
 * checks the visible result. setUp starts a local Backend with two routes: one serves a real PNG
 * read from the app's drawables, and the other answers the barrage query with an empty result.
 * Image loading and the player's barrage request therefore have something to reach. tearDown stops
 * the backend after every test.
 */
package com.tencent.slugsdk.hippy.view;

import static com.tencent.slugsdk.SlugTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.slugsdk.shortvideo.ShortVideoPlayer;
import com.tencent.slugsdk.shortvideo.ShortVideoView;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The view components SlugAPIProvider registers, made and set as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class SlugSDKControllersTest {
    /**
     * Host activity for the views under test, rebuilt in setUp so each test sets its own content
     * view.
     */
    private Activity page;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // The relative path resolves against the working directory, so the tests must run from the
        // module directory for this read to find the drawable.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/slugsdk_svideo_share_qq.png").toPath());
        // The header is sent with the exact byte count before the body is written, so the client
        // reads a complete PNG it can decode.
        backend = Backend.start().route("/slug/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        }).route("/ingamego/barrage/query_barrage", exchange -> Backend.json(exchange, "{\"code\":0,\"data\":{\"count\":0}}"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void imageViewShowsSrc() throws Exception {
        SlugSDKImageViewController controller = new SlugSDKImageViewController();
        SlugSDKImageViewController.HippyImage view = (SlugSDKImageViewController.HippyImage) controller.createViewImpl(page);
        page.setContentView(view);
        // Setting src starts an asynchronous load, so the result can only be seen by polling below
        // until a drawable appears.
        controller.setSrc(view, "http://127.0.0.1/slug/cover.png");
        await(() -> view.getDrawable() != null);
    }

    @Test
    public void mediaPlayerPlaysVideoInfo() throws Exception {
        SlugSDKMediaplayerController controller = new SlugSDKMediaplayerController();
        SlugSDKMediaplayerController.HippyShortVideo view =
                (SlugSDKMediaplayerController.HippyShortVideo) controller.createViewImpl(page);
        page.setContentView(view);
        HippyMap map = new HippyMap();
        map.pushString("vid", "v100");
        map.pushString("videoId", "id100");
        map.pushInt("likeCount", 3);
        map.pushBoolean("liked", true);
        // The map is turned into the view's content: the assertions expect a ShortVideoPlayer as
        // first child holding the vid and liked flag, and the view stored as the static current
        // ShortVideoView.
        controller.setVideoInfo(view, map);

        ShortVideoPlayer player = (ShortVideoPlayer) view.getChildAt(0);
        assertEquals("v100", player.videoInfo.vid);
        assertTrue(player.videoInfo.liked);
        assertEquals(view, ShortVideoView.shortVideoView);
        // Playing also fires a barrage query; the backend logs each request as method, host and
        // path, which is the form this string matches.
        await(() -> backend.requests().contains("POST app.videohub.example/ingamego/barrage/query_barrage"));
    }
}
