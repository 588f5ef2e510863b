/*
 * Client-side IWebView that binds to WebViewService and drives it through Messenger commands. Each
 * call packs its arguments into a Bundle under the keys the service reads, attaches this object's
 * Messenger as replyTo, and sends. While unbound, sendMessage starts a bind and queues the
 * message; onServiceConnected resends the cached info and then drains the queue. Replies arrive on
 * CommandHandler and go to the registered WebViewEventListener. Only showUrl and uninitiated reach
 * the queue while unbound; the other commands are dropped, except that setInfo keeps its value for
 * the connect.
 */
package com.tencent.pandora.webview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class WebViewServiceConnector implements IWebView {

    /**
     * Attached as replyTo on every outgoing message so the service records it as its client; its
     * Handler runs on the Looper of the constructing thread.
     */
    final Messenger mClient = new Messenger(new CommandHandler());

    Messenger mService;

    /**
     * Set only by onServiceConnected, not by bindService, so calls made before the connection
     * arrives can each trigger another bindService.
     */
    boolean mBound;

    Context currentContext;

    static final int MSG_LOAD_FINISH = -1;

    static final int MSG_ON_MESSAGE = -2;

    static final int MSG_IS_SHOW = -3;

    static final int MSG_LOW_MEMORY = -4;

    static final int MSG_ON_BACK_PRESS = -5;

    WebViewEventListener listener = null;

    /**
     * Replayed by onServiceConnected when non-null and non-empty.
     */
    String userInfo;

    /**
     * Holds messages sent while unbound, drained first-in first-out by sendQueuedMessage.
     */
    Queue<Message> messageQueue = new LinkedBlockingQueue<Message>();

    public WebViewServiceConnector(Context context) {
        currentContext = context;
    }

    public boolean isBound() {
        return mBound;
    }

    void connectService() {

        if (mBound) {
            return;
        }

        Intent intent = new Intent(currentContext, WebViewService.class);

        // Attempt to bind web view service
        currentContext.bindService(intent, mConnection, currentContext.BIND_AUTO_CREATE);
    }

    void disconnectService() {

        Logger.d("Pandora WebView", "Unbound Service");

        if (mBound) {
            // Cleared here because onServiceDisconnected is not called for a deliberate unbind.
            currentContext.unbindService(mConnection);
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = new Messenger(binder);
            mBound = true;

            // Sent before the queue is drained, so the service has the info before any queued
            // MSG_OPEN is processed.
            if (WebViewServiceConnector.this.userInfo != null && !userInfo.isEmpty()) {
                setInfo(userInfo);
            }

            Logger.d("Pandora WebView", "Service Bound");

            sendQueuedMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;

            Logger.d("Pandora WebView", "Service Unbound");
        }
    };

    class CommandHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            switch (msg.what) {

                case MSG_LOAD_FINISH:

                    if (listener != null) {
                        listener.onWebViewLoaded();
                    }

                    Logger.d("Pandora WebView", "Connector Got Page Loaded");

                    break;

                case MSG_ON_MESSAGE:

                    // Null if the service omitted the key; the listener receives it as is.
                    String message = data.getString("message");

                    if (listener != null) {
                        listener.onWebViewMessage(message);
                    }

                    Logger.d("Pandora WebView", "Connector Got Message " + message);

                    break;

                case MSG_LOW_MEMORY:

                    if (listener != null) {
                        listener.onLowMemory();
                    }

                    break;

                case MSG_ON_BACK_PRESS:

                    if (listener != null) {
                        listener.onBackPress(data.getBoolean("isDown"));
                    }

                    break;

                default:
                    super.handleMessage(msg);
            }
        }

    }

    private Message getMessage(int type, Bundle data) {
        Message msg = Message.obtain(null, type);

        if (data != null) {
            msg.setData(data);
        }

        // This replyTo is what lets the service's handler learn where to send its replies.
        msg.replyTo = mClient;

        return msg;
    }

    /**
     * Takes one message, sends it, and calls itself again while bound; three queued messages are
     * sent in order at recursion depth three, and an empty queue ends the chain.
     */
    private void sendQueuedMessage() {

        Message queuedMessage = messageQueue.poll();

        if (queuedMessage == null) {

            Logger.d("Pandora WebView", "No Queued Message");

        } else {

            Logger.d("Pandora WebView", "Has Queued Message, Sending Message: " + queuedMessage.toString());

            sendMessage(queuedMessage);

            if (mBound == true) {
                sendQueuedMessage();
            }
        }
    }

    /**
     * Message does not override equals, so the contains check only rejects the same instance; each
     * caller builds a new Message, so repeated commands queue separately.
     */
    private void sendMessage(Message msg) {

        if (msg == null) {
            return;
        }

        if (!mBound) {

            connectService();

            if (messageQueue.contains(msg) == false) {
                messageQueue.add(msg);
            }
        } else {

            try {

                Logger.d("Pandora WebView", "Connector Send Message " + msg.what);

                // mService is non-null here because it is set together with mBound in
                // onServiceConnected.
                mService.send(msg);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    // Web View / Helper Implementation

    @Override
    public void initialize() {

        Logger.d("Pandora WebView", "Initialize");

        // Binding early matters because most commands below are dropped, not queued, while
        // unbound.
        connectService();
    }

    @Override
    public void setListener(WebViewEventListener webViewEventListener) {
        listener = webViewEventListener;
    }

    @Override
    public void showUrl(int width, int height, int left, int top, String urlString,
            String backgroundColorString, boolean delayedShow) {

        // sendMessage would also connect; the MSG_OPEN is queued and replayed once the service
        // binds.
        if (mBound == false) {
            connectService();
        }

        Bundle data = new Bundle();

        data.putInt("width", width);
        data.putInt("height", height);
        data.putInt("left", left);
        data.putInt("top", top);
        data.putString("url", urlString);
        data.putString("color", backgroundColorString);
        data.putBoolean("delayShow", delayedShow);

        sendMessage(getMessage(WebViewService.MSG_OPEN, data));
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void goBack() {
        // While unbound the command is discarded rather than queued.
        if (mBound == false) {
            return;
        }

        sendMessage(getMessage(WebViewService.MSG_GO_BACK, null));
    }

    @Override
    public void close() {
        if (mBound == false) {
            return;
        }

        sendMessage(getMessage(WebViewService.MSG_CLOSE, null));
    }

    @Override
    public boolean isShow() {
        // Always false; the service's -3 reply is not turned into a return value.
        return false;
    }

    @Override
    public void writeMessage(String message) {
        if (mBound == false) {
            return;
        }

        Bundle data = new Bundle();

        data.putString("message", message);

        sendMessage(getMessage(WebViewService.MSG_WRITE_MESSAGE, data));
    }

    @Override
    public void setInfo(String info) {

        // Cached before the bound check so onServiceConnected can replay it later.
        userInfo = info;

        if (mBound == false) {
            return;
        }

        Bundle data = new Bundle();

        data.putString("info", info);

        sendMessage(getMessage(WebViewService.MSG_SET_INFO, data));
    }

    @Override
    public void show() {
        if (mBound == false) {
            return;
        }

        sendMessage(getMessage(WebViewService.MSG_SHOW, null));
    }

    @Override
    public void hide() {
        if (mBound == false) {
            return;
        }

        sendMessage(getMessage(WebViewService.MSG_HIDE, null));
    }

    @Override
    public void uninitiated() {
        // While unbound this queues the command and starts a bind, and disconnectService then does
        // nothing, so the uninitiate is delivered once connected; while bound it is sent before
        // unbinding.
        sendMessage(getMessage(WebViewService.MSG_UNINITIATE, null));

        disconnectService();
    }

    @Override
    public void setScreenDimension(int width, int height) {
        if (mBound == false) {
            return;
        }

        Bundle data = new Bundle();

        data.putInt("width", width);
        data.putInt("height", height);

        sendMessage(getMessage(WebViewService.MSG_SET_DIM, data));
    }

}
