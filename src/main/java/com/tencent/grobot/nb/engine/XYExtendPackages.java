/*
 * Registers this package's native modules and view controllers with the Hippy engine, and declares
 * no JavaScript modules. It also forwards host lifecycle and permission callbacks to the modules
 * that need them. getNativeModules returns lazy providers keyed by module class. The voice and
 * permission providers cache their module in fields, so onPause, onResume and
 * onRequestPermissionsResult reach the same instance the engine uses. Those forwarders do nothing
 * until the engine has asked for the module.
 */
package com.tencent.grobot.nb.engine;

import com.tencent.grobot.nb.component.NBWebViewController;
import com.tencent.grobot.nb.component.XYAnimatedImageViewController;
import com.tencent.grobot.nb.component.XYEditTextController;
import com.tencent.grobot.nb.component.XYRadarChatController;
import com.tencent.grobot.nb.component.XYWaverController;
import com.tencent.grobot.nb.modules.JsCommonModule;
import com.tencent.grobot.nb.modules.SalmonSocketModule;
import com.tencent.grobot.nb.modules.XYCommonModule;
import com.tencent.grobot.nb.modules.XYDeviceModule;
import com.tencent.grobot.nb.modules.XYNetWorkModule;
import com.tencent.grobot.nb.modules.XYPermissionModule;
import com.tencent.grobot.nb.modules.XYStoreModule;
import com.tencent.grobot.nb.modules.XYVoiceModule;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XYExtendPackages implements HippyAPIProvider {
    /**
     * Set by its provider on the first get and null until then. It is not reset anywhere here.
     */
    private XYVoiceModule voiceModule;
    private XYPermissionModule permissionModule;

    @Override
    public Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> getNativeModules(final HippyEngineContext context) {
        // The map is keyed by module class, so each class maps to exactly one provider.
        Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> nativeModules = new HashMap<>();
        // Each get builds a fresh module bound to the engine context passed in.
        nativeModules.put(XYCommonModule.class, new Provider<XYCommonModule>() {
            @Override
            public XYCommonModule get() {
                return new XYCommonModule(context);
            }
        });

        nativeModules.put(XYPermissionModule.class, new Provider<XYPermissionModule>() {
            @Override
            public XYPermissionModule get() {
                // Created once and reused so permission results can be routed to it. A later
                // getNativeModules call with another context still gets the instance built on the
                // first get.
                if(permissionModule == null){
                    permissionModule = new XYPermissionModule(context);
                }
                return permissionModule;
            }
        });
        nativeModules.put(XYStoreModule.class, new Provider<XYStoreModule>() {
            @Override
            public XYStoreModule get() {
                return new XYStoreModule(context);
            }
        });
        nativeModules.put(XYVoiceModule.class, new Provider<XYVoiceModule>() {
            @Override
            public XYVoiceModule get() {
                // Cached for the same reason, so pause and resume reach the voice module the
                // engine holds.
                if(voiceModule == null){
                    voiceModule = new XYVoiceModule(context);
                }
                return voiceModule;
            }
        });
        nativeModules.put(XYDeviceModule.class, new Provider<XYDeviceModule>() {
            @Override
            public XYDeviceModule get() {
                return new XYDeviceModule(context);
            }
        });
        nativeModules.put(XYNetWorkModule.class, new Provider<XYNetWorkModule>() {
            @Override
            public XYNetWorkModule get() {
                return new XYNetWorkModule(context);
            }
        });
        nativeModules.put(JsCommonModule.class, new Provider<JsCommonModule>() {
            @Override
            public JsCommonModule get() {
                return new JsCommonModule(context);
            }
        });
        nativeModules.put(SalmonSocketModule.class, new Provider<SalmonSocketModule>() {
            @Override
            public SalmonSocketModule get() {
                return new SalmonSocketModule(context);
            }
        });

        return nativeModules;
    }

    @Override
    public List<Class<? extends HippyViewController>> getControllers() {

        List<Class<? extends HippyViewController>> controllers = new ArrayList<>();
        controllers.add(XYEditTextController.class);
        controllers.add(NBWebViewController.class);
        controllers.add(XYWaverController.class);
        controllers.add(XYAnimatedImageViewController.class);
        controllers.add(XYRadarChatController.class);
        return controllers;
    }

    @Override
    public List<Class<? extends HippyJavaScriptModule>> getJavaScriptModules() {
        // Null, rather than an empty list, stands for having no JavaScript modules to register.
        return null;
    }

    /**
     * Forwarded only when the voice module already exists, since it is created lazily.
     */
    public void onPause() {
        if(voiceModule != null) {
            voiceModule.onPause();
        }
    }

    public void onResume() {
        if(voiceModule != null) {
            voiceModule.onResume();
        }

    }

    /**
     * Delivers the system permission result to the cached permission module. Results that arrive
     * before the module is created are dropped.
     */
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        if(permissionModule != null){
            permissionModule.onRequestPermissionsResult( requestCode, permissions, grantResults);
        }
    }
}
