// Stand-in for the Hippy SDK's Promise: how a native module method answers JS.
package com.tencent.mtt.hippy.modules;

public interface Promise {
    void resolve(Object value);

    void reject(Object error);
}
