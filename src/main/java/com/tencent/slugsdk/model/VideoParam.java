package com.tencent.slugsdk.model;

/**
 * What IPlayVideo.play plays: the video id, its platform, the definition label and whether to
 * loop.
 */
public class VideoParam {
    public String vid;
    public int platform;
    public String videoDefine;
    public boolean loopback;
}
