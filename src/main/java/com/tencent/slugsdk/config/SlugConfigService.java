package com.tencent.slugsdk.config;

import android.content.Context;

import com.tencent.slugsdk.util.SlugLog;

import java.io.File;

/**
 * The SDK's local cache: Hippy bundles, images and page resources stored under the md5 names of
 * their urls (SlugFile.getMd5FileName), in the app's files folder.
 */
public class SlugConfigService {
    private static final String TAG = "SlugConfigService";
    private static final String CACHE_DIR = "slugsdk_cache";

    public static void initService(Context context) {
        File dir = new File(getLocalCacheConfigPath(context));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            SlugLog.e(TAG, "cannot create " + dir);
        }
    }

    public static String getLocalCacheConfigPath(Context context) {
        return new File(context.getFilesDir(), CACHE_DIR).getPath();
    }
}
