/*
 * Injects a window.pandora bridge object into each page and relays page-to-native and
 * native-to-page messages. Pages send JSON through prompt(), which onJsPrompt hands to the
 * listener. Native code pushes a message by running ON_MESSAGE_INJECT_STRING, which calls
 * pandora.onMessage with the parsed text.
 */
package com.tencent.pandora.webview;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class PandoraWebChromeClient extends WebChromeClient {
	/**
	 * The %s slot takes the info text raw into the script, so it must already be a valid JS
	 * expression such as JSON.
	 */
	public static final String INITIAL_INJECT_STRING = "javascript:(function(w) {w.pandora = {'info':%s,'sendMessage':function(m) {prompt(JSON.stringify(m));},'onMessage':null};})(window);";
	public static final String ON_FINISH_INJECT_STRING = "javascript:(function(w){" + "if(typeof(PandoraInitialized)==='function'){" + "PandoraInitialized();" + "}})(window)";
	public static final String ON_MESSAGE_INJECT_STRING = "javascript:(function(w){if(w.pandora.onMessage){w.pandora.onMessage(JSON.parse('%s'));}})(window);";
	
	boolean jsLoaded = false;
	/**
	 * A quoted JS string literal, so the injected script stays valid when no info has been set.
	 */
	String initialInfo = "\"\"";
	WebViewEventListener listener;
	
	public PandoraWebChromeClient()
	{
		
	}
	public PandoraWebChromeClient(String initialInfo, WebViewEventListener listener)
	{
		this.initialInfo = initialInfo;
		this.listener = listener;

		Logger.d("Pandora WebView", "Initialize info(1)  " + this.initialInfo);

		Logger.d("Pandora WebView", "Initialize info(2) " + initialInfo);
	}
	public void setInitialInfo(String info)
	{
		this.initialInfo = info;
	}
	
	public void setListener(WebViewEventListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
        // Progress at or below 25 marks a new load. The first callback above 25 injects the bridge
        // once. For example, progress 10, 40, 80 injects only at 40, and the next load starting at
        // 10 re-arms it.
        if(newProgress<=25) {
            jsLoaded = false;
        } else if(!jsLoaded) {
            view.loadUrl(getInitialInjectString(initialInfo));
            Logger.d("Pandora WebView", "Pandora Injected: " + getInitialInjectString(initialInfo));

            jsLoaded = true;
        }
        Logger.d("Pandora WebView", "On Progress Changed " + newProgress);
		super.onProgressChanged(view, newProgress);

	}
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
	{
		if(listener!=null){
			Logger.d("Pandora WebView", "On JS Prompt " + message);
			listener.onWebViewMessage(message);
		} else Logger.d("Pandora WebView", "Listener is null, can't send message");
        // Confirming with "{}" and returning true answers the prompt in code, so no dialog is
        // shown. The page's prompt() call returns that value.
        result.confirm("{}");
		return true;
	}
	public void reset()
	{
		this.jsLoaded = false;
	}
	private String getInitialInjectString(String info)
	{
		return String.format(INITIAL_INJECT_STRING, info);
	}
	private static String getOnMessageString(String message)
	{
		// A null message becomes the text "null" through String.valueOf, which JSON.parse reads as
		// null.
		return String.format(ON_MESSAGE_INJECT_STRING, escapeJsString(String.valueOf(message)));
	}
	private static String escapeJsString(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	public static void writeMessage(WebView webView, String message) {
		Logger.d("Pandora WebView", "message: " + message);
		if (webView != null) {
			webView.loadUrl(getOnMessageString(message));
		}
	}
}
