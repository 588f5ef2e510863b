/*
 * Tests the Java side of the Salmons SDK with its native methods replaced by a shadow that records
 * each call in a static list. The first init copies a CA file into app storage, reads the system
 * proxy and network type into SystemProxy and SystemNetwork, and registers receivers that update
 * them when the main looper handles proxy, connectivity and idle-mode broadcasts. Release
 * unregisters those receivers, calls native release and allows init again. The SDK state lives in
 * a static holder, so setUp clears the recorded calls and resets hasInited, and tearDown releases
 * the SDK and leaves doze mode off. Private native upcalls are invoked by reflection.
 */
package com.tencent.salmon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SalmonsTest.ShadowSalmons.class)
public class SalmonsTest {

    /**
     * Records what reaches the salmon natives; static, so it also answers for the instance that a
     * test which opened the assistant made before this shadow was in place.
     */
    @Implements(Salmons.class)
    public static class ShadowSalmons {
        /**
         * Cleared in setUp; after an init its first entry is the init line, which is why later
         * checks compare the list from index 1.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeInit(Salmons.Config cfg) {
            // Records the CA path and the private timeoutStr field, so a timeout of 3000 appears
            // as "3000".
            calls.add("init " + cfg.caPath + " " + ReflectionHelpers.getField(cfg, "timeoutStr"));
        }

        @Implementation
        protected static void nativeOnDoze() {
            calls.add("doze");
        }

        @Implementation
        protected static void nativeRelease() {
            calls.add("release");
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private final List<String> loads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowSalmons.calls.clear();
        // a test that opened the assistant may have left the SDK initialised on its own application
        Object salmons = ReflectionHelpers.getStaticField(Class.forName("com.tencent.salmon.Salmons$Holder"), "INSTANCE");
        // Without this reset the first initSDK of a test would behave like a repeat call and
        // return false.
        ReflectionHelpers.<AtomicBoolean>getField(salmons, "hasInited").set(false);
    }

    @After
    public void tearDown() {
        // Releases after every test so the receivers registered by an init do not keep reacting in
        // the next one.
        Salmons.releaseSDK(app);
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(false);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so idling lets them handle the broadcast before state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric broadcasts each change of idle mode. */
    private void idleMode(boolean idle) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(idle);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object upcall(String name, String... host) throws Exception {
        // No host selects the no-argument method; one host selects the method that takes a single
        // String.
        Method m = Salmons.class.getDeclaredMethod(name, host.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        m.setAccessible(true);
        return m.invoke(null, (Object[]) host);
    }

    @Test
    public void firstInitCopiesCaLoadsSystemStateAndWatchesIt() throws Exception {
        // The direct proxy is set before init so that the state read at init includes it.
        shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.example", 8080));
        Salmons.Config config = new Salmons.Config();
        config.timeout = 3000;

        // The first init returns true and the second false, yet both run the load callback; native
        // init is recorded only once.
        assertTrue(Salmons.initSDK(app, config, () -> loads.add("salmon")));
        assertFalse(Salmons.initSDK(app, new Salmons.Config(), () -> loads.add("salmon")));

        File ca = new File(app.getFilesDir(), "salmons/ca.pem");
        assertEquals(asList("salmon", "salmon"), loads);
        assertEquals(asList("init " + ca.getAbsolutePath() + " 3000"), ShadowSalmons.calls);
        // The copied CA file holds PEM text.
        assertTrue(new String(Files.readAllBytes(ca.toPath())).startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals("proxy.example:8080", SystemProxy.host + ":" + SystemProxy.port);
        assertEquals(cm.getActiveNetworkInfo().getType(), SystemNetwork.type);

        shadowOf(cm).setProxyForNetwork(null, null);
        broadcast(Proxy.PROXY_CHANGE_ACTION);
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // With the proxy cleared and the broadcast handled, the host is empty and the port -1;
        // with no active network, the type becomes -1.
        assertEquals(":-1", SystemProxy.host + ":" + SystemProxy.port);
        assertEquals(-1, SystemNetwork.type);

        idleMode(true);
        idleMode(false);
        // Entering and then leaving idle mode yields a single doze call, so leaving adds none.
        assertEquals(asList("doze"), ShadowSalmons.calls.subList(1, ShadowSalmons.calls.size()));
    }

    @Test
    public void releaseStopsTheWatchersAndAllowsInitAgain() {
        Salmons.initSDK(app, new Salmons.Config(), () -> { });
        Salmons.releaseSDK(app);
        // Releasing twice records native release only once.
        Salmons.releaseSDK(app);

        shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("late.example", 3128));
        broadcast(Proxy.PROXY_CHANGE_ACTION);
        idleMode(true);
        // After release, a proxy change broadcast no longer updates SystemProxy, so the host stays
        // empty.
        assertEquals("", SystemProxy.host);
        assertEquals(asList("release"), ShadowSalmons.calls.subList(1, ShadowSalmons.calls.size()));
        // Once released, init succeeds again and returns true.
        assertTrue(Salmons.initSDK(app, new Salmons.Config(), () -> { }));
    }

    @Test
    public void nativeUpcallsAnswerFromUserLookupSystemDnsAndResolver() throws Exception {
        // Before an init supplies a user lookup, the upcall answers an empty string.
        assertEquals("", upcall("onJniDnsIpLookup", "game.example"));
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName("10.0.0.53"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        Salmons.Config config = new Salmons.Config();
        // The user lookup answers only for game.example and gives an empty string for any other
        // host.
        config.userDnsLookup = host -> host.equals("game.example") ? "10.1.1.1" : "";
        Salmons.initSDK(app, config, () -> { });

        assertEquals("10.1.1.1", upcall("onJniDnsIpLookup", "game.example"));
        // getDNS reports the DNS servers from the active network's link properties, here the
        // single 10.0.0.53.
        SystemDNS.Info[] servers = (SystemDNS.Info[]) upcall("getDNS");
        assertEquals(1, servers.length);
        assertEquals("10.0.0.53", servers[0].ip);
        // dnsLookup uses the system resolver; an unresolvable name and an empty host both give an
        // empty string.
        assertEquals("127.0.0.1", upcall("dnsLookup", "localhost"));
        assertEquals("", upcall("dnsLookup", "nowhere.invalid"));
        assertEquals("", upcall("dnsLookup", ""));
    }
}
