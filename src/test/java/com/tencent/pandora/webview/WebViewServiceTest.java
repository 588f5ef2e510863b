/*
 * Drives WebViewService in two ways: through WebViewServiceConnector, whose bind is routed to the
 * test's own service, and through a raw Messenger on the service's binder. Client commands arrive
 * as messages, so each step runs idle() on the main looper before it inspects the service's
 * WebViewHelper. Page, key and memory events go back to the connector's listener and are recorded
 * in order in the events list. URL, idle, last and logs are shared from WebViewUnityBridgeTest.
 */
package com.tencent.pandora.webview;

import static com.tencent.pandora.webview.WebViewUnityBridgeTest.URL;
import static com.tencent.pandora.webview.WebViewUnityBridgeTest.idle;
import static com.tencent.pandora.webview.WebViewUnityBridgeTest.last;
import static com.tencent.pandora.webview.WebViewUnityBridgeTest.logs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewServiceTest {
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void connectorDrivesTheServiceAndGetsItsEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebViewService service = Robolectric.buildService(WebViewService.class).create().get();
        Intent bind = new Intent(app, WebViewService.class);
        // Maps this bind intent to the binder of the service built above, so the connector talks
        // to the same instance that the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WebViewService.class), service.onBind(bind));
        WebViewServiceConnector client = new WebViewServiceConnector(app);
        client.setListener(new WebViewEventListener() {
            public void onWebViewLoaded() { events.add("loaded"); }
            public void onWebViewMessage(String message) { events.add("message " + message); }
            public void onLowMemory() { events.add("low memory"); }
            public void onBackPress(boolean isDown) { events.add("back " + isDown); }
        });

        client.showUrl(400, 300, 0, 0, URL, "#000000", false);
        // Nothing reaches the helper until the main looper has handled the queued command.
        idle();
        WebViewHelper helper = service.webViewHelper;
        assertEquals(URL, helper.webView.getUrl());
        client.setInfo("{\"uid\":2}");
        client.writeMessage("hi");
        idle();
        assertEquals("{\"uid\":2}", helper.chromeClient.initialInfo);
        // The written message reaches the page as a script that JSON.parses it, which shows up in
        // the WebView log.
        assertEquals(true, last(logs(WebView.TAG)).contains("JSON.parse('hi')"));

        // A JS prompt with text "ok" plays the page sending a message, which the listener receives
        // as "message ok"; the result callback does nothing.
        helper.chromeClient.onJsPrompt(helper.webView, URL, "ok", "", (JsPromptResult) r -> { });
        helper.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        service.onLowMemory();
        idle();
        // The order is page load, page message, back key down (isDown true), then low memory from
        // the service.
        assertEquals(List.of("loaded", "message ok", "back true", "low memory"), events);

        client.setScreenDimension(800, 600);
        client.hide();
        idle();
        // The width set through the connector lands in the helper, and hide turns isShow false.
        assertEquals(List.of(800, false), List.of(helper.screenWidth, service.isShow()));
        client.show();
        client.goBack();
        idle();
        // After show and goBack, only the visibility is checked, and it is back to true.
        assertEquals(true, service.isShow());
        client.close();
        idle();
        // close hides the view and also navigates it to about:blank.
        assertEquals(List.of(false, "about:blank"), List.of(service.isShow(), helper.webView.getUrl()));
        client.uninitiated();
        idle();
        // uninitiated releases the helper's web view, leaving the field null.
        assertEquals(null, helper.webView);
    }

    @Test
    public void boundMessengerGetsIsShowAndGoesBack() throws Exception {
        WebViewService service = Robolectric.buildService(WebViewService.class).create().get();
        // The binder is taken with a null intent, and the Messenger built on it still delivers.
        Messenger server = new Messenger(service.onBind(null));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each reply is recorded as its what code followed by the isShow boolean from its
                // data bundle.
                events.add(msg.what + " " + msg.getData().getBoolean("isShow"));
            }
        });
        // MSG_OPEN carries url and color in its data bundle; replyTo tells the service where to
        // send answers.
        Message open = Message.obtain(null, WebViewService.MSG_OPEN);
        open.getData().putString("url", URL);
        open.getData().putString("color", "#000000");
        open.replyTo = client;
        server.send(open);
        idle();
        WebView web = service.webViewHelper.webView;
        // A second page gives the history that MSG_GO_BACK can step back through.
        web.loadUrl(URL + "/next");
        idle();

        server.send(Message.obtain(null, WebViewService.MSG_GO_BACK));
        server.send(Message.obtain(null, WebViewService.MSG_IS_SHOW));
        idle();
        assertEquals(URL, web.getUrl());
        // Only the last reply is checked: the answer to MSG_IS_SHOW, with what -3 and isShow true.
        assertEquals("-3 true", last(events));
    }
}
