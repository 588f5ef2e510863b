package com.tencent.pandora.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.tencent.pandora.webview.unity.WebViewUnityBridge;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewUnityBridgeTest {
    static final String URL = "https://games.portal.example/event";
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        bridgeHelper().set(null, null);
        WebViewUnityBridge.setUseActivity(false);
        WebViewUnityBridge.cachedUserInfo = null;
        WebViewActivity.isShow = false;
        WebViewUnityBridge.setGameObjectName("Web");
        WebViewUnityBridge.setVerbose(true);
    }

    private static Field bridgeHelper() throws Exception {
        Field f = WebViewUnityBridge.class.getDeclaredField("helper");
        f.setAccessible(true);
        return f;
    }

    private static WebViewHelper helper() throws Exception {
        return (WebViewHelper) bridgeHelper().get(null);
    }

    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeMakesOneHelperWithScreenAndCachedInfo() throws Exception {
        WebViewUnityBridge.setInfo("{\"uid\":1}");
        WebViewUnityBridge.initialize();
        WebViewHelper first = helper();
        WebViewUnityBridge.initialize();

        DisplayMetrics dm = new DisplayMetrics();
        game.getWindowManager().getDefaultDisplay().getMetrics(dm);
        assertEquals(List.of(dm.widthPixels, dm.heightPixels),
                List.of(WebViewUnityBridge.getScreenWidth(), WebViewUnityBridge.getScreenHeight()));
        assertEquals(first, helper());
        assertEquals(List.of(dm.widthPixels, "{\"uid\":1}"), List.of(first.screenWidth, first.chromeClient.initialInfo));
        assertTrue(WebViewUnityBridge.canUseWebView() && Logger.verbose);
    }

    @Test
    public void helperModeShowsThePageAndCarriesMessagesBothWays() throws Exception {
        WebViewUnityBridge.initialize();
        WebViewUnityBridge.setInfo("{\"uid\":1}");
        WebViewUnityBridge.showUrl(400, 300, 10, 20, URL, "#000000", false);
        idle();
        WebView web = helper().webView;

        assertEquals(URL, web.getUrl());
        assertTrue(logs(UnityPlayer.TAG).contains("Web.OnPageLoaded()"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PandoraWebview_1.0"));
        assertTrue(logs(CookieManager.TAG).get(0).startsWith(".portal.example GTS_PANDORA=1;expires="));
        List<String> js = logs(WebView.TAG);
        assertTrue(js.get(0), js.get(0).contains("w.pandora = {'info':{\"uid\":1},"));
        assertTrue(js.get(1).contains("PandoraInitialized()"));

        List<String> answers = new ArrayList<>();
        helper().chromeClient.onJsPrompt(web, URL, "{\"type\":\"buy\"}", "", (JsPromptResult) answers::add);
        assertEquals(List.of("{}"), answers);
        assertEquals("Web.OnPageMessage({\"type\":\"buy\"})", last(logs(UnityPlayer.TAG)));

        WebViewUnityBridge.writeMessage("{\"k\":1}");
        assertTrue(last(logs(WebView.TAG)).contains("onMessage(JSON.parse('\\u007b\\u0022k\\u0022\\u003a1\\u007d'))"));

        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Web.OnBackPress(1)", last(logs(UnityPlayer.TAG)));
    }

    @Test
    public void navigationVisibilityAndTheCommandQueue() throws Exception {
        WebViewUnityBridge.initialize();
        WebViewUnityBridge.showUrl(400, 300, 0, 0, URL, "#000000", true);
        idle();
        WebView web = helper().webView;
        web.loadUrl(URL + "/next");
        idle();
        assertTrue(WebViewUnityBridge.canGoBack());
        WebViewUnityBridge.goBack();
        idle();
        assertEquals(URL, web.getUrl());

        WebViewUnityBridge.hide();
        assertFalse(WebViewUnityBridge.isShow());
        WebViewUnityBridge.show();
        assertTrue(WebViewUnityBridge.isShow());
        WebViewUnityBridge.close();
        idle();
        assertFalse(WebViewUnityBridge.isShow());

        // An open still loading when the web view is torn down must not hold up the next one.
        WebViewUnityBridge.showUrl(400, 300, 0, 0, URL + "/a", "#000000", false);
        WebViewUnityBridge.uninitiated();
        idle();
        WebViewUnityBridge.showUrl(400, 300, 0, 0, URL + "/b", "#000000", false);
        idle();
        assertEquals(URL + "/b", helper().webView.getUrl());
        assertTrue(WebViewUnityBridge.isShow());
    }

    @Test
    public void activityModeOpensWebViewActivityAndReturnsEventsThroughTheProxy() {
        WebViewUnityBridge.setUseActivity(true);
        WebViewUnityBridge.initialize();
        WebViewUnityBridge.showUrl(400, 300, 0, 0, URL, "#ffffff", false);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(),
                game.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, open).setup();
        WebViewActivity page = screen.get();
        idle();
        assertEquals(URL, page.webviewHelper.webView.getUrl());
        screen.newIntent(open.putExtra("width", 200).putExtra("left", 30));
        FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) page.webviewHelper.webView.getLayoutParams();
        assertEquals(List.of(200, 30), List.of(moved.width, moved.leftMargin));
        Intent event = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewProxyActivity.class.getName(), event.getComponent().getClassName());

        WebViewProxyActivity proxy = Robolectric.buildActivity(WebViewProxyActivity.class, event).create().get();
        assertEquals("Web.OnPageLoaded()", last(logs(UnityPlayer.TAG)));
        assertEquals("com.tencent.pandora.webview", shadowOf(proxy).getNextStartedActivity().getAction());
    }
}
