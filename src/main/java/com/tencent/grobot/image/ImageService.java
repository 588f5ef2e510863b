/*
 * Offers image loading as a service by passing every argument unchanged to ImageLoader.load, so
 * that method's argument rules and exceptions apply here too.
 */
package com.tencent.grobot.image;

import android.content.Context;
import android.widget.ImageView;

import com.tencent.grobot.core.IService;
import com.tencent.grobot.core.IServiceCallback;

public class ImageService implements IService {

    public void load(Context context,
                     Object url,
                     Object placeholder,
                     Object error,
                     int overrideWH,
                     ImageView imageView,
                     IServiceCallback callback) {
        ImageLoader.load(context, url, placeholder, error, overrideWH, imageView, callback);
    }
}
