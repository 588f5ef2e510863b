package com.tencent.slugsdk.shortvideo;

import com.tencent.slugsdk.minprogram.MinProgramConfig;
import com.tencent.slugsdk.util.SlugUtil;

/**
 * What the short-video API requests carry besides their own values.
 */
public class ShortVideoConfig {
    private static final ShortVideoConfig instance = new ShortVideoConfig();
    private static final String GAME = "codm";

    /**
     * The last non-zero "state" a response gave; sent back with the next recommendation request.
     */
    public int state;
    /**
     * 0 until the first recommendation, like or share request has been built, then 1.
     */
    public int firstEntry;
    /**
     * The player's openid, set with SlugConfig.setOpenId.
     */
    public String openId;

    public static ShortVideoConfig getInstance() {
        return instance;
    }

    /**
     * The login query MSDK added to the page url (bare k=v pairs), or the openid alone when the
     * page was opened without MSDK.
     */
    public String getLoginStatus() {
        if (SlugUtil.strNotEmpty(MinProgramConfig.msdkLoginInfo)) {
            return MinProgramConfig.msdkLoginInfo;
        }
        return "openid=" + (openId == null ? "" : openId);
    }

    public String getGame() {
        return GAME;
    }
}
