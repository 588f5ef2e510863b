// Stand-in for the Hippy SDK's HippyEngine (the JS UI engine): it runs no JS. create() gives an
// engine that answers initEngine with status 0 and loadModule with an empty HippyRootView, then
// the module and load-complete callbacks, in that order, on the main thread; JS never takes a
// back press. JS-bound calls (events, JavaScript modules) are logged under TAG.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.mtt.hippy.adapter.monitor.HippyEngineMonitorEvent;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.utils.ContextHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class HippyEngine {
    public static final String TAG = "HippyEngine";

    public static HippyEngine create(EngineInitParams params) {
        ContextHolder.initAppContext(params.context);
        return new Engine();
    }

    public abstract void initEngine(EngineListener listener);

    public abstract HippyRootView loadModule(ModuleLoadParams params);

    public abstract HippyRootView loadModule(ModuleLoadParams params, ModuleListener listener,
            HippyRootView.OnLoadCompleteListener onLoadCompleteListener);

    public abstract boolean onBackPressed(BackPressHandler handler);

    public abstract void onEnginePause();

    public abstract void destroyModule(HippyRootView rootView);

    public abstract void destroyEngine();

    public abstract HippyEngineContext getEngineContext();

    public static class EngineInitParams {
        public Context context;
        public HippyImageLoader imageLoader;
        public boolean debugMode;
        public boolean enableLog;
        public String coreJSAssetsPath;
        public String coreJSFilePath;
        public HippyExceptionHandlerAdapter exceptionHandler;
        public List<HippyAPIProvider> providers;
    }

    public static class ModuleLoadParams {
        public Context context;
        public String componentName;
        public String jsAssetsPath;
        public String jsFilePath;
        public HippyMap jsParams;
    }

    public interface EngineListener {
        void onInitialized(int statusCode, String msg);
    }

    public interface ModuleListener {
        void onInitialized(int statusCode, String msg, HippyRootView rootView);

        boolean onJsException(HippyJsException exception);
    }

    public interface BackPressHandler {
        void handleBackPress();
    }

    private static class Engine extends HippyEngine implements HippyEngineContext {
        final Handler main = new Handler(Looper.getMainLooper());
        final HippyModuleManager moduleManager = new HippyModuleManager();
        boolean destroyed;

        private void post(Runnable r) {
            main.post(() -> {
                if (!destroyed) {
                    r.run();
                }
            });
        }

        @Override
        public void initEngine(EngineListener listener) {
            post(() -> listener.onInitialized(0, "engine initialized"));
        }

        @Override
        public HippyRootView loadModule(ModuleLoadParams params) {
            return new HippyRootView(params.context);
        }

        @Override
        public HippyRootView loadModule(ModuleLoadParams params, ModuleListener listener,
                HippyRootView.OnLoadCompleteListener onLoadCompleteListener) {
            HippyRootView rootView = loadModule(params);
            long start = System.currentTimeMillis();
            post(() -> {
                if (listener != null) {
                    listener.onInitialized(0, params.componentName + " loaded", rootView);
                }
                if (onLoadCompleteListener != null) {
                    onLoadCompleteListener.onLoadComplete((int) (System.currentTimeMillis() - start),
                            new ArrayList<HippyEngineMonitorEvent>());
                }
            });
            return rootView;
        }

        @Override
        public boolean onBackPressed(BackPressHandler handler) {
            return false;
        }

        @Override
        public void onEnginePause() {
        }

        @Override
        public void destroyModule(HippyRootView rootView) {
        }

        @Override
        public void destroyEngine() {
            destroyed = true;
        }

        @Override
        public HippyEngineContext getEngineContext() {
            return this;
        }

        @Override
        public HippyModuleManager getModuleManager() {
            return moduleManager;
        }
    }
}
