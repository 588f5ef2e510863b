package com.tencent.slugsdk.cache;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.util.SlugFile;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;

/**
 * Serves a page's http(s) requests from the SDK's local cache.
 */
public class SlugGetLocalSource {
    private static final String TAG = "SlugGetLocalSource";

    /**
     * The cached file of the url, with its mime type from the extension, or null when it is not
     * cached, so the web view fetches it.
     */
    public static WebResourceResponse getFilterSourceResponse(String url, Context context) throws Exception {
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        File file = new File(SlugConfigService.getLocalCacheConfigPath(context), SlugFile.getMd5FileName(url, null));
        if (!file.isFile()) {
            return null;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        SlugLog.i(TAG, "local source for " + url);
        return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType, "UTF-8", new FileInputStream(file));
    }
}
