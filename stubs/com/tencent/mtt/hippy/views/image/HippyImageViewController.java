// Stand-in for the Hippy SDK's HippyImageViewController: the controller of the JS Image component.
package com.tencent.mtt.hippy.views.image;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.uimanager.HippyViewController;

public class HippyImageViewController extends HippyViewController<HippyImageView> {
    @Override
    protected View createViewImpl(Context context) {
        return new HippyImageView(context);
    }
}
