/*
 * Registers native modules and view controllers with a Hippy engine. getNativeModules maps
 * SlugSDKModule to a provider that builds a new module on each get call from the engine context
 * and initializes it with the stored Context and Activity. These stay null unless the matching
 * constructor was used. getControllers supplies the web view, media player and image view
 * controller classes, and getJavaScriptModules declares none.
 */
package com.tencent.slugsdk.hippy;

import android.app.Activity;
import android.content.Context;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.slugsdk.hippy.module.SlugSDKModule;
import com.tencent.slugsdk.hippy.view.SlugSDKImageViewController;
import com.tencent.slugsdk.hippy.view.SlugSDKMediaplayerController;
import com.tencent.slugsdk.hippy.view.SlugSDKWebviewController;
import com.tencent.slugsdk.util.SlugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlugAPIProvider implements HippyAPIProvider {
	private final String TAG = "SlugAPIProvider";
	/**
	 * Read by the provider when get runs, not when the map is built.
	 */
	private Context actContent;
	private Activity activity;

	public SlugAPIProvider() {
    }

	public SlugAPIProvider(Context actContent) {
		this.actContent = actContent;
	}

	public SlugAPIProvider(Context actContent, Activity activity) {
		this.actContent = actContent;
		this.activity = activity;

	}

    @Override
    public Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> getNativeModules(
            final HippyEngineContext context) {
        Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> map = new HashMap<>();

		// The provider is lazy: each get call creates a module and calls init, capturing the final
		// engine context parameter.
		map.put(SlugSDKModule.class, new Provider<HippyNativeModuleBase>() {
            @Override
            public HippyNativeModuleBase get() {
				SlugLog.i(TAG,"regist SlugSDKModule");
                SlugSDKModule slugSDKModule = new SlugSDKModule(context);
                slugSDKModule.init(actContent, activity);
                return slugSDKModule;
            }
        });
        return map;
    }

    @Override
    public List<Class<? extends HippyViewController>> getControllers() {
        List<Class<? extends HippyViewController>> list = new ArrayList<>();

		SlugLog.i(TAG,"regist MyViewController");
        list.add(SlugSDKWebviewController.class);
        list.add(SlugSDKMediaplayerController.class);
        list.add(SlugSDKImageViewController.class);
        return list;
    }

    @Override
    public List<Class<? extends HippyJavaScriptModule>> getJavaScriptModules() {
        // No JavaScript module classes are declared; null is returned in place of a list.
        return null;
    }
}
