/*
 * Robolectric tests of SlugWebActivity in both newest and stable modes; the mode is picked by
 * SlugConfig's private newVersionSDK flag, which tearDown sets back to true. page() starts the
 * activity with url, openIngame and background extras. The web view has id 1, and child() finds
 * sibling views, such as the error text and the back button, in its parent layout. The tests cover
 * load settings, error timing, URL scheme handling, cache serving, refusal of file URLs, back
 * navigation, image saving, lifecycle broadcasts and the file chooser. Some results arrive from
 * other threads, so await() keeps idling the main looper until they show up.
 */
package com.tencent.slugsdk;

import static com.tencent.slugsdk.SlugTests.await;
import static com.tencent.slugsdk.SlugTests.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.newest.webview.BackButton;
import com.tencent.slugsdk.newest.webview.SlugWebChromeClient;
import com.tencent.slugsdk.newest.webview.SlugWebView;
import com.tencent.slugsdk.newest.webview.SlugWebViewClient;
import com.tencent.slugsdk.util.SlugFile;
import com.tencent.slugsdk.util.SlugReport;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.ValueCallback;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The web page screen, newest and stable. */
@RunWith(RobolectricTestRunner.class)
public class SlugWebActivityTest {
    private static final String HOME = "https://community.example/home";
    private Backend backend;

    @After
    public void tearDown() throws Exception {
        // SlugConfig is a shared singleton, so a stable-mode test would otherwise leave later
        // tests in stable mode.
        setNewVersion(true);
        if (backend != null) {
            backend.stop();
        }
    }

    private static void setNewVersion(boolean newest) throws Exception {
        Field field = SlugConfig.class.getDeclaredField("newVersionSDK");
        field.setAccessible(true);
        // The flag is private, so it is set on the singleton through reflection.
        field.set(SlugConfig.getInstance(), newest);
    }

