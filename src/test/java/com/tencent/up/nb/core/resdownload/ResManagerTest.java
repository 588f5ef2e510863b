/*
 * Tests ResManager's bundle handling against a local Backend server that serves a bundle zip at
 * /nb/page.zip. It covers download, MD5 check, unpacking, the stored record and later reuse of the
 * unpacked copy. Each test starts from reset singletons and an SDK init with package type 1. A
 * listener records each result as url, state and path, and await waits for it. The expected MD5
 * comes from a temp file holding the same bytes the server sends.
 */
package com.tencent.up.nb.core.resdownload;

import static com.tencent.up.nb.core.NBTestSupport.await;
import static com.tencent.up.nb.core.NBTestSupport.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.Backend;

import com.tencent.up.nb.core.NBCoreInit;
import com.tencent.up.nb.core.NBTestSupport;
import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResManagerTest {
    private static final String URL = "http://127.0.0.1/nb/page.zip";
    /**
     * One entry per finished download: url, state and local path, separated by spaces.
     */
    private final List<String> results = new ArrayList<>();
    private Backend backend;
    private byte[] zip;

    @Before
    public void setUp() throws Exception {
        NBTestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        NBCoreInit.initSDK(context, context.getFilesDir().getPath() + "/", "mod", false, 1, "", null, "", null);
        ResManager.getInstance().addListener((url, state, path) -> results.add(url + " " + state + " " + path));
        // Config version 3 is what the second lookup later reports back through ConfigBean.
        zip = bundle("{\"moduleId\":\"mod\",\"version\":3}");
        backend = Backend.start().route("/nb/page.zip", ex -> {
            ex.sendResponseHeaders(200, zip.length);
            ex.getResponseBody().write(zip);
            ex.close();
        });
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        NBTestSupport.resetSingletons();
    }

    @Test
    public void downloadsChecksUnpacksRecordsAndThenServesTheLocalBundle() throws Exception {
        File saved = File.createTempFile("page", ".zip");
        NBTestSupport.write(saved, zip);
        // The checksum of exactly the served bytes, so the download passes the MD5 check.
        String md5 = MD5Util.getFileMD5(saved.getPath());
        ResManager res = ResManager.getInstance();

        // With nothing local yet, the call returns null and starts the download; the result
        // arrives through the listener.
        assertNull(res.checkAndDownloadRes(URL, md5, "mod", true, true));
        await(() -> !results.isEmpty());

        String urlMd5 = MD5Util.getMD5(URL);
        // The bundle is unpacked under the module folder named by the MD5 of the URL, and state 0
        // with that path marks success.
        String path = res.getLoaclResPath(ResManager.TYPE_JSBUNDLE, "mod/" + urlMd5);
        assertEquals(URL + " 0 " + path, results.get(0));
        assertTrue(new File(path, "index.android.jsbundle").exists());
        // The module's recorded MD5 is the URL's MD5, and the recorded version is "1", which
        // differs from the config's version 3.
        assertEquals(urlMd5, res.getLoaclResMD5(ResManager.TYPE_JSBUNDLE, "mod"));
        assertEquals("1", res.getLoaclResVersion(ResManager.TYPE_JSBUNDLE, "mod/" + urlMd5));

        // The same call now finds the local bundle and returns its config with the path and
        // version 3, while the server has still seen only one request.
        ConfigBean local = res.checkAndDownloadRes(URL, md5, "mod", true, true);
        assertEquals(path, local.path);
        assertEquals(3, local.version);
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void aStaleDefaultPackIsDownloadedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File packages = new File(context.getFilesDir(), "grobot/preload");
        // Init runs again with package type 2 and a preload folder holding a bundle for the same
        // URL whose config version is 2.
        NBCoreInit.initSDK(context, context.getFilesDir().getPath() + "/", "mod", false, 2, packages.getPath(), null, "", null);
        NBTestSupport.write(new File(packages, "mod/" + MD5Util.getMD5(URL) + ".zip"), bundle("{\"moduleId\":\"mod\",\"version\":2}"));
        File saved = File.createTempFile("page", ".zip");
        NBTestSupport.write(saved, zip);

        // The preloaded pack does not stop the download: null is returned, the listener reports
        // state 0, and one request reaches the server.
        assertNull(ResManager.getInstance().checkAndDownloadRes(URL, MD5Util.getFileMD5(saved.getPath()), "mod", true, true));
        await(() -> !results.isEmpty());
        assertTrue(results.get(0), results.get(0).startsWith(URL + " 0 "));
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void md5MismatchAndFailedDownloadAreReported() throws Exception {
        // A wrong expected MD5 gives state -2 and records no version, so the local version reads
        // as an empty string.
        ResManager.getInstance().downloadJsBundle(URL, "0123", "mod", false);
        await(() -> results.size() == 1);
        assertTrue(results.get(0), results.get(0).startsWith(URL + " -2 "));
        assertEquals("", ResManager.getInstance().getLoaclResVersion(ResManager.TYPE_JSBUNDLE, "mod/" + MD5Util.getMD5(URL)));

        String missing = "http://127.0.0.1/nb/missing.zip";
        // No route serves missing.zip, so this download ends with state -1.
        ResManager.getInstance().downloadJsBundle(missing, "", "mod", false);
        await(() -> results.size() == 2);
        assertTrue(results.get(1), results.get(1).startsWith(missing + " -1 "));
    }
}
