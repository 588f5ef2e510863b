/*
 * Registers the SlugSDKMediaplayer Hippy controller, whose views are ShortVideoView instances.
 * Each change of the videoInfo prop builds a fresh VideoInfo from the map and hands it to play.
 */
package com.tencent.slugsdk.hippy.view;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.slugsdk.shortvideo.ShortVideoView;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;

/**
 * A Hippy page's short-video component: plays the video its "videoInfo" prop describes, with the
 * VideoInfo field names (vid, videoId, title, desc, coverUrl, width, height, likeCount,
 * shareCount, liked, userName, userAvatar, mode).
 */
@HippyController(name = "SlugSDKMediaplayer")
public class SlugSDKMediaplayerController extends HippyViewController<SlugSDKMediaplayerController.HippyShortVideo> {

    @Override
    protected View createViewImpl(Context context) {
        return new HippyShortVideo(context);
    }

    @HippyControllerProps(name = "videoInfo")
    public void setVideoInfo(HippyShortVideo view, HippyMap map) {
        // A new VideoInfo is built on every update, so nothing carries over from the previous prop
        // value.
        VideoInfo info = new VideoInfo();
        info.vid = map.getString("vid");
        info.videoId = map.getString("videoId");
        info.title = map.getString("title");
        info.desc = map.getString("desc");
        info.coverUrl = map.getString("coverUrl");
        info.width = map.getInt("width");
        info.height = map.getInt("height");
        info.likeCount = map.getInt("likeCount");
        info.shareCount = map.getInt("shareCount");
        Object liked = map.get("liked");
        // liked may come as a Boolean or as text. Anything else goes through String.valueOf, so
        // only "true", in any letter case, gives true; null becomes "null" and so false.
        info.liked = liked instanceof Boolean ? (Boolean) liked : Boolean.parseBoolean(String.valueOf(liked));
        info.userName = map.getString("userName");
        info.userAvatar = map.getString("userAvatar");
        // mode is set only when the key is present; otherwise VideoInfo keeps its own default.
        if (map.containsKey("mode")) {
            info.mode = map.getInt("mode");
        }
        // play is called on every update of the prop.
        view.play(info);
    }

    /**
     * Implements HippyViewBase so Hippy can keep its gesture dispatcher on the video view.
     */
    public static class HippyShortVideo extends ShortVideoView implements HippyViewBase {
        private NativeGestureDispatcher gestureDispatcher;

        public HippyShortVideo(Context context) {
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
