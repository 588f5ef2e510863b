/*
 * Opens the native page as an overlay (newActivity 0) on a FragmentActivity. It then checks that
 * XYDeviceModule reports screen and system info and paints the soft-keyboard area. A second test
 * checks that XYNetWorkModule names the active network type for wifi, LTE and no network. JNI and
 * the voice engine are replaced by GRobotTestSupport shadows. tearDown stops ReportUtils reporting
 * so none of it runs into the next test.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.GRobotTestSupport.Answer;
import com.tencent.grobot.common.ReportUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GRobotTestSupport.ShadowJNIManager.class, GRobotTestSupport.ShadowVoiceEngine.class})
public class XYDeviceModuleTest {
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        host = GRobotTestSupport.host(FragmentActivity.class);
    }

    @After
    public void tearDown() {
        ReportUtils.stopReport();
    }

    @Test
    public void screenSystemAndKeyboardAreaOfTheOverlayPage() {
        GRobot.showNativeView("{\"gameId\":\"g1\",\"openId\":\"o1\",\"openNB\":1,\"newActivity\":0}");
        // Runs the main-looper work that the open posted before the module is looked up and used.
        shadowOf(Looper.getMainLooper()).idle();
        XYDeviceModule device = module(XYDeviceModule.class);

        Answer screen = new Answer();
        device.getScreenInfo(screen);
        device.getSystemType(screen);
        // The expected values come from the host's own display metrics, so the pattern holds at
        // any density. For example, 320 px at density 1.0 gives containerWidth 320.0, because the
        // division is done in double.
        float density = host.getResources().getDisplayMetrics().density;
        int width = host.getResources().getDisplayMetrics().widthPixels;
        // The .* gaps skip fields that are not pinned here. Both answers are in one Answer, joined
        // by ";".
        assertTrue(screen.toString(), screen.toString().matches("resolve \\{\"brand\":\"ROBOLECTRIC\",\"model\":"
                + "\"robolectric\",\"isNotchScreen\":false,\"isFullScreen\":false,\"notchSize\":0,\"notchSizeCompat\":"
                + "\\[0,0,0,0],\"totalWidth\":" + width + ",.*,\"containerWidth\":" + (double) width / density
                + ",.*\"density\":" + density + ",.*};resolve \\{\"type\":1}"));

        // The colour "#112233" is applied opaque, 0xFF112233, to the view tagged TAG_XY_FG in the
        // decor view.
        device.setSoftKeyboardAreaBackground("#112233");
        View page = ((ViewGroup) host.getWindow().getDecorView()).findViewWithTag("TAG_XY_FG");
        assertEquals(0xFF112233, ((ColorDrawable) page.getBackground()).getColor());
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        XYNetWorkModule network = module(XYNetWorkModule.class);
        Answer type = new Answer();
        // A connected TYPE_WIFI network gives "wifi", TYPE_MOBILE with LTE gives "4G", and a null
        // active network gives "none".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        network.getNetworkType(type);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        network.getNetworkType(type);
        shadowOf(cm).setActiveNetworkInfo(null);
        network.getNetworkType(type);
        assertEquals("resolve wifi;resolve 4G;resolve none", type.toString());
    }
}
