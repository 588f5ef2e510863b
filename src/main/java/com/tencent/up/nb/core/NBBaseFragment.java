/*
 * Hosts a Hippy JavaScript page inside a fragment. onAttach reads the arguments written by
 * newInstance. onCreateView builds an empty full-size layout, then either starts the engine at
 * once in debug mode or asks ResManager for the bundle, waiting in onResDownloadFinish if it is
 * not ready. initNBRes builds the engine from the shared configBean; the engine then calls
 * onInitialized, which loads the module whose view moduleListener adds to the root. Failures pass
 * numeric codes to goBackUrl, and onStart, onStop and onDestroy drive engine resume, pause and
 * teardown.
 */
package com.tencent.up.nb.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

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

/**
 * js包初始化NBUI
 */
public class NBBaseFragment extends Fragment implements IResDealResultListener, HippyEngine.EngineListener, HippyEngine.BackPressHandler, NBExceptionHandler.NBExceptionListener {

    private static final String TAG = "NBBaseFragment";

    public HippyEngine mHippyEngine;

    /**
     * Starts as a fresh ConfigBean so goBackUrl and the load listener can read requireDownload
     * before any bundle config is known; initData, getPageData and onResDownloadFinish each
     * replace it.
     */
    private ConfigBean configBean = new ConfigBean();

    protected boolean debug;

    private String params;
    private String downloadUrl;
    private String backUrl;
    private String md5;

    protected Activity mContext;

    private HippyRootView.OnLoadCompleteListener loadCompleteListener = new HippyRootView.OnLoadCompleteListener() {

        @Override
        public void onLoadComplete(int i, List<HippyEngineMonitorEvent> list) {

            TLog.d(TAG, "onHippyRootViewLoadComplete: hippy engine " + " HippyRootView onLoadComplete=" + "timeused=" + i);

            // When the config still needs a download, the bundle is requested again with the same
            // url, md5 and module name once the page has loaded.
            if (configBean.requireDownload) {
                ResManager.getInstance().downloadJsBundle(downloadUrl, md5, moduleName, false);
            }
        }
    };

    /**
     * fragment
     *
     * @param downloadUrl
     * @param md5
     * @param backUrl
     * @param isDebug
     * @param moduleName
     * @param params
     * @return
     */
    public static NBBaseFragment newInstance(String downloadUrl, String md5, String backUrl, String isDebug, String moduleName, String params) {
        // These keys must match the ones read back in onAttach.
        Bundle args = new Bundle();

        args.putString("url", downloadUrl);
        args.putString("md5", md5);
        args.putString("webUrl", backUrl);
        args.putBoolean("isTab", false);
        args.putString("debug", isDebug);
        args.putString("moduleName", moduleName);

        args.putString("params", params);

        NBBaseFragment fragment = new NBBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;

        Bundle args = this.getArguments();
        if (args != null) {
            downloadUrl = args.getString("url");
            backUrl = args.getString("webUrl");
            md5 = args.getString("md5");
            moduleName = args.getString("moduleName");
            params = args.getString("params");

            // Debug needs both the global debug flag and the argument string exactly "1"; for
            // example, a global flag of true with the argument "true" still gives false.
            debug = GlobalUtil.getInstance().isDebug() && TextUtils.equals("1", args.getString("debug"));
        }

        // With no download url but a fallback web url there is no bundle to fetch, so code 1001 is
        // reported here, before onCreateView runs.
        if (TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(backUrl)) {
            goBackUrl(1001);
        }
    }

    public String moduleName;

    protected ViewGroup mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 设置 Root View

        mRootView = generateRootView();

        // initViews runs before initData, so views a subclass adds to mRootView come before the
        // Hippy view that moduleListener appends later.
        initViews();

        initData();

