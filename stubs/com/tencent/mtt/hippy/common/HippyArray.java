// Stand-in for the Hippy SDK's HippyArray: the list passed between Java and JS; toString()
// writes it as JSON.
package com.tencent.mtt.hippy.common;

import java.util.ArrayList;
import java.util.List;

public class HippyArray {
    private final List<Object> data = new ArrayList<>();

    public void pushInt(int value) {
        data.add(value);
    }

    public void pushMap(HippyMap value) {
        data.add(value);
    }

    public void pushObject(Object value) {
        data.add(value);
    }

    public int size() {
        return data.size();
    }

    public Object get(int index) {
        return data.get(index);
    }

    public String getString(int index) {
        Object value = data.get(index);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(int index) {
        return Boolean.TRUE.equals(data.get(index));
    }

    public HippyMap getMap(int index) {
        Object value = data.get(index);
        return value instanceof HippyMap ? (HippyMap) value : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object value : data) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(HippyMap.json(value));
        }
        return sb.append(']').toString();
    }
}
