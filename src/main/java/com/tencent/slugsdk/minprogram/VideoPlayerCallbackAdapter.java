/*
 * Forwards a VideoPlayerView's mode-switch and finish events to onSwitchModeCallback and
 * onViewFinishCallback on the VideoManager passed to the constructor.
 */
package com.tencent.slugsdk.minprogram;

class VideoPlayerCallbackAdapter implements VideoPlayerView.VideoPlayerCallback {

    final VideoManager owner;

    VideoPlayerCallbackAdapter(VideoManager manager)
    {
        this.owner = manager;
    }

    @Override
    public void onSwitchMode(boolean isFullScreen) {
        owner.onSwitchModeCallback(isFullScreen);
    }

    @Override
    public void onViewFinish() {
        owner.onViewFinishCallback();
    }
}
