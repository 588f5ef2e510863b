/*
 * Robolectric tests of the Hippy view components that XYExtendPackages registers. Each controller
 * is created as the engine would create it, and its view is made against the host activity. Props
 * and functions are then applied directly, and fields are checked by reflection. Events are read
 * back from the Hippy log, with the leading view id stripped, after idling the main looper.
 */
package com.tencent.grobot.nb.component;

import static com.tencent.grobot.GRobotTestSupport.await;
import static com.tencent.grobot.GRobotTestSupport.hippy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.up.nb.core.NBCoreInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = GRobotTestSupport.host(Activity.class);
    }

    /** The controller the engine makes for a component, from the classes XYExtendPackages lists. */
    @SuppressWarnings("unchecked")
    private static <T extends HippyViewController<?>> T controller(Class<T> type) throws Exception {
        // Only classes listed by getControllers are found; each is built with its no-arg
        // constructor, and anything else fails the test.
        for (Class<? extends HippyViewController> c : new XYExtendPackages().getControllers()) {
            if (c == type) {
                return (T) c.getDeclaredConstructor().newInstance();
            }
        }
        throw new AssertionError(type + " not registered");
    }

    /**
     * A one-element HippyArray, the shape dispatchFunction takes its arguments in.
     */
    private static HippyArray args(Object value) {
        HippyArray args = new HippyArray();
        args.pushObject(value);
        return args;
    }

    /**
     * Idling first lets posted events reach the log; the regex strips "(id, ", e.g.
     * "onStartNavigation(12, {})" becomes "onStartNavigation({})".
     */
    private List<String> events() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (String e : hippy()) {
            out.add(e.replaceAll("\\(-?\\d+, ", "("));
        }
        return out;
    }

    @Test
    public void textInputTakesDigitsAndDeletesThroughItsConnection() throws Exception {
        XYEditText input = (XYEditText) controller(XYEditTextController.class).createViewImpl(host);
        InputConnection ic = input.onCreateInputConnection(new EditorInfo());
        // Down events on 7, NUMPAD_3 and 4 give "734"; the up event adds nothing.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_3));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        assertEquals("734", input.getText().toString());
        // DEL removes the 4, deleteSurroundingText(1, 0) removes the 3, and the cursor sits after
        // the 7 at 1.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.deleteSurroundingText(1, 0);
        assertEquals("7", input.getText().toString());
        assertEquals(1, input.getSelectionStart());
    }

    @Test
    public void webViewLoadsPagesReportsNavigationAndHandsSchemesToApps() throws Exception {
        NBWebViewController controller = controller(NBWebViewController.class);
        NBWebView view = controller.createViewImpl(host);
        // A URL without a scheme still produces one start and one finish event.
        controller.setUrl(view, "games.portal.example/a");
        assertEquals(List.of("onStartNavigation({})", "onFinishNavigation({})"), events());

        controller.jumplist(view, "[{\"prefix\":\"market:\",\"errUrl\":\"https://games.portal.example/store\"}]");
        WebView web = (WebView) view.getChildAt(0);
        WebViewClient client = ReflectionHelpers.getField(web, "webViewClient");
        // The mqqapi scheme is handed to an ACTION_VIEW intent and not loaded; market: is
        // overridden too.
        assertTrue(client.shouldOverrideUrlLoading(web, "mqqapi://card/show"));
        Intent app = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " mqqapi://card/show", app.getAction() + " " + app.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));

        controller.dispatchFunction(view, "loadPage", args("https://games.portal.example/b"));
        // loadPage through dispatchFunction adds events 2 and 3.
        assertEquals(List.of("onStartNavigation({})", "onFinishNavigation({})"), events().subList(2, 4));
        assertEquals("https://games.portal.example/b", web.getUrl());

        // An error between start and finish yields onNavigationError with url, desc and code, and
        // no finish event, leaving six events in all.
        client.onPageStarted(web, "https://games.portal.example/c", null);
        client.onReceivedError(web, -2, "host lookup", "https://games.portal.example/c");
        client.onPageFinished(web, "https://games.portal.example/c");
        assertEquals(List.of("onStartNavigation({})", "onNavigationError({\"url\":\"https:\\/\\/games.portal.example\\/c\","
                + "\"desc\":\"host lookup\",\"code\":-2})"), events().subList(4, 6));
        assertEquals(6, events().size());
    }

    @Test
    public void waverRadarAndFrameAnimationTakeTheirProps() throws Exception {
        XYWaverController waverController = controller(XYWaverController.class);
        XYWaver waver = waverController.createViewImpl(host);
        // "#ff0000" becomes the opaque color 0xFFFF0000.
        waverController.setLineColor(waver, "#ff0000");
        waverController.dispatchFunction(waver, "setAnimated", args(true));
        assertEquals(0xFFFF0000, ((Paint) ReflectionHelpers.getField(waver, "paint")).getColor());
        assertEquals(true, ReflectionHelpers.getField(waver, "animated"));

        XYRadarChatController radarController = controller(XYRadarChatController.class);
        XYRadarChart radar = radarController.createViewImpl(host);
        // The values are stored as Doubles, so 1 reads back as 1.0.
        radarController.setConfig(radar, "{\"vertexColor\":\"#00ff00\",\"values\":[0.5,0.8,1]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0.5, 0.8, 1.0), ReflectionHelpers.getField(radar, "mDataList"));
        assertEquals(0xFF00FF00, ((Paint) ReflectionHelpers.getField(radar, "mVertexPaint")).getColor());
        // A config with a non-number value leaves mDataList as it was, and drawing still succeeds.
        radarController.setConfig(radar, "{\"values\":[0.5,\"x\",1]}");
        shadowOf(Looper.getMainLooper()).idle();
        radar.layout(0, 0, 100, 100);
        radar.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(List.of(0.5, 0.8, 1.0), ReflectionHelpers.getField(radar, "mDataList"));

        NBCoreInit.initSDK(host, host.getFilesDir().getPath() + "/", "GRobotSDK", false, new ArrayList<>());
        XYAnimatedImageViewController frames = controller(XYAnimatedImageViewController.class);
        XYAnimatedImageView view = frames.createViewImpl(host);
        frames.setImageUrls(view, "{\"images\":[\"a.png\",\"b.png\"]}");
        frames.setDuration(view, 0.1);
        List<String> urls = ReflectionHelpers.getField(view, "imageUrls");
        assertEquals(2, urls.size());
        assertTrue(urls.get(1), urls.get(1).startsWith("file://") && urls.get(1).endsWith("/b.png"));
        host.setContentView(view);
        frames.setAnimating(view, true);
        // Once playback on the attached view ends, playTimer is null.
        await(() -> ReflectionHelpers.getField(view, "playTimer") == null);

        // A second view gets only image URLs, with no duration and no setAnimating, before being
        // attached; its playTimer must also end up null.
        XYAnimatedImageView quick = frames.createViewImpl(host);
        frames.setImageUrls(quick, "{\"images\":[\"a.png\",\"b.png\"]}");
        host.setContentView(quick);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> ReflectionHelpers.getField(quick, "playTimer") == null);
    }
}
