// Stand-in for the Hippy SDK's HippyJavaScriptModule: marks an interface whose calls go to JS.
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface HippyJavaScriptModule {
}
