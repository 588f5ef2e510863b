// Stand-in for the Hippy SDK's EventDispatcher: sends a named native event to JS.
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface EventDispatcher extends HippyJavaScriptModule {
    void receiveNativeEvent(String eventName, Object params);
}
