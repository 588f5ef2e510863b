/*
 * Fills the IPlayVideo contract with no playback behind it: every void method returns at once
 * without effect, getView returns null, getCurrentPositionMs and getDurationMs return 0, and
 * isPlaying returns false.
 */
package com.tencent.slugsdk.model;

import android.content.Context;
import android.view.View;

public class PlayVideo implements IPlayVideo {
    @Override
    public void init(Context context, int i, String s, String s1) {

    }

    @Override
    public void play(Context context, VideoParam videoParam) {

    }

    /**
     * A caller that adds this view to a layout has to check for null first.
     */
    @Override
    public View getView() {
        return null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void setMode(int mode) {

    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void setPlayListener(OnPlayListener onPlayListener) {

    }

    @Override
    public long getCurrentPositionMs() {
        return 0;
    }

    @Override
    public long getDurationMs() {
        return 0;
    }

    @Override
    public void seekTo(int i) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void start() {

    }

    /**
     * This two-int overload of seekTo changes nothing, just like the one-int form.
     */
    @Override
    public void seekTo(int i, int i1) {

    }

    @Override
    public void createPlayVideo(Context context) {

    }

    @Override
    public void switchDefinition(String s) {

    }
}
