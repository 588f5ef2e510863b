/*
 * Native module that JS code reaches under the name JsCommonCoreModule; it gives JS the native
 * core version and a way to write to the native log.
 */
package com.tencent.up.nb.core.hippyext.module;

import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.manager.NBConstant;
import com.tencent.up.nb.core.utils.TLog;

@HippyNativeModule(name = JsCommonCoreModule.CLASSNAME)
public class JsCommonCoreModule extends HippyNativeModuleBase {

    static final String CLASSNAME = "JsCommonCoreModule";

    public JsCommonCoreModule(HippyEngineContext context) {
        super(context);

    }

    @HippyMethod(name="getNBCoreVersion")
    public void getNBCoreVersion(Promise promise) {
        // A null promise makes the call do nothing; otherwise it resolves with NBConstant.VERSION,
        // which is 1.
        if (promise != null) {
            promise.resolve(NBConstant.VERSION);
        }
    }

    @HippyMethod(name = "log")
    public void log(HippyMap params) {
        // The msg entry of params is logged under the Weblog tag.
        TLog.d("Weblog", params.getString("msg"));
    }
}
