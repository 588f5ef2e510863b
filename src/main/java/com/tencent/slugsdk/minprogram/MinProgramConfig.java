package com.tencent.slugsdk.minprogram;

/**
 * Init parameters of the page last opened from the game: the url's own query and the login query
 * MSDK added to it.
 */
public class MinProgramConfig {
    public static String openPageInitParams;
    public static String msdkLoginInfo;
}
