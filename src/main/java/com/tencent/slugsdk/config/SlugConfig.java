package com.tencent.slugsdk.config;

import android.content.Context;
import android.graphics.Color;

import com.tencent.slugsdk.BuildConfig;
import com.tencent.slugsdk.shortvideo.ShortVideoConfig;

/**
 * The SDK's settings: one instance for the process, filled by SlugWebAdapter.initSlugSDKConfig
 * and by each page from its launch extras. newSlugConfig runs on every page create and keeps the
 * values already held, so a page opened from another page still has the app ids and login; only
 * the close target (class to start, Unity message) is reset, as each page sets its own.
 */
public class SlugConfig {
    /**
     * Set by each web page from SlugUtil.sdkInDebug(); picks the test hosts of the video API.
     */
    public static boolean isTest = false;

    private static SlugConfig instance;

    private boolean newVersionSDK = true;
    private String qqAppId;
    private String wxAppId;
    private boolean initedService;
    private String openId;
    private int loginPlatformType;
    private int defaultOrientation = 3;
    private String jumpClassName;
    private boolean finishShouldSendMsgToGame;
    private String unityGameObjectName;
    private String unityMethodName;
    private int backgroundColor = Color.WHITE;
    private String videoKey = "";
    private int videoPlatForm;
    private String videoStdForm = "";

    public static synchronized SlugConfig getInstance() {
        if (instance == null) {
            instance = new SlugConfig();
        }
        return instance;
    }

    public static void newSlugConfig(Context context) {
        SlugConfig config = getInstance();
        config.jumpClassName = null;
        config.finishShouldSendMsgToGame = false;
        config.unityGameObjectName = null;
        config.unityMethodName = null;
    }

    /**
     * Login comes with the launch extras (SlugWebAdapter reads MSDK), so there is nothing more to
     * read here.
     */
    public void initMsdkInfo() {
    }

    /**
     * Whether pages use the newest web page code rather than the stable one.
     */
    public boolean isNewVersionSDK() {
        return newVersionSDK;
    }

    public String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public String getQqAppId() {
        return qqAppId;
    }

    public void setQqAppId(String qqAppId) {
        this.qqAppId = qqAppId;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public void setInitedService(boolean initedService) {
        this.initedService = initedService;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
        ShortVideoConfig.getInstance().openId = openId;
    }

    public int getLoginPlatformType() {
        return loginPlatformType;
    }

    public void setLoginPlatformType(int loginPlatformType) {
        this.loginPlatformType = loginPlatformType;
    }

    public int getDefaultOrientation() {
        return defaultOrientation;
    }

    public void setDefaultOrientation(int defaultOrientation) {
        this.defaultOrientation = defaultOrientation;
    }

    public String getJumpClassName() {
        return jumpClassName;
    }

    public void setJumpClassName(String jumpClassName) {
        this.jumpClassName = jumpClassName;
    }

    public boolean getFinishShouldSendMsgToGame() {
        return finishShouldSendMsgToGame;
    }

    public void setFinishShouldSendMsgToGame(boolean finishShouldSendMsgToGame) {
        this.finishShouldSendMsgToGame = finishShouldSendMsgToGame;
    }

    public String getUnityGameObjectName() {
        return unityGameObjectName;
    }

    public void setUnityGameObjectName(String unityGameObjectName) {
        this.unityGameObjectName = unityGameObjectName;
    }

    public String getUnityMethodName() {
        return unityMethodName;
    }

    public void setUnityMethodName(String unityMethodName) {
        this.unityMethodName = unityMethodName;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getDefaultBackgroundColor() {
        return Color.WHITE;
    }

    /**
     * The short-video SDK settings given to SlugWebAdapter.initSlugSDKConfig.
     */
    public void setVideoParams(String videoKey, int videoPlatForm, String videoStdForm) {
        this.videoKey = videoKey;
        this.videoPlatForm = videoPlatForm;
        this.videoStdForm = videoStdForm;
    }

    public String getVideoKey() {
        return videoKey;
    }

    public int getVideoPlatForm() {
        return videoPlatForm;
    }

    public String getVideoStdForm() {
        return videoStdForm;
    }
}
