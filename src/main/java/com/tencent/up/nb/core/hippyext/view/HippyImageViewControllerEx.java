/*
 * Registers the Image component so that it builds HippyImageViewEx views and passes the
 * decodeFormat prop on to them; an unset prop arrives as an empty string, which HippyImageViewEx
 * maps to RGB_565.
 */
package com.tencent.up.nb.core.hippyext.view;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.views.image.HippyImageViewController;

@HippyController(name = "Image")
public class HippyImageViewControllerEx extends HippyImageViewController {

    @Override
    protected View createViewImpl(Context context) {
        return new HippyImageViewEx(context);
    }

    @HippyControllerProps(name = "decodeFormat", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setDecodeFormat(HippyImageViewEx view, String decodeFormat) {
        view.setDecodeFormat(decodeFormat);
    }

}
