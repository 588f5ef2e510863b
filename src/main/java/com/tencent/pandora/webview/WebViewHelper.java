/*
 * Shows web pages in a single embedded WebView, placed either as a floating window through the
 * WindowManager or inside a full-screen FrameLayout added to the host Activity. Callers ask for
 * pages through showUrl and close, which become commands in a queue, and only one command runs at
 * a time. The WebViewClient's onPageFinished ends the running command: a finished real page
 * completes an open, and a finished about:blank completes a close. It then starts the next queued
 * command. The WebView is built lazily on the first open and torn down in uninitiated, which also
 * empties the queue.
 */
package com.tencent.pandora.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Date;
import java.util.LinkedList;

public class WebViewHelper implements IWebView {
    /**
     * Receives back-key and attach events from the WebView subclass, and is also handed to the
     * chrome client each time a page is opened.
     */
    WebViewEventListener listener;
    WebView webView;
    /**
     * Commands waiting behind executingCommand. enqueueCommand collapses it so that an open is
     * never followed directly by another open, and a close directly after an open cancels both.
     */
    LinkedList<WebViewCommand> commandQueue = new LinkedList<WebViewCommand>();
    /**
     * The one command in flight, or null when idle. It is set only by enqueueCommand and cleared
     * by processCommands, closeUrl (when there is no WebView) or uninitiated.
     */
    private WebViewCommand executingCommand = null;
    /**
     * Set by openUrl so that the first page finished after an open wipes the back history, leaving
     * goBack unable to return to an earlier request's pages.
     */
    boolean shouldClearHistory = true;
    /**
     * Container used only in Activity mode. It is created once, on the first placement, and reused
     * afterwards.
     */
    FrameLayout layout = null;
    boolean useWindowManger = true;
    PandoraWebChromeClient chromeClient;

    Context currentContext;
    WindowManager windowManager;

    /**
     * Size of the Activity-mode container, taken from setScreenDimension. Both are zero if that
     * method has not been called before the first placement.
     */
    int screenWidth;
    int screenHeight;

