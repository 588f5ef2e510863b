// Stand-in for the Hippy SDK's HippyMap: the key/value object passed between Java and JS. It
// holds its entries in insertion order; toString() writes them as JSON.
package com.tencent.mtt.hippy.common;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HippyMap {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public void pushString(String key, String value) {
        data.put(key, value);
    }

    public void pushInt(String key, int value) {
        data.put(key, value);
    }

    public void pushLong(String key, long value) {
        data.put(key, value);
    }

    public void pushDouble(String key, double value) {
        data.put(key, value);
    }

    public void pushBoolean(String key, boolean value) {
        data.put(key, value);
    }

    public void pushMap(String key, HippyMap value) {
        data.put(key, value);
    }

    public void pushArray(String key, HippyArray value) {
        data.put(key, value);
    }

    public void pushObject(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public HippyMap getMap(String key) {
        Object value = data.get(key);
        return value instanceof HippyMap ? (HippyMap) value : null;
    }

    public HippyArray getArray(String key) {
        Object value = data.get(key);
        return value instanceof HippyArray ? (HippyArray) value : null;
    }

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return data.entrySet();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONObject.quote(e.getKey())).append(':').append(json(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String json(Object value) {
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }
}