        return mRootView;
    }

    public ViewGroup generateRootView() {
        RelativeLayout root = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(layoutParams);
        return root;
    }

    protected void initViews() {

    }

    protected void initData() {
        // Debug mode skips downloading and uses a fresh config holding only the default module id;
        // the null path concatenates as the text "null", so unless such a file exists, initNBRes
        // takes the core script from assets.
        if (debug) {
            configBean = new ConfigBean();
            configBean.moduleId = GlobalUtil.getInstance().defaultModuleID();
            initNBRes(null);
        } else {
            getPageData();
        }
    }

    /**
     * Returns whether the engine consumed the back press, and false while no engine exists,
     * leaving the host to handle it.
     */
    public boolean onBackPressed() {
        if (mHippyEngine != null) {
            return mHippyEngine.onBackPressed(this);
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mHippyEngine != null) {
            mHippyEngine.onEngineResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mHippyEngine != null) {
            mHippyEngine.onEnginePause();
        }
    }

    @Override
    public void onDestroy() {
        // The module is destroyed before the engine, and both fields are cleared so later
        // lifecycle calls find no engine.
        if (mHippyEngine != null) {
            mHippyEngine.destroyModule(hippyRootView);
            mHippyEngine.destroyEngine();
            mHippyEngine = null;

            hippyRootView = null;
        }

        // Removed in every case, because getPageData registers this fragment only when the bundle
        // was not ready; a later download result would otherwise reach a destroyed fragment.
        ResManager.getInstance().removeListener(this);

        super.onDestroy();
    }

    private void getPageData() {

        showLoading();

        // A returned config with a non-empty path means a usable local bundle, so loading starts
        // now; otherwise this fragment waits for onResDownloadFinish.
        ConfigBean configBean = ResManager.getInstance()
                .checkAndDownloadRes(downloadUrl, md5, moduleName, !GlobalUtil.getInstance().isDebug(), true);
        if (configBean != null && !TextUtils.isEmpty(configBean.path)) {
            this.configBean = configBean;
            initNBRes(configBean.path);
        } else {
            ResManager.getInstance().addListener(this);
        }
    }

    private void initNBRes(final String coreJSPath) {

        // Outside debug mode the fallback url comes from the bundle config, and a bundle declaring
        // miniSdkVersion above 1 is refused with 1000 before any engine exists; for example, 2
        // stops here and 1 goes on.
        if (!debug) {

            backUrl = configBean.webUrl;
            if (configBean.miniSdkVersion > 1) {
                goBackUrl(1000);
                return;
            }
        }

        try {

            HippyEngine.EngineInitParams params = new HippyEngine.EngineInitParams();
            params.context = mContext.getApplication();
            params.imageLoader = new DrawableTarget();
            params.debugMode = debug;
            params.enableLog = true;

            // Prefers a core script on disk at coreJSPath plus baseEntry; if no such file exists,
            // baseEntry is used as an assets path instead.
            File coreJsFile = new File(coreJSPath + configBean.baseEntry);
            if (!coreJsFile.exists()) {
                params.coreJSAssetsPath = configBean.baseEntry;

                TLog.d(TAG, "coreJSAssetsPath");
            } else {
                params.coreJSFilePath = coreJsFile.getPath();

                TLog.d(TAG, "coreJSFilePath");
            }

            // With this fragment as listener, JS and native exceptions reach exception(), which
            // reports code 1006.
            params.exceptionHandler = new NBExceptionHandler(this);

            List<HippyAPIProvider> hippyAPIProviders = new ArrayList<>();
            hippyAPIProviders.add(new ExtendPackages());
            // ExtendPackages comes first, followed by the providers registered globally.
            hippyAPIProviders.addAll(GlobalUtil.getInstance().getHippyPackages());

            params.providers = hippyAPIProviders;

            mHippyEngine = HippyEngine.create(params);
            // Initialization continues in this fragment's onInitialized(int, String), which loads
            // the module.
            mHippyEngine.initEngine(this);
        } catch (Exception e) {
            goBackUrl(1006);
            TLog.e(TAG, "initNBRes fail: " + e);
        }

    }

    @Override
    public void onInitialized(int statusCode, final String msg) {

        try {

            HippyEngine.ModuleLoadParams loadParams = new HippyEngine.ModuleLoadParams();

            // This local shadows the field: the component name comes from the bundle config's
            // moduleId, not from the fragment argument.
            String moduleName = configBean.moduleId;
            TLog.d(TAG, "onInitialized： statusCode = " + statusCode
                    + " msg = " + msg
                    + "   configBean.moduleId = " + moduleName);
            // Status 0 means the engine started; an empty moduleId then gives code 1005, and any
            // other status gives 1006.
            if (statusCode == 0) {

                if (TextUtils.isEmpty(moduleName)) {
                    goBackUrl(1005);
                    return;
                }

                loadParams.context = mContext;
                loadParams.componentName = moduleName.trim();
                // Path and businessEntry are joined by plain concatenation, so the path must
                // already end with any separator it needs.
                loadParams.jsFilePath = configBean.path + configBean.businessEntry;
                if (loadParams.jsParams == null) {
                    loadParams.jsParams = new HippyMap();
                }

                // The raw params string goes to JS under the key "params" only when it is
                // non-empty.
                if (!TextUtils.isEmpty(params)) {
                    loadParams.jsParams.pushString("params", params);
                }

                // moduleListener receives the built root view, and loadCompleteListener runs once
                // that view has finished loading.
                mHippyEngine.loadModule(loadParams, moduleListener, loadCompleteListener);
            } else {
                goBackUrl(1006);
            }
        } catch (Exception e) {
            goBackUrl(1006);
            hideLoading();
            // Here moduleName is the field from the arguments, since the local one is scoped to
            // the try block.
            TLog.e(TAG, moduleName + " onInitialized fail: " + e.toString());
        }

    }

    /**
     * Last state and path seen by onResDownloadFinish, used to drop repeated notifications.
     */
    private int oldState;
    private String oldPath = "";

    @Override
    public void onResDownloadFinish(String url, final int state, String path) {

        TLog.d(TAG, "onResDownloadFinish: " + url + " " + state + " " + getClass().getSimpleName() + "，downloadUrl="
                + downloadUrl);

        // A call matching the previous state and path is ignored; for example, state 0 with path P
        // twice returns here the second time. Both values are recorded before the url check, so
        // results for other bundles update them too.
        if (oldState == state && TextUtils.equals(oldPath, path)) {
            return;
        } else {
            oldState = state;
        }

        if (!TextUtils.isEmpty(path)) {
            // oldPath changes only on non-empty paths, so an empty path is compared with the last
            // non-empty one.
            oldPath = path;
        }

        // Listeners are shared, so only results for this fragment's own download url go further.
        if (TextUtils.isEmpty(url) || !url.equals(downloadUrl)) {
            return;
        }

        // A non-negative state means the bundle is on disk at path; its config is read from there,
        // and any non-zero errorCode is passed on as the fallback code.
        if (state >= 0) {
            configBean = ResFileManager.getConfig(path);
            if (configBean.errorCode != 0) {
                goBackUrl(configBean.errorCode);
                return;
            }
            configBean.path = path;
            // Cleared because this bundle was just downloaded, so neither the load listener nor
            // goBackUrl requests it again.
            configBean.requireDownload = false;

            initNBRes(path);
        } else {
            TLog.e(TAG, "onResDownloadFinish: " + url + " " + state + " ，downloadUrl=" + downloadUrl);

            // Negative states map to codes: -1 gives 1004, and any other, such as -2, gives 1007.
            int errorCode = 1007;
            if (state == -1) {
                errorCode = 1004;
            }
            goBackUrl(errorCode);
        }

    }

    /**
     * hippy HippyRootView
     */
    public HippyRootView hippyRootView;
    /**
     * Adds the built view to mRootView only when it is non-null; a non-zero status or a missing
     * view is reported as 1006 after loading is hidden.
     */
    public HippyEngine.ModuleListener moduleListener = new HippyEngine.ModuleListener() {
        @Override
        public void onInitialized(int statusCode, String msg, HippyRootView hippyRootView) {

            // hippyRootView 为已经构建好的view，可以直接addView
            if (hippyRootView != null) {
                NBBaseFragment.this.hippyRootView = hippyRootView;
                mRootView.addView(NBBaseFragment.this.hippyRootView);
            }
            hideLoading();

            TLog.d(TAG, "onModuleInitialized: hippy engine " + " loadModule statusCode code:" + statusCode + ", msg=" + msg + " ");
            if (statusCode != 0 || hippyRootView == null) {
                goBackUrl(1006);
            }
        }

        @Override
        public boolean onJsException(HippyJsException exception) {
            return false;
        }
    };

    @Override
    public void handleBackPress() {
        // The engine's back-press request is passed to the host activity.
        mContext.onBackPressed();
    }

    @Override
    public void exception(String action, String reason) {

        TLog.e("NBBaseFragment", "type =  " + action + "\nexception = " + reason + "\nmoudleId = " + configBean.moduleId + "\ndownloadUrl = " + downloadUrl + "\ndata = " + params);

        // Every reported exception, whatever its action, maps to code 1006.
        goBackUrl(1006);
    }

    /**
     * Debug mode ignores every error code; otherwise a config still flagged requireDownload has
     * its bundle requested again before the code is logged.
     */
    private void goBackUrl(int errorCode) {
        if (debug) {
            return;
        }

        if (configBean.requireDownload) {
            ResManager.getInstance().downloadJsBundle(downloadUrl, md5, moduleName, false);
        }

        TLog.e(TAG, "goBackUrl: errorCode =  " + errorCode);
    }

    private void showLoading() {

    }

    private void hideLoading() {

    }
}
