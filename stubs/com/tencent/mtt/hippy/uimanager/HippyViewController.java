// Stand-in for the Hippy SDK's HippyViewController: makes the native view for a JS component
// and takes JS's calls on it.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.common.HippyArray;

public abstract class HippyViewController<T extends View & HippyViewBase> {
    protected abstract View createViewImpl(Context context);

    protected void onManageChildComplete(T view) {
    }

    public void dispatchFunction(T view, String functionName, HippyArray params) {
    }
}
