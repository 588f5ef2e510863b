/*
 * Registers the radar chart with Hippy under the name XYRadarChart, creating one view per instance
 * and forwarding the config string prop to it. The prop is applied through a task posted to the
 * main thread, so parsing and the redraw request run there whichever thread delivers the prop.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;

import com.tencent.grobot.system.Threads;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.TLog;

@HippyController(name = "XYRadarChart")
public class XYRadarChatController extends HippyViewController<XYRadarChart> {

    @Override
    protected XYRadarChart createViewImpl(Context context) {
        XYRadarChart chart = new XYRadarChart(context);
        return chart;
    }

    @HippyControllerProps(name = "config", defaultType = "string")
    public void setConfig(final XYRadarChart view, final String config) {
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                TLog.e("XYRadarChart","config = " + config);
                view.setConfig(config);
            }
        });
    }

    protected void onManageChildComplete(XYWaver parentView) {
        TLog.d("XYRadarChatController","onManageChildComplete");
    }
}
