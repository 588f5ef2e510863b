/*
 * Runs a bound Android service that takes numbered commands from a client Messenger and forwards
 * them to a WebViewHelper created in onCreate. Each incoming Message carries its arguments in a
 * Bundle under string keys; the handler unpacks them and calls the matching IWebView method, which
 * skips the work when the helper is null. Replies and web view events go back to the Messenger
 * last seen in replyTo, using negative codes. No reply or event can reach a client until it has
 * sent at least one message with replyTo set.
 */
package com.tencent.pandora.webview;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class WebViewService extends Service implements IWebView {

    /**
     * Positive codes are commands from client to service; the connector sends these same
     * constants, and they must not collide with the negative reply codes.
     */
    static final int MSG_OPEN = 1;

    static final int MSG_CLOSE = 2;

    static final int MSG_WRITE_MESSAGE = 3;

    static final int MSG_SET_INFO = 4;

    static final int MSG_UNINITIATE = 5;

    static final int MSG_GO_BACK = 6;

    static final int MSG_IS_SHOW = 7;

    static final int MSG_SHOW = 8;

    static final int MSG_HIDE = 9;

    static final int MSG_SET_DIM = 10;

    // Messengers / Client
    final Messenger mMessenger = new Messenger(new CommandHandler());

    /**
     * Stays null until the first message carrying replyTo, so helper events raised before then are
     * dropped by sendMessage.
     */
    Messenger mClient = null;

    // Instance Setup
    WebViewHelper webViewHelper;

    /**
     * Stores the last value given to setInfo, including null, before the helper is checked.
     */
    public String cachedInfo;

    class CommandHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // getData creates an empty Bundle when none was attached, so missing keys read as 0,
            // false or null instead of throwing.
            final Bundle data = msg.getData();

            // Only overwritten when present, so a command sent without replyTo keeps the earlier
            // client.
            if (msg.replyTo != null) {
                mClient = msg.replyTo;
            }

            Logger.d("Pandora WebView", "Service Got Message " + msg.what);

            switch (msg.what) {

                // Absent keys reach the helper as 0 for the geometry and null for url and color.
                case MSG_OPEN:

                    final int width = data.getInt("width");
                    final int height = data.getInt("height");
                    final int left = data.getInt("left");
                    final int top = data.getInt("top");
                    String urlString = data.getString("url");
                    String backgroundColorString = data.getString("color");
                    final boolean delayShow = data.getBoolean("delayShow");

                    showUrl(width, height, left, top, urlString, backgroundColorString, delayShow);

                    break;

                case MSG_CLOSE:

                    close();

                    break;

                case MSG_WRITE_MESSAGE:

                    final String message = data.getString("message");

                    writeMessage(message);

                    break;

                case MSG_SET_INFO:

                    final String info = data.getString("info");

                    setInfo(info);

                    break;

                case MSG_UNINITIATE:

                    uninitiated();

                    break;

                case MSG_GO_BACK:

                    goBack();

                    break;

                // The answer goes back asynchronously as code -3 under key "isShow", not as a
                // return value.
                case MSG_IS_SHOW:

                    boolean isShow = isShow();

                    Bundle replyData = new Bundle();

                    replyData.putBoolean("isShow", isShow);

                    // The outer-class qualifier is needed because Handler has its own
                    // sendMessage(Message), which would post the reply back to this handler.
                    WebViewService.this.sendMessage(getMessage(-3, replyData));

                    break;

                case MSG_SHOW:

                    show();

                    break;

                case MSG_HIDE:

                    hide();

                    break;

                case MSG_SET_DIM:

                    final int screenWidth = data.getInt("width");
                    final int screenHeight = data.getInt("height");

                    setScreenDimension(screenWidth, screenHeight);

                    break;

                default:
                    // Unknown codes go to Handler's default handleMessage, which does nothing.
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Messages built here have no target; the Bundle is attached only when given, so events
     * without arguments pass null.
     */
    private Message getMessage(int type, Bundle data) {
        Message msg = Message.obtain(null, type);

        if (data != null) {
            msg.setData(data);
        }

        return msg;
    }

    /**
     * Messages are dropped when no client is known; a RemoteException is only printed and mClient
     * is kept.
     */
    private void sendMessage(Message msg) {

        if (msg == null || mClient == null) {
            return;
        }

        try {
            mClient.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The listener field is set by its initializer during construction, so it is already
        // non-null when registered here.
        webViewHelper = new WebViewHelper(this, true);
        webViewHelper.setListener(webViewEventListener);

        Logger.d("Pandora WebView", "Service Setup...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets this same Messenger, so all clients share one handler and the single
        // mClient slot.
        return mMessenger.getBinder();
    }

    // Web View / Helper Implementation

    @Override
    public void initialize() {
        // A no-op, because the helper is built in onCreate and its events always go to the fixed
        // listener.
        return;
    }

    @Override
    public void setListener(WebViewEventListener webViewEventListener) {
        return;
    }

    @Override
    public void showUrl(int width, int height, int left, int top, String urlString,
            String backgroundColorString, boolean delayedShow) {

        if (webViewHelper == null) {
            return;
        }

        webViewHelper.showUrl(width, height, left, top, urlString, backgroundColorString,
                delayedShow);
    }

    @Override
    public boolean canGoBack() {
        // Always false; no command code asks the service for this.
        return false;
    }

    @Override
    public void goBack() {
        if (webViewHelper != null) {
            webViewHelper.goBack();
        }
    }

    @Override
    public void close() {
        if (webViewHelper != null) {
            webViewHelper.close();
        }
    }

    @Override
    public boolean isShow() {
        if (webViewHelper != null) {
            return webViewHelper.isShow();
        } else {
            return false;
        }
    }

    @Override
    public void setInfo(String info) {
        Logger.d("Pandora WebView", "Service Set Info " + info);

        cachedInfo = info;

        // Null info is cached but not passed on to the helper.
        if (info == null || webViewHelper == null) {
            return;
        }

        webViewHelper.setInfo(info);
    }

    @Override
    public void writeMessage(String message) {
        // A null message is dropped instead of being passed to the helper.
        if (message == null || webViewHelper == null) {
            return;
        }

        webViewHelper.writeMessage(message);
    }

    @Override
    public void uninitiated() {
        if (webViewHelper != null) {
            webViewHelper.uninitiated();
        }
    }

    @Override
    public void show() {

        Logger.d("Pandora WebView", "Should Show");

        if (webViewHelper != null) {
            webViewHelper.show();
        }
    }

    @Override
    public void hide() {

        Logger.d("Pandora WebView", "Should Hide");

        if (webViewHelper != null) {
            webViewHelper.hide();
        }
    }

    @Override
    public void setScreenDimension(int width, int height) {
        if (webViewHelper != null) {
            webViewHelper.setScreenDimension(width, height);
        }
    }

    /**
     * Turns helper callbacks into client messages: -1 page loaded, -2 page message, -5 back press.
     */
    WebViewEventListener webViewEventListener = new WebViewEventListener() {

        @Override
        public void onWebViewLoaded() {
            if (mClient != null) {
                sendMessage(getMessage(-1, null));
            }
        }

        @Override
        public void onWebViewMessage(String message) {

            Logger.d("Pandora WebView", "On Web View Message " + message);

            if (mClient == null) {
                return;
            }

            Bundle data = new Bundle();

            data.putString("message", message);

            Logger.d("Pandora WebView", "Client Will Send Message " + message);

            sendMessage(getMessage(-2, data));
        }

        @Override
        public void onLowMemory() {

            // Only logged; unlike the service's own onLowMemory, nothing is sent to the client.
            Logger.d("Pandora WebView", "Low memory notice sent from WebView");
        }

        @Override
        public void onBackPress(boolean shouldGoBack) {
            if (mClient != null) {

                Bundle data = new Bundle();
                // The connector reads the shouldGoBack value back from this same "isDown" key.
                data.putBoolean("isDown", shouldGoBack);

                sendMessage(getMessage(-5, data));
            }
        }

    };

    @Override
    public void onDestroy() {

        // Tears down the helper before the service itself is destroyed.
        uninitiated();

        Logger.d("Pandora WebView", "Destroyed");

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        Logger.d("Pandora WebView", "On Low Memory...");

        // Notify the client that we're running out of memory
        sendMessage(getMessage(-4, null));

        // The -4 notice is sent before the platform callback.
        super.onLowMemory();
    }

}
