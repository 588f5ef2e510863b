// Stand-in for the X5 (TBS) CookieManager: an in-memory store of name=value pairs by domain. A
// cookie's Domain attribute (else the URL's host) names its domain, and getCookie(url) answers
// the pairs of the URL's host and of the domains it lies under; other attributes are not kept.
package com.tencent.smtt.sdk;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CookieManager {
    private static CookieManager instance;
    private final Map<String, Map<String, String>> cookies = new LinkedHashMap<>();

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    public void setAcceptCookie(boolean accept) {
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
    }

    public synchronized void setCookie(String url, String value) {
        String[] parts = value.split(";");
        String domain = host(url);
        for (int i = 1; i < parts.length; i++) {
            String[] attr = parts[i].trim().split("=", 2);
            if (attr.length == 2 && attr[0].equalsIgnoreCase("domain")) {
                domain = host(attr[1]);
            }
        }
        String[] pair = parts[0].trim().split("=", 2);
        if (pair.length == 2) {
            cookies.computeIfAbsent(domain, d -> new LinkedHashMap<>()).put(pair[0], pair[1]);
        }
    }

    public synchronized String getCookie(String url) {
        String host = host(url);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> domain : cookies.entrySet()) {
            if (host.equals(domain.getKey()) || host.endsWith("." + domain.getKey())) {
                for (Map.Entry<String, String> c : domain.getValue().entrySet()) {
                    sb.append(sb.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // The host of a URL or bare domain: scheme, port, path and a leading dot dropped.
    private static String host(String url) {
        String h = url.trim().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[:/?#].*$", "");
        return (h.startsWith(".") ? h.substring(1) : h).toLowerCase(Locale.ROOT);
    }
}
