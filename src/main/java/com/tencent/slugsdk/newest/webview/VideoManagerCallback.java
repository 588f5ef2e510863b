/*
 * Forwards player events from a VideoPlayerView to the VideoManager given at construction, whose
 * package-private callbacks handle them.
 */
package com.tencent.slugsdk.newest.webview;

class  VideoManagerCallback implements VideoPlayerView.VideoPlayerCallback{

    VideoManager owner = null;
    VideoManagerCallback(VideoManager owner){
        this.owner = owner;
    }

    @Override
    public void onSwitchMode(boolean fullScreen) {
        owner.onSwitchModeCallback(fullScreen);
    }

    @Override
    public void onViewFinish() {
            owner.onViewFinishCallback();
    }
}
