/*
 * Hosts a Hippy JavaScript page inside a FrameLayout owned by an Activity. newInstance stores the
 * bundle URL, MD5, module name and params. On first attach the container either uses debug
 * defaults or asks ResManager for a local bundle, and registers as a listener while the bundle is
 * not ready. Once a ConfigBean and path are known, initNBRes builds a HippyEngine; its
 * onInitialized callback loads the module, and the module listener adds the resulting root view.
 * Failures at each stage go through goBackUrl, which reports a numeric code to the optional
 * monitor listener; detaching destroys the engine and unregisters from ResManager.
 */
package com.tencent.up.nb.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.mtt.hippy.adapter.monitor.HippyEngineMonitorEvent;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.up.nb.core.hippyext.ExtendPackages;
import com.tencent.up.nb.core.hippyext.NBExceptionHandler;
import com.tencent.up.nb.core.hippyext.image.DrawableTarget;
import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.manager.ResFileManager;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NBBaseContainer extends FrameLayout implements IResDealResultListener,
        HippyEngine.EngineListener,
        HippyEngine.BackPressHandler, NBExceptionHandler.NBExceptionListener {

    /**
     * True only when global debug mode is on and debugTag is exactly "1"; in that mode goBackUrl
     * does nothing and the bundle comes from the default module id.
     */
    protected boolean debug;
    public Object userData = null;
    public HippyRootView hippyRootView;
    public HippyEngine mHippyEngine;
    public String moduleName;
    /**
     * Starts empty and is replaced by the bean from ResManager or the one read from a downloaded
     * path; its path, entries, moduleId and requireDownload drive engine and module loading.
     */
    private ConfigBean configBean = new ConfigBean();
    private String params;
    private String downloadUrl;
    private String md5;
    private String backUrl;
    private static final String TAG = "NBBaseContainer";
    /**
     * Together with oldPath, remembers the last download notification so that a repeat with the
     * same state and path is ignored.
     */
    private int oldState;

    /**
     * Lets initialization run on the first attach only; later attaches skip it.
     */
    private boolean firstAttach = true;
    private final HippyRootView.OnLoadCompleteListener loadCompleteListener =
            new HippyRootView.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(int timeUsed, List<HippyEngineMonitorEvent> hippyEngineMonitorEvents) {
                    TLog.d(TAG,"onHippyRootViewLoadComplete: hippy engine  HippyRootView onLoadComplete=timeused="+timeUsed);

                    // When the bundle in use is flagged as needing a download, the download starts
                    // only after the page has finished loading.
                    if (configBean.requireDownload) {
                        ResManager.getInstance().downloadJsBundle(downloadUrl, md5, moduleName, false);
                    }
                    if (monitorListener != null) {
                        // Code 2001 reports that the root view finished loading.
                        monitorListener.onMonitor(2001, "");
                    }
                }
            };

    public static NBBaseContainer newInstance(Context context, String downloadUrl,
            String md5, String backUrl, String debugTag,String moduleName,String params) {

        // An Activity is required because initNBRes casts the context to get the Application, and
        // handleBackPress calls Activity.onBackPressed.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be activity.");
        }
        NBBaseContainer container =
                new NBBaseContainer(context);

        container.downloadUrl = downloadUrl;
        container.backUrl = backUrl;
        container.md5 = md5;
        container.moduleName = moduleName;
        container.params = params;

        container.debug =
                GlobalUtil.getInstance().isDebug()
                        && TextUtils.equals("1", debugTag);

        return container;
    }

    private NBBaseContainer(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (firstAttach) {
            // With no download URL but a back URL, code 1001 is reported, yet initialization still
            // continues below.
            if (TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(backUrl)) {
                goBackUrl(1001);
            }
            initViews();
            initData();
            firstAttach = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The engine is paused, its module destroyed, then the engine destroyed; nulling the
        // fields makes onBackPressed return false afterwards.
        if (mHippyEngine != null) {
            mHippyEngine.onEnginePause();
            mHippyEngine.destroyModule(hippyRootView);
            mHippyEngine.destroyEngine();
            mHippyEngine = null;
            hippyRootView = null;
        }
        // Unregisters so that ResManager no longer delivers onResDownloadFinish to a detached
        // container.
        ResManager.getInstance().removeListener(this);
    }

    private void goBackUrl(int errorCode) {
        if(debug){
            return;
        }
        // goBackUrl does not navigate anywhere itself: it may start a bundle download and then
        // reports errorCode with the MD5 to the monitor.
        if (configBean.requireDownload) {
            ResManager.getInstance().downloadJsBundle(downloadUrl, md5, moduleName, false);
        }
        TLog.e(TAG,"goBackUrl: errorCode =  " + errorCode);
        if (monitorListener != null) {
            monitorListener.onMonitor(errorCode, "" + md5);
        }
    }

    protected void initData() {
        if (debug) {
            // With a null base path, the core file name becomes "null" followed by baseEntry, so
            // the core JS comes from assets unless such a file exists.
            configBean = new ConfigBean();
            configBean.moduleId = GlobalUtil.getInstance().defaultModuleID();
            initNBRes(null);
        } else {
            getPageData();
        }
    }

    public boolean onBackPressed() {
        if (mHippyEngine != null) {
            // The engine receives this container as its BackPressHandler, so it can call
            // handleBackPress, which forwards to the Activity.
            return mHippyEngine.onBackPressed(this);
        }
        return false;
    }

    protected void initViews() {

    }

    private void getPageData() {
        showLoading();
        // A returned bean with a non-empty path means a local bundle is usable now; otherwise the
        // container waits for onResDownloadFinish.
        ConfigBean temp = ResManager.getInstance()
                .checkAndDownloadRes(downloadUrl, md5, moduleName , !GlobalUtil.getInstance().isDebug(), true);
        if (temp != null && !TextUtils.isEmpty(temp.path)) {
            configBean = temp;
            initNBRes(configBean.path);
        } else {
            ResManager.getInstance().addListener(this);
        }
    }

    private void initNBRes(String basePath) {
        if (!debug) {
            // The fallback URL is replaced by the bundle's webUrl. A miniSdkVersion above 1 is
            // rejected with 1000; for example, 2 is rejected, while 0 or 1 continues.
            backUrl = configBean.webUrl;
            if (configBean.miniSdkVersion > 1) {
                goBackUrl(1000);
                return;
            }
        }
        try {
            HippyEngine.EngineInitParams initParams = new HippyEngine.EngineInitParams();
            initParams.context = ((Activity) getContext()).getApplication();
            initParams.imageLoader = new DrawableTarget();
            initParams.debugMode = debug;
            initParams.enableLog = true;
            // The core JS is looked up as basePath plus baseEntry on disk; if no file exists
            // there, baseEntry is used as an assets path instead.
            File coreJSFilePath = new File(basePath + configBean.baseEntry);
            if (!coreJSFilePath.exists()) {
                initParams.coreJSAssetsPath = configBean.baseEntry;
                TLog.d(TAG,"coreJSAssetsPath");
            } else {
                initParams.coreJSFilePath = coreJSFilePath.getPath();
                TLog.d(TAG,"coreJSFilePath");
            }
            // JS exceptions reach exception() through this handler, which reports 1006.
            initParams.exceptionHandler = new NBExceptionHandler(this);
            List<HippyAPIProvider> hippyPackages = new ArrayList<>();
            // ExtendPackages goes first, followed by any globally registered packages.
            hippyPackages.add(new ExtendPackages());
            hippyPackages.addAll(GlobalUtil.getInstance().getHippyPackages());
            initParams.providers = hippyPackages;
            mHippyEngine = HippyEngine.create(initParams);
            // The result of engine start-up arrives in onInitialized, since this container is
            // passed as the EngineListener.
            mHippyEngine.initEngine(this);
        } catch (Exception e) {
            goBackUrl(1006);
            TLog.e(TAG,"initNBRes fail: " + e);
            if (monitorListener != null) {
                monitorListener.onMonitor(1006, e.toString());
            }
        }
    }

    @Override
    public void onInitialized(final int statusCode, final String msg) {
        try {
            HippyEngine.ModuleLoadParams loadParams = new HippyEngine.ModuleLoadParams();
            String moduleId = configBean.moduleId;
            TLog.d(TAG,"onInitialized： statusCode = " + statusCode + " msg = " + msg
                    + "   configBean.moduleId = " + moduleId);
            // Status 0 means the engine started; an empty moduleId is reported as 1005 instead of
            // loading.
            if (statusCode == 0) {
                if (TextUtils.isEmpty(moduleId)) {
                    goBackUrl(1005);
                    return;
                }
                loadParams.context = getContext();
                loadParams.componentName = moduleId.trim();
                // The business bundle is configBean.path followed by businessEntry.
                loadParams.jsFilePath = configBean.path + configBean.businessEntry;
                // A new ModuleLoadParams may have no map, so one is created before params are
                // pushed.
                if (loadParams.jsParams == null) {
                    loadParams.jsParams = new HippyMap();
                }
                if(!TextUtils.isEmpty(params)){
                    // Page params are passed to JS under the key "params", and only when
                    // non-empty.
                    loadParams.jsParams.pushString("params",params);
                }
                // moduleListener receives the root view; loadCompleteListener fires once it has
                // rendered.
                mHippyEngine.loadModule(loadParams, moduleListener, loadCompleteListener);
            } else {
                goBackUrl(1006);
            }
        } catch (Exception e) {
            goBackUrl(1006);
            hideLoading();
            TLog.e(TAG,moduleName+" onInitialized fail: " + e.toString());
        }
    }

    private String oldPath = "";

    public HippyEngine.ModuleListener moduleListener = new HippyEngine.ModuleListener() {
        @Override
        public void onInitialized(final int statusCode, String msg,
                HippyRootView hippyRootView) {
            // A returned root view is added to fill the container (-1 is MATCH_PARENT) even when
            // statusCode is non-zero, and loading is hidden in both cases.
            if (hippyRootView != null) {
                FrameLayout.LayoutParams containerParams = new LayoutParams(-1, -1);
                NBBaseContainer.this.hippyRootView = hippyRootView;
                addView(NBBaseContainer.this.hippyRootView, containerParams);
            }
            hideLoading();
            TLog.d(TAG,"onModuleInitialized: hippy engine loadModule statusCode code:" + statusCode + ", msg=" + msg + " ");
            // A non-zero status or a missing root view is reported as 1006; success reports 2000
            // with the engine message.
            if (statusCode != 0 || hippyRootView == null) {
                goBackUrl(1006);
                return;
            }
            if (monitorListener != null) {
                monitorListener.onMonitor(2000, msg);
            }
        }

        @Override
        public boolean onJsException(HippyJsException e) {
            if (monitorListener != null) {
                // JS errors are reported as 1008, with an empty message when the exception is
                // null.
                monitorListener.onMonitor(1008, e != null ? e.toString() : "");
            }
            return false;
        }
    };

    @Override
    public void onResDownloadFinish(final String url, final int oldState,
            String oldPath) {
        TLog.d(TAG,"onResDownloadFinish: " + url + " " + oldState + " " + getClass().getSimpleName()
                + "，downloadUrl=" + downloadUrl);
        // The state and path are recorded before the URL check below, so notifications for other
        // bundles also update the dedup fields.
        if (this.oldState != oldState
                || !TextUtils.equals(this.oldPath, oldPath)) {
            this.oldState = oldState;
            // An empty path never overwrites a stored one.
            if (!TextUtils.isEmpty(oldPath)) {
                this.oldPath = oldPath;
            }
            if (!TextUtils.isEmpty(url)
                    && url.equals(downloadUrl)) {
                // A non-negative state means the bundle is available at oldPath; the config read
                // from it is used unless its errorCode is non-zero.
                if (oldState >= 0) {
                    configBean = ResFileManager.getConfig(oldPath);
                    if (configBean.errorCode != 0) {
                        goBackUrl(configBean.errorCode);
                        return;
                    }
                    configBean.path = oldPath;
                    // Cleared so that load completion does not start another download of the
                    // bundle just fetched.
                    configBean.requireDownload = false;
                    initNBRes(oldPath);
                } else {
                    TLog.e(TAG,"onResDownloadFinish: " + url + " " + oldState
                            + " ，downloadUrl=" + downloadUrl);
                    // State -1 maps to 1004 and any other negative state to 1007; for example, -2
                    // gives 1007.
                    goBackUrl(oldState == -1 ? 1004 : 1007);
                }
            }
        }
    }

    @Override
    public void handleBackPress() {
        ((Activity) getContext()).onBackPressed();
    }

    @Override
    public void exception(String type, String exceptionMessage) {
        TLog.e(TAG,"type =  " + type + "\nexception = " + exceptionMessage + "\nmoudleId = "
                + configBean.moduleId + "\ndownloadUrl = " + downloadUrl + "\ndata = " + params);
        // Exceptions reported by NBExceptionHandler are sent to the monitor as code 1006.
        goBackUrl(1006);
    }

    /**
     * Empty hook; it is called when the module is initialized and when onInitialized fails.
     */
    private void hideLoading() {
    }

    /**
     * Empty hook, called before the bundle lookup in getPageData.
     */
    private void showLoading() {
    }

    private HippyMonitorListener monitorListener;

    public void setMonitorListener(HippyMonitorListener monitorListener) {
        this.monitorListener = monitorListener;
    }

    /**
     * Receives 2000 when the module loads and 2001 when rendering completes; any other code is an
     * error from goBackUrl or the engine.
     */
    public interface HippyMonitorListener {

        void onMonitor(int code, String msg);
    }
}
