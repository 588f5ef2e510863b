/*
 * play tears down any previous player, then stacks a new ShortVideoPlayer with a PlayerStateView
 * danmaku layer over it. It starts playback, asks the danmaku API for this video's messages and
 * arms a one-second tick. Each tick pushes progress to the player and due danmaku to the overlay,
 * then reposts itself, so it keeps running until sVideoPaused or destroy removes it. The static
 * shortVideoView points at the view that last ran play, until that view is destroyed.
 */
package com.tencent.slugsdk.shortvideo;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.danmu.PlayerStateView;
import com.tencent.slugsdk.danmu.bean.ChatMsg;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;
import com.tencent.slugsdk.shortvideo.http.ShortVideoRequest;
import com.tencent.slugsdk.shortvideo.http.bean.DanmaQueryResponseBean;
import com.tencent.slugsdk.shortvideo.view.ShortVideoToast;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Page of one short video: the player with its danmaku overlay, whose danmaku come from the
 * danmaku API, and the toast layer. Every TICK it moves the seek bar on and shows the danmaku that
 * are due. The one playing is shortVideoView, which the web page pauses and resumes with its own
 * lifecycle.
 */
public class ShortVideoView extends RelativeLayout {
    private static final String TAG = "ShortVideoView";
    private static final int TICK = 1000;

    /**
     * Only the view this points at clears it, so destroying an older view leaves a newer one in
     * place.
     */
    public static ShortVideoView shortVideoView;

    private VideoInfo videoInfo;
    private ShortVideoPlayer player;
    private PlayerStateView danmaku;
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            player.updateSeekProcess();
            danmaku.updateDanma(videoInfo);
            handler.postDelayed(this, TICK);
        }
    };

    public ShortVideoView(Context context) {
        super(context);
    }

    public void play(final VideoInfo info) {
        // Releases the previous player, overlay, toast and tick, so a second play replaces the
        // video instead of stacking another one.
        destroy();
        videoInfo = info;
        player = new ShortVideoPlayer(getContext(), info);
        info.shortVideoPlayer = player;
        addView(player, SlugUtil.getRelativeMatchLayoutParams());
        danmaku = PlayerStateView.newInstance(getContext());
        player.playerStateView = danmaku;
        // Added after the player, so the danmaku are drawn above the video.
        addView(danmaku, SlugUtil.getRelativeMatchLayoutParams());
        ShortVideoToast.getInstance().init(this);
        player.init(info.mode);
        player.mediaPrepared = true;
        player.start(true);
        player.showController();
        ShortVideoRequest.danmaQueryPost(info, new ShortVideoRequest.RequestCallback() {
            @Override
            public void successCallback(JSONObject data) {
                // Sorted by time, as PlayerStateView.updateDanma reads them, and swapped in whole.
                List<ChatMsg> list = new LinkedList<ChatMsg>(new DanmaQueryResponseBean(data).chatMsgs);
                Collections.sort(list, new Comparator<ChatMsg>() {
                    @Override
                    public int compare(ChatMsg a, ChatMsg b) {
                        return Long.compare(a.time, b.time);
                    }
                });
                // Written to the info passed in, so a response that arrives after another play
                // lands on that earlier video's info and not on the current one.
                info.chatMsgList = list;
            }

            @Override
            public void failedCallback(String msg) {
                SlugLog.e(TAG, "danmaQueryPost failed: " + msg);
            }
        });
        shortVideoView = this;
        // The first tick comes one TICK after start, not at once.
        handler.postDelayed(tick, TICK);
    }

    public void sVideoPaused() {
        handler.removeCallbacks(tick);
        player.pause();
        danmaku.danmaPause();
    }

    public void sVideoStart() {
        // The player restarts only when player.isClickPlaying() holds; the tick restarts in either
        // case.
        if (player.isClickPlaying()) {
            player.start(true);
            danmaku.danmaResume();
        }
        // Removing first keeps a single tick chain even when sVideoStart is called twice.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK);
    }

    public void destroy() {
        handler.removeCallbacks(tick);
        // The null checks let destroy run more than once, since play and onDetachedFromWindow both
        // call it.
        if (player != null) {
            removeView(player);
            player.destroy();
            player = null;
        }
        if (danmaku != null) {
            danmaku.danmaDestroy();
            removeView(danmaku);
            danmaku = null;
        }
        ShortVideoToast.getInstance().destroy();
        if (shortVideoView == this) {
            shortVideoView = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window tears everything down, including the pending tick that would
        // otherwise keep posting.
        destroy();
    }
}
