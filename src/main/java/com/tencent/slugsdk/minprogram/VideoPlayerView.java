package com.tencent.slugsdk.minprogram;

/**
 * The native player view VideoManager lays over the page. This build plays no video
 * (BuildConfig.USE_VIDEO_SDK is false), so only its callback type is used.
 */
public class VideoPlayerView {

    public interface VideoPlayerCallback {
        void onSwitchMode(boolean fullScreen);

        void onViewFinish();
    }
}