    /**
     * In WindowManager mode this fetches the window service. If that throws, windowManager stays
     * null, and addOrUpdateViewFromWindowManager then silently adds nothing.
     */
    public WebViewHelper(Context ctx, boolean useSysWnd) {
        chromeClient = new PandoraWebChromeClient();

        currentContext = ctx;
        try {
            useWindowManger = useSysWnd;
            if (useSysWnd) {
                windowManager = (WindowManager) currentContext.getSystemService(Context.WINDOW_SERVICE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds floating-window parameters. LEFT|TOP gravity makes x and y plain pixel offsets from
     * the top-left corner. NOT_TOUCH_MODAL lets touches outside the page reach the windows behind
     * it.
     */
    public WindowManager.LayoutParams createLayoutParams(int width, int height, int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.flags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.width = width;
        params.height = height;
        params.x = x;
        params.y = y;
        params.format = PixelFormat.TRANSLUCENT;
        params.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;

        // An Activity context can host an ordinary application window. Any other context needs the
        // system-alert type, which Android allows only with the overlay permission.
        if (currentContext instanceof Activity) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        params.token = null;

        return params;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void setListener(WebViewEventListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the WebView subclass and applies settings and both clients. It does nothing without a
     * context, so openUrl checks webView again afterwards.
     */
    private void createWebView() {
        if (currentContext == null) {
            return;
        }

        webView = new WebView(currentContext) {
            View.OnKeyListener onKeyListener = null;

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                Logger.d("Pandora WebView", "On Key Pressed");
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (listener != null) {
                        switch (event.getAction()) {
                            case KeyEvent.ACTION_DOWN:
                                listener.onBackPress(true);
                                break;
                            case KeyEvent.ACTION_UP:
                                listener.onBackPress(false);
                                break;
                        }
                    }
                    if (onKeyListener != null) {
                        onKeyListener.onKey(this, KeyEvent.KEYCODE_BACK, event);
                    }
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void setOnKeyListener(View.OnKeyListener l) {
                onKeyListener = l;
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                Logger.d("Pandora WebView", "On Web View Attached " + getUrl());
                if (listener != null) {
                    listener.onWebViewLoaded();
                }
            }

            @Override
            protected void onDetachedFromWindow() {
                Logger.d("Pandora WebView", "On Web View Detached");
                super.onDetachedFromWindow();
            }
        };

        chromeClient.setListener(listener);

        try {
            String userAgent = webView.getSettings().getUserAgentString() + " PandoraWebview_1.0";
            Logger.d("Pandora WebView", "UserAgent:" + userAgent);
            webView.getSettings().setUserAgentString(userAgent);
            webView.getSettings().setJavaScriptEnabled(true);
            
            // Cookie, storage and cache setup has its own try, so a failure here still lets the
            // text encoding, layer type, focus and clients below be applied.
            try {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                CookieManager.getInstance().setAcceptCookie(true);

                webView.getSettings().setDomStorageEnabled(true);
                String path = currentContext.getCacheDir().getAbsolutePath();
                webView.getSettings().setAppCachePath(path);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.getSettings().setDatabaseEnabled(true);
                String dbPath = currentContext.getDir("database", Context.MODE_PRIVATE).getPath();
                webView.getSettings().setDatabasePath(dbPath);
                
                CookieSyncManager.createInstance(currentContext);
                CookieSyncManager.getInstance().startSync();
            } catch (Exception e) {
                e.printStackTrace();
            }

            webView.getSettings().setDefaultTextEncodingName("UTF-8");

            if (Build.VERSION.SDK_INT >= 16) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }
            // Hardware layers are used from API 19 and software layers from API 11 to 18. Older
            // versions keep the default.
            if (Build.VERSION.SDK_INT >= 19) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT >= 11) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            // Focus lets the view receive the key events that dispatchKeyEvent turns into
            // back-press callbacks.
            webView.requestFocus(View.FOCUS_DOWN);

            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(chromeClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Activity getWebViewActivity() {
        if (currentContext != null && currentContext instanceof Activity) {
            return (Activity) currentContext;
        }
        return null;
    }

    /**
     * Places the existing WebView at the given size and offset in whichever host mode was chosen.
     * It does nothing before the view is created, and any exception is only printed.
     */
    public void addOrUpdateWebView(int width, int height, int x, int y) {
        try {
            if (webView != null) {
                if (useWindowManger) {
                    addOrUpdateViewFromWindowManager(width, height, x, y);
                } else {
                    addOrUpdateViewFromActivity(width, height, x, y);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addOrUpdateViewFromWindowManager(int width, int height, int x, int y) {
        if (webView != null) {
            try {
                if (windowManager != null) {
                    // WindowManager throws IllegalStateException when this view is already added,
                    // so that exception is treated as "update the existing window" instead.
                    windowManager.addView(webView, createLayoutParams(width, height, x, y));
                }
            } catch (IllegalStateException ex) {
                if (windowManager != null) {
                    windowManager.updateViewLayout(webView, createLayoutParams(width, height, x, y));
                }
            } catch (Exception ex) {
            }
        }
    }

    private void addOrUpdateViewFromActivity(int width, int height, int x, int y) {
        Activity activity = getWebViewActivity();
        if (activity == null) {
            return;
        }

        // The container gets the stored screen size and makes the Activity window full-screen.
        // This happens only the first time.
        if (layout == null) {
           layout = new FrameLayout(activity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);

            activity.addContentView(layout, layoutParams);

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.NO_GRAVITY);
        // A view that already has a parent cannot be added again, so on later calls only its
        // layout parameters are replaced.
        if (webView.getParent() == null) {
            layout.addView(webView, params);
        } else {
            webView.setLayoutParams(params);
        }

        // With NO_GRAVITY, the offset is expressed as left and top margins on the parameters now
        // attached to the view.
        params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        layout.updateViewLayout(webView, params);
    }

    /**
     * Changes visibility only when it differs from the current value. It does nothing before the
     * WebView exists.
     */
    public void setWebViewVisibility(int visibility) {
        WebView web = webView;
        if (web == null) {
            return;
        }
        if (web.getVisibility() != visibility) {
            web.setVisibility(visibility);
        }
    }

    @Override
    public void showUrl(int width, int height, int x, int y, String url, String color, boolean showUntilFullyLoaded) {
        OpenUrlCommand command = new OpenUrlCommand(width, height, x, y, url, color, showUntilFullyLoaded);
        enqueueCommand(command);
    }

    private WebViewCommand getLastElement() {
        WebViewCommand command = null;
        if (commandQueue.size() > 0) command = commandQueue.getLast();
        return command;
    }

    private OpenUrlCommand getLastOpenCommand() {
        OpenUrlCommand command = null;
        WebViewCommand cmd = getLastElement();
        if (cmd instanceof OpenUrlCommand) {
            command = (OpenUrlCommand) cmd;
        }
        return command;
    }

    private CloseCommand getLastCloseCommand() {
        CloseCommand command = null;
        WebViewCommand cmd = getLastElement();
        if (cmd instanceof CloseCommand) {
            command = (CloseCommand) cmd;
        }
        return command;
    }

    /**
     * Merges a command into the queue, then starts the head command if nothing is running. A null
     * command just starts the next one, which is how processCommands continues the queue. For
     * example, with the queue [Open A], close() removes A and drops the close, leaving []. With
     * the queue [Close], showUrl B gives [Close, B], and then showUrl C gives [Close, C].
     */
    private void enqueueCommand(WebViewCommand command) {
        if (command != null) {
            if (command instanceof CloseCommand) {
                // Only the last queued element is checked, so a close behind another close is
                // appended again.
                OpenUrlCommand openCommand = getLastOpenCommand();
                if (openCommand != null) {
                    Logger.d("Pandora WebView", "Discard the commands(Open & Close)");
                    commandQueue.remove(openCommand);
                } else {
                    Logger.d("Pandora WebView", "Add Close Command");
                    commandQueue.addLast(command);
                }
            } else {
                OpenUrlCommand lastOpenCmd = getLastOpenCommand();
                if (lastOpenCmd != null) {
                    Logger.d("Pandora WebView", "Discard Last Open Command");
                    commandQueue.remove(lastOpenCmd);
                }
                Logger.d("Pandora WebView", "Add Open Command");
                commandQueue.addLast(command);
            }
        }

        // Runs at most one command. Completion arrives later through onPageFinished, not when
        // openUrl or closeUrl returns.
        if (executingCommand == null && commandQueue.size() > 0) {
            executingCommand = commandQueue.removeFirst();
            if (executingCommand instanceof CloseCommand) {
                closeUrl((CloseCommand) executingCommand);
                Logger.d("Pandora WebView", "Execute Close Command");
            } else if (executingCommand instanceof OpenUrlCommand) {
                openUrl((OpenUrlCommand) executingCommand);
                Logger.d("Pandora WebView", "Execute Open Command");
            }
        }
    }

    private void processCommands(String event) {
        boolean matched = !("about:blank".compareToIgnoreCase(event) == 0 ^ executingCommand instanceof CloseCommand);
        if (matched) {
            if (executingCommand instanceof CloseCommand) {
                Logger.d("Pandora WebView", "Execute Close Done");
            } else {
                Logger.d("Pandora WebView", "Execute Open Done");
            }
            executingCommand = null;

            // Passing null adds nothing and only starts the next queued command.
            enqueueCommand(null);
        } else {
            Log.e("Pandora WebView", "Warning! command and event can not match");
        }
    }

    /**
     * Stops loading, loads about:blank and detaches the view. The close finishes when that blank
     * page reports onPageFinished.
     */
    private void closeUrl(CloseCommand command) {
        WebView web = getWebView();
        if (web != null) {
            Logger.d("Pandora WebView", "Close, Should Remove View");
            web.stopLoading();
            showBlank();
            try {
                if (useWindowManger) {
                    windowManager.removeView(webView);
                } else {
                    if (layout != null) layout.removeAllViews();
                }
            } catch (IllegalStateException ex) {
            } catch (IllegalArgumentException ex) {
            }
        } else {
            // With no WebView there is no blank page to wait for, so the command is completed here
            // and the queue moves on.
            executingCommand = null;
            enqueueCommand(null);
        }
    }

    private void openUrl(OpenUrlCommand command) {
        if (currentContext == null) {
            return;
        }

        if (webView == null) {
            createWebView();
            if (webView == null) {
                return;
            }
        }

        webView = getWebView();
        // The chrome client is reset and given the listener again for every open, so state from
        // the previous page does not carry over.
        chromeClient.reset();
        chromeClient.setListener(listener);
        shouldClearHistory = true;

        syncCookies();

        Logger.d("Pandora WebView", "Track Load: " + command.url);
        Logger.d("Pandora WebView", "Color code " + command.color);
        Logger.d("Pandora WebView", command.showUntilFullyLoaded ? "Delay Show" : "No Delay Show");
        webView.setBackgroundColor(command.color);
        webView.loadUrl(command.url);
        // For an immediate show the view is placed now. Otherwise onPageFinished places it once a
        // non-blank page has loaded.
        if (!command.showUntilFullyLoaded) {
            addOrUpdateWebView(command.width, command.height, command.offsetX, command.offsetY);
        }
    }

    private void syncCookies() {
        try {
            CookieManager manager = CookieManager.getInstance();
            String value = "GTS_PANDORA=1";
            Date date = new Date(System.currentTimeMillis());
            // The thirty-day expiry is 30*24*3600 = 2,592,000 seconds, multiplied by 1000L as a
            // long, giving 2,592,000,000 ms. This avoids int overflow.
            long expire =  (long) (System.currentTimeMillis() + 30 * 24 * 3600 * 1000L);
            Date exdate = new Date(expire);
            value += ";expires=" + exdate.toGMTString();

            value += ";domain=.portal.example";
            value += ";path=/";

            manager.setCookie(".portal.example", value);
            // Flushes the cookie that was just set so the page loaded next can see it.
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {

            if (shouldClearHistory) {
                webView.clearHistory();
                shouldClearHistory = false;
            }

            Logger.d("Pandora WebView", "Track Loaded: " + url);

            // About:blank is the marker that closeUrl and showBlank load, so it is handled
            // separately from real pages.
            boolean isBlank = "about:blank".compareToIgnoreCase(url) == 0;
            if (!isBlank) {
                // Calls the page's PandoraInitialized function only if it is defined, so pages
                // without it are unaffected.
                String js = "javascript:(function(w){if(typeof(PandoraInitialized)==='function'){PandoraInitialized();}})(window)";
                Logger.d("Pandora WebView", "On Page Finish Inject " + js);
                webView.loadUrl(js);
                if (executingCommand instanceof OpenUrlCommand) {
                    OpenUrlCommand cmd = (OpenUrlCommand) executingCommand;
                    Logger.d("Pandora WebView", cmd.showUntilFullyLoaded ? "Delay Show" : "No Delay Show");
                    if (cmd.showUntilFullyLoaded) {
                        addOrUpdateWebView(cmd.width, cmd.height, cmd.offsetX, cmd.offsetY);
                    }
                }
            } else {
                if (executingCommand instanceof OpenUrlCommand) {
                    OpenUrlCommand cmd = (OpenUrlCommand) executingCommand;
                    Logger.d("Pandora WebView", cmd.showUntilFullyLoaded ? "Blank Page Delay Show" : "Blank Page No Delay Show");
                    // When a blank page finishes during an open, an immediate-show command is
                    // placed again. A delayed one is not, because it waits for a real page.
                    if (!cmd.showUntilFullyLoaded) {
                        addOrUpdateWebView(cmd.width, cmd.height, cmd.offsetX, cmd.offsetY);
                    }
                }
            }

            // Runs after the view has been placed, so the next command starts only once this one's
            // page is handled.
            processCommands(url);
            super.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            Logger.d("Pandora WebView", "onReceivedHttpError");
        }

        @Override
        public void onReceivedError(WebView webView, int i, String s, String s1) {
            super.onReceivedError(webView, i, s, s1);
            Logger.d("Pandora WebView", "onReceivedError");
        }

        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            Logger.d("Pandora WebView", "onReceivedSslError");
            // Cancelling stops the load of the page whose certificate failed, rather than
            // continuing with it.
            sslErrorHandler.cancel();
        }

        @Override
        public void onTooManyRedirects(WebView webView, Message message, Message message1) {
            super.onTooManyRedirects(webView, message, message1);
            Logger.d("Pandora WebView", "onTooManyRedirects");
        }

        @Override
        public void onDetectedBlankScreen(String s, int i) {
            Logger.d("Pandora WebView", "onDetectedBlankScreen");
        }
    };

    @Override
    public void goBack() {
        // Goes back only while the view is visible and attached to a parent.
        if (isShow() && getWebView() != null) {
            getWebView().goBack();
        }
    }

    @Override
    public boolean isShow() {
        return webView != null && webView.getVisibility() == View.VISIBLE && webView.getParent() != null;
    }

    @Override
    public boolean canGoBack() {
        WebView web = getWebView();
        if (web != null) {
            return web.canGoBack();
        } else {
            return false;
        }
    }

    private void cleanUp() {
        WebView web = getWebView();
        if (web != null) {
            web.clearHistory();
            web.clearCache(false);
        }
    }

    /**
     * Loading about:blank with a transparent background is the close signal that processCommands
     * waits for.
     */
    void showBlank() {
        if (webView != null) {
            Logger.d("Pandora WebView", "Track Load about:blank");
            webView.loadUrl("about:blank");
            webView.setBackgroundColor(0);
        }
    }

    @Override
    public void close() {
        CloseCommand command = new CloseCommand();
        enqueueCommand(command);
    }

    @Override
    public void uninitiated() {
        try {
            executingCommand = null;
            commandQueue.clear();
            cleanUp();

            WebView web = getWebView();
            if (web != null) {
                try {
                    Logger.d("Pandora WebView", "Uninitialize, Should Remove View");
                    setWebViewVisibility(View.GONE);
                    if (useWindowManger) {
                        windowManager.removeView(webView);
                    } else {
                        if (layout != null) layout.removeAllViews();
                    }
                } catch (IllegalStateException ex) {
                } catch (IllegalArgumentException ex) {
                }
                // The clients are detached before the blank page is loaded, so that load does not
                // reach onPageFinished or the command queue.
                web.setWebChromeClient(null);
                web.setWebViewClient(null);
                showBlank();
                web.pauseTimers();
                web.freeMemory();
                web.removeAllViews();
                web.setTag(null);
                web.clearHistory();
                web.clearCache(false);
                if (web.getX5WebViewExtension() != null) {
                    web.getX5WebViewExtension().trimMemory(80);
                }
                web.destroy();
                System.gc();

                // In Activity mode the hosting Activity is finished along with the view.
                if (!useWindowManger) {
                    Activity activity = getWebViewActivity();
                    if (activity == null) {
                        webView = null;
                        return;
                    }
                    activity.finish();
                }

                System.gc();

                webView = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void writeMessage(String message) {
        if (getWebView() != null) {
            PandoraWebChromeClient.writeMessage(getWebView(), message);
        }
    }

    @Override
    public void hide() {
        setWebViewVisibility(View.GONE);
    }

    @Override
    public void show() {
        setWebViewVisibility(View.VISIBLE);
    }

    @Override
    public void setInfo(String param) {
        chromeClient.setInitialInfo(param);
    }

    @Override
    public void setScreenDimension(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private WebView getWebView() {
        return webView;
    }

}
