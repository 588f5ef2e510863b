/*
 * Plain data holder for one short video: display text and images, size, share and like counts, the
 * liked flag, an attached player, a mode value defaulting to 2, and its chat messages.
 */
package com.tencent.slugsdk.shortvideo.bean;

import com.tencent.slugsdk.danmu.bean.ChatMsg;
import com.tencent.slugsdk.shortvideo.ShortVideoPlayer;

import java.util.LinkedList;
import java.util.List;

public class VideoInfo {
    public String coverUrl;
    public String desc;
    public int height;     //视频高度
    public int width;      //视频宽度
    public int shareCount;//分享次数
    public int likeCount;//点赞次数
    public String videoId;

    public String title;
    public String userName;
    public String userAvatar;
    public String vid;
    public boolean liked;

    public ShortVideoPlayer shortVideoPlayer;

    public int mode = 2;
    /**
     * Starts as an empty list, not null, so callers can add messages without a check.
     */
    public List<ChatMsg> chatMsgList = new LinkedList<>();
}
