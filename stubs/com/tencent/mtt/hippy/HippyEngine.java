// Stand-in for the Hippy SDK's HippyEngine (the JS UI engine): it runs no JS. create() gives an
// engine that opens the bundle it is given (an asset, else a file: the core bundle at initEngine,
// the module's at loadModule) and answers on the main thread: initEngine with status 0, loadModule
// with an empty HippyRootView, then the module and load-complete callbacks, in that order. A
// bundle it can't open is answered with status -1 (and no load-complete). JS never takes a back
// press. JS-bound calls (events, JavaScript modules) are logged under TAG.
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

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class HippyEngine {
    public static final String TAG = "HippyEngine";

    public static HippyEngine create(EngineInitParams params) {
        ContextHolder.initAppContext(params.context);
        return new Engine(params);
    }

    public abstract void initEngine(EngineListener listener);

    public abstract HippyRootView loadModule(ModuleLoadParams params);

    public abstract HippyRootView loadModule(ModuleLoadParams params, ModuleListener listener,
            HippyRootView.OnLoadCompleteListener onLoadCompleteListener);

    public abstract boolean onBackPressed(BackPressHandler handler);

    public abstract void onEnginePause();

    public abstract void onEngineResume();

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
        final EngineInitParams initParams;
        boolean destroyed;

        Engine(EngineInitParams initParams) {
            this.initParams = initParams;
        }

        private static boolean opens(Context context, String assetsPath, String filePath) {
            try (InputStream in = assetsPath != null ? context.getAssets().open(assetsPath) : new FileInputStream(filePath)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private void post(Runnable r) {
            main.post(() -> {
                if (!destroyed) {
                    r.run();
                }
            });
        }

        @Override
        public void initEngine(EngineListener listener) {
            boolean opened = opens(initParams.context, initParams.coreJSAssetsPath, initParams.coreJSFilePath);
            post(() -> listener.onInitialized(opened ? 0 : -1, opened ? "engine initialized" : "core bundle not found"));
        }

        @Override
        public HippyRootView loadModule(ModuleLoadParams params) {
            return new HippyRootView(params.context);
        }

        @Override
        public HippyRootView loadModule(ModuleLoadParams params, ModuleListener listener,
                HippyRootView.OnLoadCompleteListener onLoadCompleteListener) {
            HippyRootView rootView = loadModule(params);
            boolean opened = opens(params.context, params.jsAssetsPath, params.jsFilePath);
            // The time passed to onLoadComplete runs only from here to the posted callback, so it
            // measures the wait in the main-thread queue, and the event list is always empty; the
            // Hippy SDK times the actual module load instead.
            long start = System.currentTimeMillis();
            post(() -> {
                if (listener != null) {
                    listener.onInitialized(opened ? 0 : -1, params.componentName + (opened ? " loaded" : " bundle not found"), rootView);
                }
                if (opened && onLoadCompleteListener != null) {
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
        public void onEngineResume() {
        }

        /**
         * Does nothing in this stub, whereas the Hippy SDK tears down the module's JS instance and
         * its root view here.
         */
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