    private static ActivityController<SlugWebActivity> page(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlugWebActivity.class)
                .putExtra("url", url).putExtra("openIngame", true).putExtra("webviewBackground", "#ff112233");
        return Robolectric.buildActivity(SlugWebActivity.class, intent).setup();
    }

    private static <T extends View> T child(Activity activity, Class<T> type) {
        // The view with id 1 is the web view; its parent holds the other views that child()
        // searches.
        ViewGroup layout = (ViewGroup) activity.findViewById(1).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        // Returns null when no child of the layout has the requested type.
        return null;
    }

    @Test
    public void newestPageLoadsWithItsSettingsAndTimesOutOnlyWhileLoading() {
        SlugWebActivity activity = page(HOME + "?ingameorient=2").get();
        SlugWebView web = activity.findViewById(1);

        assertEquals(HOME + "?ingameorient=2", web.getUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" Newest Android TIEM Ingame Browser/2.18.9"));
        // The ingameorient=2 query parameter leads to a sensor-portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0xff112233, ((ColorDrawable) ((View) web.getParent()).getBackground()).getColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        TextView error = child(activity, TextView.class);
        // Sixty seconds pass after a finished load and the error view stays invisible, so no
        // timeout fires outside loading.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, error.getVisibility());

        web.loadUrl(HOME + "/slow");
        // The LoadingView state is started by hand so that the client handles the error as if the
        // page were still loading.
        com.tencent.slugsdk.newest.webview.LoadingView.start();
        // The lambda supplies -2 as the error code, and the code is shown in the error text.
        new SlugWebViewClient(activity).onReceivedError(web, request(true), () -> -2);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("页面加载失败：-2", error.getText().toString());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(HOME);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }
        };
    }

    @Test
    public void clientKeepsWebSchemesSendsOthersToSystemAndServesCache() throws Exception {
        SlugWebActivity activity = page(HOME).get();
        SlugWebView web = activity.findViewById(1);
        SlugWebViewClient client = new SlugWebViewClient(activity);

        // http and https links return false and stay in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, HOME + "/next"));
        // A file URL is blocked and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/secret.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other scheme goes out as a browsable VIEW intent with no component, so the system
        // picks the app.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/business?t=1"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("weixin://dl/business?t=1", sent.getDataString());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(sent.getComponent());

        String js = "https://cdn.example/app.js";
        // With no cached file the client returns null and the request goes to the network.
        assertNull(client.shouldInterceptRequest(web, js));
        // The cache file is named by SlugFile's MD5 name of the URL inside the local cache config
        // path; once it exists, the client serves it.
        File cached = new File(SlugConfigService.getLocalCacheConfigPath(activity), SlugFile.getMd5FileName(js, null));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "var a;".getBytes());
        assertNotNull(client.shouldInterceptRequest(web, js));
    }

    @Test
    public void fileUrlIsRefusedAndReported() throws Exception {
        SlugWebActivity activity = page("file:///sdcard/index.html").get();
        // A file URL finishes the activity at once.
        assertTrue(activity.isFinishing());
        // The report is written to the SlugReport log from another thread, so the test waits for
        // it.
        await(() -> !SlugTests.logs(SlugReport.TAG).isEmpty());
        assertTrue(SlugTests.logs(SlugReport.TAG).get(0).contains("file:///sdcard/index.html"));
    }

    @Test
    public void backButtonDragsAndBackGoesThroughHistoryThenCloses() {
        SlugWebActivity activity = page(HOME).get();
        SlugWebView web = activity.findViewById(1);
        web.loadUrl(HOME + "/second");
        BackButton back = child(activity, BackButton.class);
        // The back button becomes visible once three seconds of looper time have passed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, back.getVisibility());

        int left = back.getLeft();
        long t = SystemClock.uptimeMillis();
        // Down at (40,40), a move to (10,10) and up drag the button to a new position.
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(left, back.getLeft());
        // A drag is not a click, so the page stays on the second URL.
        assertEquals(HOME + "/second", web.getUrl());

        // The first back steps through history; the second, with no history left, finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(HOME, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contextMenuSavesImageIntoIngameBrowser() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/slugsdk_svideo_share_qq.png").toPath());
        // A local server hands out the PNG at /slug/pic.png.
        backend = Backend.start().route("/slug/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        });
        Activity activity = page(HOME).get();
        // Storage permission is granted so that saving can write to external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The subclass reports an image hit at the served URL, which is what makes the menu offer
        // the save item.
        SlugWebView web = new SlugWebView(activity) {
            @Override
            public HitTestResult getHitTestResult() {
                return new HitTestResult() {
                    @Override
                    public int getType() {
                        return IMAGE_TYPE;
                    }

                    @Override
                    public String getExtra() {
                        return "http://127.0.0.1/slug/pic.png";
                    }
                };
            }
        };
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        web.onCreateContextMenu(menu, web, null);
        MenuItem save = menu.getItem(0);
        assertEquals("存储图像", save.getTitle().toString());
        // The download runs off the main thread, so the toast is awaited instead of checked at
        // once.
        menu.performItemAction(save, 0);

        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("存储图像成功", ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStorageDirectory(), "IngameBrowser");
        // Exactly one file is saved under IngameBrowser.
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void lifecycleIsBroadcastLocally() {
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("lifecycle") + "@" + intent.getStringExtra("curActivityName"));
            }
        }, new IntentFilter("broadcast.local.action"));
        ActivityController<SlugWebActivity> page = page(HOME);
        String name = page.get().toString();
        // Pause, start and resume are not broadcast; only stop, restart, back press and destroy
        // appear in the list.
        page.pause().stop().restart().start().resume();
        page.get().onBackPressed();
        page.pause().stop().destroy();
        // Local broadcasts are delivered on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onStop@" + name, "onRestart@" + name, "onBackPressed@" + name, "onStop@" + name,
                "onDestroy@" + name), heard);
    }

    @Test
    public void fileChooserAnswersThroughActivityResult() throws Exception {
        SlugWebActivity activity = page(HOME).get();
        // chromeClient is a static field of SlugWebActivityMethod, read through reflection.
        Field field = com.tencent.slugsdk.newest.webview.SlugWebActivityMethod.class.getDeclaredField("chromeClient");
        field.setAccessible(true);
        SlugWebChromeClient chrome = (SlugWebChromeClient) field.get(null);
        List<Uri[]> picked = new ArrayList<>();
        // Returning true means the client takes the request and opens a chooser for a result.
        assertTrue(chrome.onShowFileChooser(activity.findViewById(1), (ValueCallback<Uri[]>) picked::add, null));

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://media/external/images/1");
        // The returned data URI reaches the callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));
    }

    @Test
    public void stablePageUsesTheSameViewsAndClosesOnBack() throws Exception {
        setNewVersion(false);
        SlugWebActivity activity = page(HOME).get();
        SlugWebView web = activity.findViewById(1);

        // In stable mode the static newVersion is false, the user agent says Stable, and the home
        // page is logged.
        assertFalse(SlugWebActivity.newVersion);
        assertTrue(web.getSettings().getUserAgentString().contains(" Stable Android TIEM Ingame Browser/"));
        assertTrue(logged("homePage:" + HOME));
        // In stable mode a click on the back button closes the page directly.
        child(activity, BackButton.class).performClick();
        assertTrue(activity.isFinishing());
    }
}
