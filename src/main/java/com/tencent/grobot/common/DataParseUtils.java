/*
 * Converts in both directions between the Hippy containers HippyMap and HippyArray and org.json
 * objects. Nested maps and arrays are handled by the map and array methods calling each other, so
 * one call converts a whole tree. Values of any other type are passed through unchanged.
 */
package com.tencent.grobot.common;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.up.nb.core.utils.TLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataParseUtils {

    private static final String TAG = "DataParseUtils";

    private DataParseUtils() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    /**
     * Each nested container is converted before being put. For example, {a:[1,{b:2}]} becomes a
     * JSONObject whose a is a JSONArray holding 1 and a JSONObject.
     */
    public static JSONObject parseHippyMap(HippyMap data) throws JSONException {
        JSONObject o = new JSONObject();
        Iterator<Map.Entry<String, Object>> entries = data.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Object> en = entries.next();
            Object value = en.getValue();
            if (en.getValue() instanceof HippyArray) {
                value = parseHippyArray((HippyArray) en.getValue());
            } else if (en.getValue() instanceof HippyMap) {
                value = parseHippyMap((HippyMap) en.getValue());
            }
            o.put(en.getKey(), value);
        }
        return o;
    }

    /**
     * Walks by index, so element order is kept, and nested containers are converted the same way
     * as in parseHippyMap.
     */
    public static JSONArray parseHippyArray(HippyArray data) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            Object o = data.get(i);
            if (o instanceof HippyMap) {
                o = parseHippyMap((HippyMap) o);
            } else if (o instanceof HippyArray) {
                o = parseHippyArray((HippyArray) o);
            }
            array.put(o);
        }
        return array;
    }

    /**
     * Entries whose value is JSONObject.NULL are logged and left out, so a key that was null in
     * the JSON is absent from the returned HippyMap.
     */
    public static HippyMap parseJson(JSONObject paramJSON) throws JSONException {
        HippyMap param = new HippyMap();
        Iterator<String> keys = paramJSON.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object object = paramJSON.get(key);
            if (object instanceof JSONArray) {
                object = parseJsonArray((JSONArray) object);
            } else if (object instanceof JSONObject) {
                object = parseJson((JSONObject) object);
            }

            if (object != JSONObject.NULL) {
                TLog.d(TAG, "parseJSON object, key=" + key + ", clazz=" + object.getClass());
                param.pushObject(key, object);
            } else {
                TLog.d(TAG, "parseJSON null, key=" + key);
            }

        }
        return param;
    }

    /**
     * Unlike parseJson, this pushes JSONObject.NULL elements as they are, so array positions stay
     * aligned with the source.
     */
    public static HippyArray parseJsonArray(JSONArray paramJSONArray) throws JSONException {
        HippyArray array = new HippyArray();
        for (int i = 0; i < paramJSONArray.length(); i++) {
            Object o = paramJSONArray.get(i);
            if (o instanceof JSONArray) {
                o = parseJsonArray((JSONArray) o);
            } else if (o instanceof JSONObject) {
                o = parseJson((JSONObject) o);
            }
            array.pushObject(o);
        }
        return array;
    }

}
