/*
 * Checks that a decode format set through the image controller travels in the view's fetch
 * parameters and is applied when DrawableTarget loads a JPEG from a local Backend server. The
 * image is a 4 by 4 bitmap encoded at quality 100. The callback records either the drawable or the
 * failure, and await waits for the first of them.
 */
package com.tencent.up.nb.core.hippyext.view;

import static com.tencent.up.nb.core.NBTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;

import backend.Backend;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.adapter.image.HippyDrawable;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.up.nb.core.hippyext.ExtendPackages;
import com.tencent.up.nb.core.hippyext.image.DrawableTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HippyImageViewExTest {
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void decodeFormatPropReachesGlideFetch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HippyEngine.EngineInitParams init = new HippyEngine.EngineInitParams();
        init.context = app;
        // An engine is created with the application context before the controller builds its view.
        HippyEngine.create(init);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // Serves the JPEG bytes at /img.jpg with an image/jpeg content type and their exact
        // length.
        Backend backend = Backend.start().route("/img.jpg", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, jpeg.size());
            ex.getResponseBody().write(jpeg.toByteArray());
            ex.close();
        });
        try {
            // The first controller class that ExtendPackages registers is expected to be
            // HippyImageViewControllerEx, built through its no-argument constructor.
            HippyImageViewControllerEx controller = (HippyImageViewControllerEx) new ExtendPackages()
                    .getControllers().get(0).getDeclaredConstructor().newInstance();
            View view = controller.createViewImpl(app);
            // The string ARGB8888 must end up as Bitmap.Config.ARGB_8888 on the decoded bitmap, as
            // the final assertion checks.
            controller.setDecodeFormat((HippyImageViewEx) view, "ARGB8888");
            new DrawableTarget().fetchImage("http://127.0.0.1/img.jpg", new HippyImageLoader.Callback() {
                public void onRequestSuccess(HippyDrawable drawable) { answers.add(drawable); }
                public void onRequestFail(Throwable t, String source) { answers.add(t); }
            }, ((HippyImageViewEx) view).getFetchParam());
            // A failure adds a Throwable instead, which makes the cast below fail.
            await(() -> !answers.isEmpty());
            // A JPEG has no alpha, so Glide's default RGB_565 would apply without the prop.
            assertEquals(Bitmap.Config.ARGB_8888, ((HippyDrawable) answers.get(0)).getBitmap().getConfig());
        } finally {
            // The server is stopped even when an assertion fails.
            backend.stop();
        }
    }
}
