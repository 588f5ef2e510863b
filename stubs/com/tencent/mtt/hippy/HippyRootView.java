// Stand-in for the Hippy SDK's HippyRootView: the view a loaded module draws into. The engine
// stand-in runs no JS, so it stays empty.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.widget.FrameLayout;

import com.tencent.mtt.hippy.adapter.monitor.HippyEngineMonitorEvent;

import java.util.List;

public class HippyRootView extends FrameLayout {
    public HippyRootView(Context context) {
        super(context);
    }

    public interface OnLoadCompleteListener {
        void onLoadComplete(int timeUsed, List<HippyEngineMonitorEvent> events);
    }
}
