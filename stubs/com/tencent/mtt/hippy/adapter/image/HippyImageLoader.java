// Stand-in for the Hippy SDK's image loader adapter: the host fetches the images Hippy views show.
package com.tencent.mtt.hippy.adapter.image;

public abstract class HippyImageLoader {
    public abstract void fetchImage(String url, Callback requestCallback, Object fetchParam);

    public interface Callback {
        void onRequestSuccess(HippyDrawable drawable);

        void onRequestFail(Throwable throwable, String source);
    }
}
