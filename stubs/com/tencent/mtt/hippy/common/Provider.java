// Stand-in for the Hippy SDK's Provider: makes a native module when the engine first needs it.
package com.tencent.mtt.hippy.common;

public interface Provider<T> {
    T get();
}
