/*
 * Starts SlugHippyActivity from hand-built intents and checks the sources it picked for its two JS
 * bundles, using the log lines it writes. It also checks the requested orientation, the login
 * settings copied into SlugConfig, and the background of the HippyRootView it sets as content. The
 * page helper runs setup and then idles the main looper, because work posted during creation must
 * run before the root view and the logs can be checked. background takes the first child of
 * android.R.id.content as the HippyRootView and returns its ColorDrawable colour.
 */
package com.tencent.slugsdk.hippy;

import static com.tencent.slugsdk.SlugTests.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.util.SlugFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

/** The Hippy page screen picks its bundles, settings and background. */
@RunWith(RobolectricTestRunner.class)
public class SlugHippyActivityTest {

    private static ActivityController<SlugHippyActivity> page(Intent intent) {
        ActivityController<SlugHippyActivity> page = Robolectric.buildActivity(SlugHippyActivity.class, intent).setup();
        // Drains tasks posted to the main thread during setup; without it the root view or the
        // bundle log lines may not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static int background(SlugHippyActivity activity) {
        HippyRootView root = (HippyRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    @Test
    public void defaultBundlesFromAssetsOnWhite() {
        // An empty intent has no loadType and no urls, so both bundles come from the packaged
        // assets and the background stays opaque white 0xffffffff.
        SlugHippyActivity activity = page(new Intent()).get();
        assertTrue(logged("use asset default vendor file"));
        assertTrue(logged("use asset default index file"));
        assertEquals(0xffffffff, background(activity));
    }

    @Test
    public void gamePageTakesLoginOrientationAndRemoteBundles() throws Exception {
        File vendor = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vendor.js");
        File index = new File(RuntimeEnvironment.getApplication().getFilesDir(), "index.js");
        // Both files must exist for the remote branch; createNewFile returns false if they are
        // already there, failing the test early.
        assertTrue(vendor.createNewFile() && index.createNewFile());
        // Two backgrounds are given, webviewBackground blue and the map JSON's pageBackgroundColor
        // green; the final assertion expects green, so the map value wins. Orientation 2 must give
        // SCREEN_ORIENTATION_SENSOR_PORTRAIT.
        Intent intent = new Intent().putExtra("openIngame", true).putExtra("loadType", "remote")
                .putExtra("vendorUrl", vendor.getPath()).putExtra("indexUrl", index.getPath())
                .putExtra("supportedOrientations", 2).putExtra("qqAppid", "qq9").putExtra("wxAppid", "wx9")
                .putExtra("openid", "OPEN9").putExtra("platform", 1).putExtra("webviewBackground", "#ff0000ff")
                .putExtra("map", "{\"pageBackgroundColor\":\"#ff00ff00\"}");
        SlugHippyActivity activity = page(intent).get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("wx9", SlugConfig.getInstance().getWxAppId());
        assertEquals(1, SlugConfig.getInstance().getLoginPlatformType());
        assertTrue(logged("use remote vendor file,vendorUrl:" + vendor.getPath()));
        assertTrue(logged("use remote index file, indexUrl:" + index.getPath()));
        assertEquals(0xff00ff00, background(activity));
    }

    @Test
    public void badBackgroundColorStillShowsThePage() {
        // An unparseable colour in the map must not stop the HippyRootView from being added as
        // content.
        SlugHippyActivity activity = page(new Intent().putExtra("map", "{\"pageBackgroundColor\":\"green-ish\"}")).get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof HippyRootView);
    }

    @Test
    public void localBundlesPreferDownloadedFiles() throws Exception {
        String vendor = "https://cdn.example/b/vendor.min.js";
        String index = "https://cdn.example/b/index.min.js";
        // Only the vendor url gets a file, named by its md5-derived name in the local cache
        // directory. So vendor takes the downloaded-file branch, while index, with no cached file,
        // falls back to the asset of the same md5 name.
        File cached = new File(SlugConfigService.getLocalCacheConfigPath(RuntimeEnvironment.getApplication()),
                SlugFile.getMd5FileName(vendor, null));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        page(new Intent().putExtra("loadType", "local").putExtra("vendorUrl", vendor).putExtra("indexUrl", index)
                .putExtra("webviewBackground", "#ff0000ff"));

        assertTrue(logged("use local download vendor file, filePath:" + cached.getPath()));
        assertTrue(logged("use local asset index file, md5FileName:" + SlugFile.getMd5FileName(index, null)));
    }

    @Test
    public void destroyAfterFailedEngineStillReachesSuper() throws Exception {
        ActivityController<SlugHippyActivity> page = page(new Intent());
        // Nulls the private engine field to mimic an engine that never started; pause, stop and
        // destroy must still run through and leave the activity destroyed.
        Field engine = SlugHippyActivity.class.getDeclaredField("mHippyEngine");
        engine.setAccessible(true);
        engine.set(page.get(), null);
        page.pause().stop().destroy();
        assertTrue(page.get().isDestroyed());
    }
}
