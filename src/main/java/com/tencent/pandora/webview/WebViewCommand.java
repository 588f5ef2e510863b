package com.tencent.pandora.webview;

/**
 * A queued open or close of the web view, run one at a time by WebViewHelper.
 */
public interface WebViewCommand {
}
