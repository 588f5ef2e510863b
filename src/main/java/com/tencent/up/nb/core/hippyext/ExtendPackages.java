/*
 * Supplies this package's additions to the Hippy engine: one native module, JsCommonCoreModule,
 * built by a provider bound to the engine context, and one view controller,
 * HippyImageViewControllerEx. NBBaseFragment puts it first in the engine's provider list. No
 * JavaScript modules are supplied.
 */
package com.tencent.up.nb.core.hippyext;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.hippyext.module.JsCommonCoreModule;
import com.tencent.up.nb.core.hippyext.view.HippyImageViewControllerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendPackages implements HippyAPIProvider {

    /**
     * return import module with NativeModule
     *
     * @param context HippyEngineContext
     * @return Map
     */
    @Override
    public Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>>
    getNativeModules(final HippyEngineContext context) {
        Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> nativeModules
                = new HashMap<>();

        // Each get call builds a new module instance, using the context that was passed to
        // getNativeModules.
        nativeModules.put(JsCommonCoreModule.class, new Provider<HippyNativeModuleBase>() {
                    @Override
                    public HippyNativeModuleBase get() {
                        return new JsCommonCoreModule(context);
                    }
                }
        );

        return nativeModules;

    }

    /**
     * return import module with ControllerStatement
     *
     * @return List
     */
    @Override
    public List<Class<? extends HippyViewController>> getControllers() {
        List<Class<? extends HippyViewController>> viewControllers = new ArrayList<>();
        viewControllers.add(HippyImageViewControllerEx.class);

        return viewControllers;
    }

    @Override
    public List<Class<? extends HippyJavaScriptModule>> getJavaScriptModules() {
        // Returns null rather than an empty list, so callers must allow for null.
        return null;
    }
}
