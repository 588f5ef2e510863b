// Stand-in for the Hippy SDK's HippyEngineContext: what native modules are given to reach the
// engine, here only its module manager.
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.modules.HippyModuleManager;

public interface HippyEngineContext {
    HippyModuleManager getModuleManager();
}
