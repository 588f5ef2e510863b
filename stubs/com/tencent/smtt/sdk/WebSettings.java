// Stand-in for the X5 (TBS) WebSettings: keeps each setting it is given; no page uses them.
package com.tencent.smtt.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Each setter puts its value in a map under the setting's name, and nothing reads that map, so
 * these settings change nothing; only the user agent can be read back.
 */
public class WebSettings {
    public static final int LOAD_DEFAULT = -1;
    public static final int LOAD_CACHE_ELSE_NETWORK = 1;
    public static final int LOAD_NO_CACHE = 2;
    public static final int MIXED_CONTENT_ALWAYS_ALLOW = 0;

    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS }

    public enum PluginState { ON, ON_DEMAND, OFF }

    public enum RenderPriority { NORMAL, HIGH, LOW }

    private final Map<String, Object> values = new HashMap<>();
    /**
     * Fixed here; a real engine's default user agent names the device and engine version.
     */
    private String userAgent = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    public String getUserAgentString() {
        return userAgent;
    }

    public void setUserAgentString(String ua) {
        userAgent = ua;
    }

    public void setJavaScriptEnabled(boolean flag) { values.put("javaScriptEnabled", flag); }
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) { values.put("javaScriptCanOpenWindowsAutomatically", flag); }
    public void setDomStorageEnabled(boolean flag) { values.put("domStorageEnabled", flag); }
    public void setDatabaseEnabled(boolean flag) { values.put("databaseEnabled", flag); }
    public void setDatabasePath(String path) { values.put("databasePath", path); }
    public void setAppCacheEnabled(boolean flag) { values.put("appCacheEnabled", flag); }
    public void setAppCachePath(String path) { values.put("appCachePath", path); }
    public void setAppCacheMaxSize(long size) { values.put("appCacheMaxSize", size); }
    public void setAllowFileAccess(boolean flag) { values.put("allowFileAccess", flag); }
    public void setAllowUniversalAccessFromFileURLs(boolean flag) { values.put("allowUniversalAccessFromFileURLs", flag); }
    public void setCacheMode(int mode) { values.put("cacheMode", mode); }
    public void setDefaultTextEncodingName(String encoding) { values.put("defaultTextEncodingName", encoding); }
    public void setLayoutAlgorithm(LayoutAlgorithm l) { values.put("layoutAlgorithm", l); }
    public void setSupportZoom(boolean flag) { values.put("supportZoom", flag); }
    public void setBuiltInZoomControls(boolean flag) { values.put("builtInZoomControls", flag); }
    public void setDisplayZoomControls(boolean flag) { values.put("displayZoomControls", flag); }
    public void setUseWideViewPort(boolean flag) { values.put("useWideViewPort", flag); }
    public void setSupportMultipleWindows(boolean flag) { values.put("supportMultipleWindows", flag); }
    public void setLoadWithOverviewMode(boolean flag) { values.put("loadWithOverviewMode", flag); }
    public void setGeolocationEnabled(boolean flag) { values.put("geolocationEnabled", flag); }
    public void setGeolocationDatabasePath(String path) { values.put("geolocationDatabasePath", path); }
    public void setPluginState(PluginState state) { values.put("pluginState", state); }
    public void setRenderPriority(RenderPriority priority) { values.put("renderPriority", priority); }
    public void setSavePassword(boolean flag) { values.put("savePassword", flag); }
    public void setMixedContentMode(int mode) { values.put("mixedContentMode", mode); }
}
