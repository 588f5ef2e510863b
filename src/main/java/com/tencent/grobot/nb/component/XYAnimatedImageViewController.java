/*
 * Registers the view under the Hippy component name XYAnimatedImageView and maps its props onto
 * view setters. The images prop is parsed into local file URLs, and duration and repeatCount pass
 * straight through. The animating prop is posted to the main thread, so starting and stopping run
 * there, as the timer's frame posts do.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.grobot.system.Files;
import com.tencent.grobot.system.Threads;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

@HippyController(name = "XYAnimatedImageView")
public class XYAnimatedImageViewController extends HippyViewController<XYAnimatedImageView> {
        @Override
        protected XYAnimatedImageView createViewImpl(Context context) {
            return new XYAnimatedImageView(context);
        }

        @Override
        protected void onManageChildComplete(XYAnimatedImageView view) {
            TLog.d("MyViewController", "onManageChildComplete");
        }

        @Override
        public void dispatchFunction(XYAnimatedImageView view, String functionName, HippyArray params) {
            // A null function name throws NullPointerException here instead of reaching the base
            // class.
            Objects.requireNonNull(functionName);
            super.dispatchFunction(view, functionName, params);
        }

        @HippyControllerProps(name = "images", defaultString = "", defaultType = "string")
        public void setImageUrls(XYAnimatedImageView view, String urls) {
            JSONObject lParam;
            try {
                // The prop is a JSON object string; its images value is read as list text, trimmed
                // at both ends and split on commas.
                lParam = new JSONObject(urls);
                String images = lParam.optString("images");
                // An empty or absent images value returns, leaving the view's current list
                // unchanged; a JSON parse error is caught and leaves it unchanged too.
                if(images == null || TextUtils.isEmpty(images))
                    return;
                images = images.substring(1, images.length() - 2);
                String[] imagesUrls = images.split(",");
                if(imagesUrls == null || imagesUrls.length == 0)
                    return;

                ArrayList<String> imageList = new ArrayList<String>();
                for(int i = 0; i < imagesUrls.length; i++) {
                    imageList.add("file://" + getLocalBitmapPath(imagesUrls[i]).replace("\"", "").replace("\\", ""));
                }

                view.setImageUrls(imageList);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static String getLocalBitmapPath(String url) {
            // Resolves an entry against the package directory from Files, using the platform
            // separator.
            String localPath = Files.getLocalNBPackagePath() + File.separator + url;
            return localPath;
        }

        /**
         * Default 0 gives the shortest frame period, 1 ms, once animating starts.
         */
        @HippyControllerProps(name = "duration", defaultNumber = 0,
                defaultType = "number")
        public void setDuration(XYAnimatedImageView instance, double milliseconds) {
            instance.setDuration(milliseconds);
        }

        @HippyControllerProps(name = "repeatCount", defaultNumber = 0,
                defaultType = "number")
        public void setRepeatCount(XYAnimatedImageView instance, int repeat) {
            instance.setRepeatCount(repeat);
        }

        @HippyControllerProps(name = "animating", defaultBoolean = false,
                defaultType = "boolean")
        public void setAnimating(final XYAnimatedImageView view, final boolean animating) {
            // Posted rather than called directly, so startImageAnimation runs on the main thread
            // whichever thread sets the prop.
            Threads.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    view.startImageAnimation(animating);
                }
            });
        }
}
