/*
 * Shared fixtures for the grobot tests. The shadows replace the natives of JNIManager and
 * VoiceEngine with recorders that append "name args" to calls, answering from remote or account,
 * so tests can assert on calls in order. host resets all static state, then starts an Activity and
 * hands it to GRobot; each test's setup calls it first. module builds a native module through the
 * XYExtendPackages provider the NB core holds, falling back to a new one. hippy reads back what
 * the Hippy engine logged. calls, remote and account are static and outlive a test, which is why
 * reset clears them.
 */
package com.tencent.grobot;

import android.app.Activity;

import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.gcloud.account.MSDKAccount;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.jni.VoiceEngine;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.NBTestSupport;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the grobot tests: the game's native boundary, promises, events and fresh state. */
public final class GRobotTestSupport {
    /** What reached the natives of JNIManager and VoiceEngine, as "name args". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** What the game answers to getStringFromRemote. */
    public static final Map<String, String> remote = new HashMap<>();
    /**
     * Returned by getMSDKAccount; null until a test sets it, and reset sets it back to null.
     */
    public static MSDKAccount account;

    @Implements(JNIManager.class)
    public static class ShadowJNIManager {
        @Implementation
        protected static void reportEvent(String name, String extra) {
            // An empty name gives two spaces in a row, as in VideoPlayActivityTest's "reportEvent
            // {...}".
            calls.add("reportEvent " + name + " " + extra);
        }

        @Implementation
        protected static void onGRobotShow() {
            calls.add("onGRobotShow");
        }

        @Implementation
        protected static void onGRobotClose() {
            calls.add("onGRobotClose");
        }

        @Implementation
        protected static void reportClose() {
            calls.add("reportClose");
        }

        @Implementation
        protected static MSDKAccount getMSDKAccount() {
            return account;
        }

        @Implementation
        protected static void statusCallback(int status) {
            calls.add("statusCallback " + status);
        }

        /**
         * An empty msg leaves a trailing space, e.g. "nbOpenCallback 0 ".
         */
        @Implementation
        protected static void nbOpenCallback(int code, String msg) {
            calls.add("nbOpenCallback " + code + " " + msg);
        }

        @Implementation
        protected static void nbCloseCallback(int code, String msg) {
            calls.add("nbCloseCallback " + code + " " + msg);
        }

        @Implementation
        protected static void globalCallback(int code, String msg) {
            calls.add("globalCallback " + code + " " + msg);
        }

        @Implementation
        protected static void urlCallback(String url) {
            calls.add("urlCallback " + url);
        }

        /**
         * Every lookup is recorded, even when remote has no value and null is returned.
         */
        @Implementation
        protected static String getStringFromRemote(String key) {
            calls.add("getStringFromRemote " + key);
            return remote.get(key);
        }
    }

    /** GVoice through the game's plug-in: every call succeeds. */
    @Implements(VoiceEngine.class)
    public static class ShadowVoiceEngine {
        @Implementation
        protected static String handleActionSync(String s) {
            calls.add("voice " + s);
            // The same ErrNo 0 reply for every action string.
            return "{\"api\":{\"return\":{\"ErrNo\":0}}}";
        }

        @Implementation
        protected static boolean isGVoiceExist() {
            return true;
        }

        @Implementation
        protected static void disableGVoice() {
            calls.add("disableGVoice");
        }
    }

    /** Records how a promise was settled: "resolve value" or "reject value". */
    public static class Answer implements Promise {
        /**
         * Settlements in the order they happened; a second resolve or reject is recorded too.
         */
        public final List<String> got = new ArrayList<>();

        @Override
        public void resolve(Object value) {
            got.add("resolve " + value);
        }

        @Override
        public void reject(Object error) {
            got.add("reject " + error);
        }

        @Override
        public String toString() {
            // Joined with ";", e.g. "resolve 1;resolve {}".
            return String.join(";", got);
        }
    }

    /** Events and JavaScript-module calls that reached the Hippy stand-in. */
    public static List<String> hippy() {
        // Messages logged under HippyEngine.TAG, in the order ShadowLog kept them.
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HippyEngine.TAG)) {
            out.add(item.msg);
        }
        return out;
    }

    /** A native module as the engine gets it: from the providers the NB core was given, else new ones. */
    public static <T extends HippyNativeModuleBase> T module(Class<T> type) {
        // When the NB core holds more than one XYExtendPackages, the last one listed is used.
        HippyAPIProvider provider = new XYExtendPackages();
        for (HippyAPIProvider p : GlobalUtil.getInstance().getHippyPackages()) {
            if (p instanceof XYExtendPackages) {
                provider = p;
            }
        }
        // A fresh engine context on the test application; the provider's entry for type is asked
        // for an instance and cast.
        HippyEngine.EngineInitParams params = new HippyEngine.EngineInitParams();
        params.context = RuntimeEnvironment.getApplication();
        HippyEngineContext context = HippyEngine.create(params).getEngineContext();
        return type.cast(provider.getNativeModules(context).get(type).get());
    }

    /** Fresh state, and a started activity handed to GRobot as the game's. */
    public static <T extends Activity> T host(Class<T> type) throws Exception {
        // Reset comes before building the Activity so it starts against fresh state.
        reset();
        T host = Robolectric.buildActivity(type).setup().get();
        GRobot.setActivity(host);
        return host;
    }

    /**
     * Clears recorded calls, remote answers, both account slots, AppContexts, Unity's current
     * activity, the current session, GRobotManager and the NB core singletons.
     */
    public static void reset() throws Exception {
        calls.clear();
        remote.clear();
        account = null;
        MSDKAccount.sAccount = null;
        AppContexts.cleanup();
        UnityPlayer.currentActivity = null;
        Sessions.put(Sessions.CURRENT_SESSION, null);
        GRobotManager.onDestroy();
        NBTestSupport.resetSingletons();
    }

    /**
     * Polls done through NBTestSupport.await; used wherever the work finishes on another thread.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        NBTestSupport.await(done);
    }

    /**
     * Static helpers only; no instances.
     */
    private GRobotTestSupport() {
    }
}
