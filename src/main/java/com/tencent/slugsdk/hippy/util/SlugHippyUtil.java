/*
 * Converts JSON text into Hippy's map and array types by walking the parsed JSONObject
 * recursively. toMap copies each key, and toHippy turns nested objects and arrays into HippyMap
 * and HippyArray and passes other values through unchanged.
 */
package com.tencent.slugsdk.hippy.util;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.slugsdk.util.SlugLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class SlugHippyUtil {
    private static final String TAG = "SlugHippyUtil";

    /**
     * A JSON object as a HippyMap, nested objects and arrays included. Text that is not a JSON
     * object gives an empty map.
     */
    public static HippyMap strToHippyMap(String str) {
        try {
            return toMap(new JSONObject(str));
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return new HippyMap();
        }
    }

    private static HippyMap toMap(JSONObject json) {
        HippyMap map = new HippyMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.pushObject(key, toHippy(json.opt(key)));
        }
        return map;
    }

    private static Object toHippy(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            HippyArray array = new HippyArray();
            for (int i = 0; i < json.length(); i++) {
                array.pushObject(toHippy(json.opt(i)));
            }
            return array;
        }
        // JSON null becomes Java null, so the map holds null rather than the JSONObject.NULL
        // sentinel.
        return value == JSONObject.NULL ? null : value;
    }
}
