/*
 * Drives NBBaseContainer and NBBaseFragment from SDK init to a loaded HippyRootView, with bundles
 * written straight into the package folder so that no server is involved. Each test starts from
 * reset singletons and an SDK init whose package folder is files/grobot/preload. packaged writes a
 * bundle zip where ResManager looks for it, and show attaches a container whose monitor codes are
 * collected in codes. Loading is asynchronous, so results are awaited with NBTestSupport.await,
 * which also runs the main looper.
 */
package com.tencent.up.nb.core;

import static com.tencent.up.nb.core.NBTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.up.nb.core.hippyext.ExtendPackages;
import com.tencent.up.nb.core.hippyext.NBExceptionHandler;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.LogInterface;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NBBaseContainerTest {
    private static final String URL = "http://127.0.0.1/nb/page.zip";
    /**
     * Monitor codes from every container shown in a test, in arrival order; the failure test
     * indexes into it cumulatively.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Activity activity;
    private File packages;

    @Before
    public void setUp() throws Exception {
        NBTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        packages = new File(activity.getFilesDir(), "grobot/preload");
        // These settings are the defaults every test here loads against; the init test below runs
        // init again over them.
        NBCoreInit.initSDK(activity, activity.getFilesDir().getPath() + "/", "mod", false, 2,
                packages.getPath(), new ArrayList<>(), "", null);
    }

    @After
    public void tearDown() throws Exception {
        // Resetting again keeps this class's SDK state out of later test classes in the same run.
        NBTestSupport.resetSingletons();
    }

    /** Puts the bundle into the package folder (package type 2) under the name ResManager derives. */
    private void packaged(String config) throws Exception {
        // The file is named by the MD5 of the bundle URL inside the module folder, so only URL
        // maps to a packaged bundle; none.zip in the failure test has no packaged bundle.
        NBTestSupport.write(new File(packages, "mod/" + MD5Util.getMD5(URL) + ".zip"), NBTestSupport.bundle(config));
    }

    private NBBaseContainer show(String url) {
        NBBaseContainer container = NBBaseContainer.newInstance(activity, url, "", "", "0", "mod", "{\"a\":1}");
        // The listener is set before the container is attached to the decor view, so codes from
        // the start of loading are caught.
        container.setMonitorListener((code, msg) -> codes.add(code));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(container);
        return container;
    }

    @Test
    public void initSdkKeepsSettingsAndLogsThroughTheSink() {
        List<String> logs = new ArrayList<>();
        // A dynamic proxy stands in for LogInterface and records each call as method name, tag and
        // message, so the test sees exactly what TLog forwards.
        LogInterface sink = (LogInterface) Proxy.newProxyInstance(LogInterface.class.getClassLoader(),
                new Class<?>[]{LogInterface.class}, (p, m, a) -> logs.add(m.getName() + " " + a[0] + " " + a[1]));
        HippyAPIProvider provider = new ExtendPackages();
        // Second init in this test, with a different module, debug flag, package type and log
        // prefix; the assertions show that GlobalUtil takes these new values.
        NBCoreInit.initSDK(activity, "/data/x/", "grobot", true, 1, "", new ArrayList<>(List.of(provider)), "GR-", sink);
        TLog.d("Test", "hello");

        GlobalUtil global = GlobalUtil.getInstance();
        assertEquals(List.of("grobot", true, 1, ""), List.of(global.defaultModuleID(), global.isDebug(),
                global.defaultPackageType(), global.defaultPackageSDDir()));
        assertEquals(List.of(provider), global.getHippyPackages());
        // The tag reaches the sink as the prefix, then NBCore_, then the caller's tag.
        assertEquals(List.of("d GR-NBCore_Test hello"), logs);
        // The first init of a session fixes where bundles are kept.
        assertEquals(activity.getFilesDir().getPath() + "/jsbundle/mod/x/",
                ResManager.getInstance().getLoaclResPath(ResManager.TYPE_JSBUNDLE, "mod/x"));
    }

    @Test
    public void containerLoadsThePackagedBundleIntoARootView() throws Exception {
        packaged("{\"moduleId\":\"mod\"}");
        NBBaseContainer container = show(URL);
        // A successful load yields two codes, 2000 and then 2001, and the bundle's view becomes
        // the container's first child, also held in hippyRootView.
        await(() -> codes.size() == 2);

        assertEquals(List.of(2000, 2001), codes);
        assertTrue(container.getChildAt(0) instanceof HippyRootView);
        assertEquals(container.hippyRootView, container.getChildAt(0));
    }

    @Test
    public void failuresReachTheMonitor() throws Exception {
        // No bundle is packaged for none.zip and no server runs, so loading fails and 1004 is the
        // only code.
        show("http://127.0.0.1/nb/none.zip");
        await(() -> codes.size() == 1);
        assertEquals(1004, (int) codes.get(0));

        // A config with miniSdkVersion 2 is reported with 1000.
        packaged("{\"moduleId\":\"mod\",\"miniSdkVersion\":2}");
        show(URL);
        await(() -> codes.size() == 2);
        assertEquals(1000, (int) codes.get(1));

        // A JS exception given to the handler built for a container reaches that container's
        // monitor right away, without await, as 1006; the last entry is read because the earlier
        // containers have already added theirs.
        new NBExceptionHandler(show(URL)).handleJsException(new HippyJsException("boom", "at page"));
        assertEquals(1006, (int) codes.get(codes.size() - 1));
    }

    @Test
    public void fragmentLoadsThePackagedBundle() throws Exception {
        packaged("{\"moduleId\":\"mod\"}");
        // The fragment uses the same packaged bundle; commitNow attaches it synchronously, and its
        // root view appears in mRootView once loading finishes.
        NBBaseFragment fragment = NBBaseFragment.newInstance(URL, "", "", "0", "mod", "{}");
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        await(() -> fragment.hippyRootView != null);

        assertEquals(fragment.hippyRootView, fragment.mRootView.getChildAt(0));
    }
}
