/*
 * Declares a player contract. init takes the platform, stdFrom and app key, play takes a
 * VideoParam, getView gives the view to place on screen, and OnPlayListener carries callbacks
 * back.
 */
package com.tencent.slugsdk.model;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * The video player ShortVideoPlayer drives. Positions are in milliseconds.
 */
public interface IPlayVideo {
    void init(Context context, int platform, String stdFrom, String appKey);

    void play(Context context, VideoParam videoParam);

    View getView();

    void pause();

    void setMode(int mode);

    void release();

    void reset();

    void setPlayListener(OnPlayListener onPlayListener);

    long getCurrentPositionMs();

    long getDurationMs();

    /**
     * seekTo takes an int, while the positions read back are long.
     */
    void seekTo(int positionMs);

    boolean isPlaying();

    void start();

    void seekTo(int headLen, int tailLen);

    void createPlayVideo(Context context);

    void switchDefinition(String definition);

    interface OnPlayListener {
        void onError(int code);

        /**
         * cmd is the controller status: 0 paused, 1 playing, 2 error, 3 buffering.
         */
        void onPlayInfoUpdate(int cmd);

        void onPrepare();

        void onCompletion();

        void onVideoSizeChanged(int width, int height);

        void onSeekComplete();

        void onNetInfoUpdate(List<String> formatList, String definition);
    }
}
