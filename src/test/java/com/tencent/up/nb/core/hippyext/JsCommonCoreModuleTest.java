/*
 * Checks the core JS module that ExtendPackages registers: its version query resolves the promise
 * with 1, and its log call writes the msg field under the NBCore_Weblog tag.
 */
package com.tencent.up.nb.core.hippyext;

import static org.junit.Assert.assertEquals;

import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.up.nb.core.NBTestSupport;
import com.tencent.up.nb.core.hippyext.module.JsCommonCoreModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsCommonCoreModuleTest {
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void coreModuleAnswersVersionAndLogs() throws Exception {
        // Singletons are reset first because this test does not init the SDK.
        NBTestSupport.resetSingletons();
        // The native module map is keyed by module class; calling get on its provider creates the
        // module, with null passed to getNativeModules.
        JsCommonCoreModule module = (JsCommonCoreModule) new ExtendPackages()
                .getNativeModules(null).get(JsCommonCoreModule.class).get();
        module.getNBCoreVersion(new Promise() {
            public void resolve(Object value) { answers.add(value); }
            public void reject(Object error) { answers.add("rejected " + error); }
        });
        HippyMap params = new HippyMap();
        params.pushString("msg", "page shown");
        module.log(params);

        // A single answer of 1 means the promise was resolved once and never rejected.
        assertEquals(List.of(1), answers);
        assertEquals("page shown", ShadowLog.getLogsForTag("NBCore_Weblog").get(0).msg);
    }
}
