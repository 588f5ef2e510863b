// Stand-in for the Hippy SDK's HippyViewEvent: an event a view sends to JS. The engine stand-in
// runs no JS, so it is logged under HippyEngine.TAG as name(view id, params).
package com.tencent.mtt.hippy.uimanager;

import android.util.Log;
import android.view.View;

import com.tencent.mtt.hippy.HippyEngine;

public class HippyViewEvent {
    private final String eventName;

    public HippyViewEvent(String eventName) {
        this.eventName = eventName;
    }

    public void send(View view, Object params) {
        Log.i(HippyEngine.TAG, eventName + "(" + view.getId() + ", " + params + ")");
    }
}
