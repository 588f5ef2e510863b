/*
 * Tests that each static CoralReport call reaches CoralReportNativeManager, whose natives are
 * shadowed to record the call as a string and accept every report. The one test makes all calls in
 * a fixed order and compares the whole list. This shows lists and maps are serialized to JSON text
 * and the strategy and network constants arrive as int codes.
 */
package com.tencent.coral.report;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoralReportTest.ShadowNative.class)
public class CoralReportTest {

    /** Records what reaches the report natives; reports are accepted. */
    @Implements(CoralReportNativeManager.class)
    public static class ShadowNative {
        /**
         * Calls are kept in arrival order for the single comparison at the end of the test.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void setCacheRootDir(String rootDir) {
            calls.add("root " + rootDir);
        }

        @Implementation
        protected static void setClientInfo(String info) {
            calls.add("client " + info);
        }

        @Implementation
        protected static void updateClientInfo(String info) {
            calls.add("update " + info);
        }

        @Implementation
        protected static void setReportStrategy(int type, int strategy) {
            calls.add("strategy " + type + " " + strategy);
        }

        @Implementation
        protected static void setAppBizType(String appName, int appId) {
            calls.add("biz " + appName + " " + appId);
        }

        @Implementation
        protected static boolean reportData(String msg) {
            // Returns the add result, which an ArrayList always gives as true, so every report is
            // accepted.
            return calls.add("data " + msg);
        }

        @Implementation
        protected static boolean reportMonitorData(String msg) {
            return calls.add("monitor " + msg);
        }

        @Implementation
        protected static void notifyAppLaunch() {
            calls.add("launch");
        }

        @Implementation
        protected static void notifyNetChange(int type) {
            calls.add("net " + type);
        }

        @Implementation
        protected static void commitAllData() {
            calls.add("commit");
        }
    }

    @Test
    public void reportCallsReachNative() {
        CoralReport.setCacheRootDir("/cache");
        CoralReport.setClientInfo("{\"a\":1}");
        CoralReport.updateClientInfo("{\"a\":2}");
        // kRealTime arrives as type 0.
        CoralReport.setReportStrategy(StrategyType.kRealTime, 5);
        CoralReport.setAppBizType("gbot", 7);
        assertTrue(CoralReport.reportData("one"));
        // The list is sent as the JSON array ["a","b"].
        assertTrue(CoralReport.reportData(asList("a", "b")));
        // The map is sent as the JSON object {"k":1}.
        assertTrue(CoralReport.reportData(Collections.singletonMap("k", (Object) 1)));
        assertTrue(CoralReport.reportMonitorData("m"));
        assertTrue(CoralReport.reportMonitorData(asList("x")));
        CoralReport.notifyAppLaunch();
        // kWifi arrives as 1 and kOther as 2.
        CoralReport.notifyNetChange(NetworkType.kWifi);
        CoralReport.notifyNetChange(NetworkType.kOther);
        CoralReport.commitAllData();

        assertEquals(asList("root /cache", "client {\"a\":1}", "update {\"a\":2}", "strategy 0 5", "biz gbot 7",
                "data one", "data [\"a\",\"b\"]", "data {\"k\":1}", "monitor m", "monitor [\"x\"]",
                "launch", "net 1", "net 2", "commit"), ShadowNative.calls);
    }
}
