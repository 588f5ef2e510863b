/*
 * Registers a Hippy controller named SlugSDKImageView, whose views are NetWorkImageView
 * subclasses. Hippy calls createViewImpl for each instance, then calls setSrc whenever the src
 * prop changes, which passes the url to setImageURL.
 */
package com.tencent.slugsdk.hippy.view;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.slugsdk.shortvideo.NetWorkImageView;

/**
 * A Hippy page's image component: shows the image at the url of its "src" prop.
 */
@HippyController(name = "SlugSDKImageView")
public class SlugSDKImageViewController extends HippyViewController<SlugSDKImageViewController.HippyImage> {

    @Override
    protected View createViewImpl(Context context) {
        return new HippyImage(context);
    }

    /**
     * A missing src prop arrives as the empty string, not null.
     */
    @HippyControllerProps(name = "src", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setSrc(HippyImage view, String url) {
        view.setImageURL(url);
    }

    /**
     * Implements HippyViewBase so Hippy can keep its gesture dispatcher on the view and read it
     * back.
     */
    public static class HippyImage extends NetWorkImageView implements HippyViewBase {
        /**
         * Stays null until Hippy sets it.
         */
        private NativeGestureDispatcher gestureDispatcher;

        public HippyImage(Context context) {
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
}
