// Stand-in for the Hippy SDK's module manager: hands out JavaScript modules. The engine stand-in
// runs no JS, so each call on such a module is logged under HippyEngine.TAG as name(arguments).
package com.tencent.mtt.hippy.modules;

import android.util.Log;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public class HippyModuleManager {
    public <T extends HippyJavaScriptModule> T getJavaScriptModule(Class<T> module) {
        return module.cast(Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[]{module},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    Log.i(HippyEngine.TAG, method.getName() + Arrays.toString(args));
                    return null;
                }));
    }
}
