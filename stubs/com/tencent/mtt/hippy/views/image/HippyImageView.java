// Stand-in for the Hippy SDK's HippyImageView: the native view of the JS Image component.
package com.tencent.mtt.hippy.views.image;

import android.content.Context;

import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.mtt.supportui.views.asyncimage.AsyncImageView;

/**
 * Holds only a gesture dispatcher; Hippy's real view also loads images.
 */
public class HippyImageView extends AsyncImageView implements HippyViewBase {
    private NativeGestureDispatcher gestureDispatcher;

    public HippyImageView(Context context) {
        super(context);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return gestureDispatcher;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
        gestureDispatcher = dispatcher;
    }
}
