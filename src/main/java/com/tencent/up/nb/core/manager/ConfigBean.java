package com.tencent.up.nb.core.manager;

/**
 * Module settings read from module_config.json. errorCode stays 0 when the read succeeds.
 */
public class ConfigBean {
    public String moduleId; //模块ID
    public int version; // 模块当前本地版本号
    public String title; // 模块标题
    public String webUrl; // 模块在web端的地址
    /**
     * getConfig overwrites this with optInt, so a missing key gives 0 rather than 2, and fractions
     * are dropped.
     */
    public float expiredTime = 2; // 配置文件过期时间，默认2
    public String baseEntry = NBConstant.BASE_JSBUNDLE_FILE_V1; // 基础库文件名
    public String businessEntry = NBConstant.PAGE_JSBUNDLE_FILE_V1; // 业务页面文件名
    public int miniSdkVersion; // 最小运行SDK版本号
    public String path; // 模块的本地目录
    public boolean requireDownload; //是否需要下载远程文件
    public String secret; //token
    public int errorCode;
}
