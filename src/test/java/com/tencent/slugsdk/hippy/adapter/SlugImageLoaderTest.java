/*
 * Runs SlugImageLoader.fetchImage against a local Backend that serves a PNG taken from the
 * project's drawables at /slug/img.png and the GIF byte array at /slug/anim.gif. Results arrive
 * asynchronously through callback, which appends drawables or throwables to answers in arrival
 * order, and the tests poll the size of answers with await. HippyDrawable's private bitmap and
 * data fields are read by reflection to tell a decoded bitmap from raw GIF bytes. The backend is
 * stopped after each test.
 */
package com.tencent.slugsdk.hippy.adapter;

import static com.tencent.slugsdk.SlugTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.tencent.mtt.hippy.adapter.image.HippyDrawable;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.util.SlugFile;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Hippy images through Glide, from the local cache when it holds the url. */
@RunWith(RobolectricTestRunner.class)
public class SlugImageLoaderTest {
    /**
     * Served as-is; the test only compares its length with the byte array kept by the returned
     * drawable.
     */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Object> answers = new ArrayList<>();
    private final HippyImageLoader.Callback callback = new HippyImageLoader.Callback() {
        @Override
        public void onRequestSuccess(HippyDrawable drawable) {
            // A success delivered off the main looper fails inside the callback.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(drawable);
        }

        @Override
        public void onRequestFail(Throwable throwable, String source) {
            answers.add(throwable);
        }
    };
    private Backend backend;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        png = Files.readAllBytes(new File("src/main/res/drawable/slugsdk_svideo_vote_select.png").toPath());
        backend = Backend.start().route("/slug/img.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        }).route("/slug/anim.gif", exchange -> {
            exchange.sendResponseHeaders(200, GIF.length);
            exchange.getResponseBody().write(GIF);
        });
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static Object field(Object drawable, String name) throws Exception {
        Field field = HippyDrawable.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(drawable);
    }

    @Test
    public void networkBitmapAndGifBytes() throws Exception {
        new SlugImageLoader(app).fetchImage("http://127.0.0.1/slug/img.png", callback, null);
        await(() -> answers.size() == 1);
        // A PNG response yields a drawable holding a bitmap, while the GIF response keeps the
        // whole byte array as data, so its length equals GIF.length.
        assertTrue(field(answers.get(0), "bitmap") instanceof Bitmap);

        new SlugImageLoader(app).fetchImage("http://127.0.0.1/slug/anim.gif", callback, null);
        await(() -> answers.size() == 2);
        assertEquals(GIF.length, ((byte[]) field(answers.get(1), "data")).length);
    }

    @Test
    public void cachedFileServesAndMissingImageFails() throws Exception {
        String cachedUrl = "http://127.0.0.1/slug/gone.png";
        // SlugFile.getMd5FileName gives the same name the loader looks up in the local cache
        // directory. With the file in place, the loader must answer from disk and send no request,
        // even though the server has no route for gone.png.
        File cached = new File(SlugConfigService.getLocalCacheConfigPath(app), SlugFile.getMd5FileName(cachedUrl, null));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), png);
        new SlugImageLoader(app).fetchImage(cachedUrl, callback, null);
        await(() -> answers.size() == 1);
        assertNotNull(field(answers.get(0), "bitmap"));
        assertTrue(backend.requests().isEmpty());

        // none.png has neither a route nor a cached file, so the failure callback fires with a
        // throwable whose message includes the url.
        new SlugImageLoader(app).fetchImage("http://127.0.0.1/slug/none.png", callback, null);
        await(() -> answers.size() == 2);
        assertTrue(((Throwable) answers.get(1)).getMessage().contains("http://127.0.0.1/slug/none.png"));
    }
}
