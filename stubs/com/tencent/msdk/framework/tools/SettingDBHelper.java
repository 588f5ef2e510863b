// Stand-in for MSDK's settings store, kept in memory for the process.
package com.tencent.msdk.framework.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingDBHelper {
    private static final Map<String, String> settings = new ConcurrentHashMap<>();

    public static String get(String key) {
        return settings.get(key);
    }

    public static void put(String key, String value) {
        settings.put(key, value);
    }
}
