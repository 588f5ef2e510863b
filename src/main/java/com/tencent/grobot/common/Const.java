/*
 * Gathers the shared constant values for the SDK: preference file and key names, data directory
 * names, the version string, service base addresses and request paths, broadcast action strings,
 * and pairs of error codes and messages. Nothing here is computed, and the private constructor
 * throws, so the class serves only as a holder of names.
 */
package com.tencent.grobot.common;

//常量定义
public class Const {
    public static final String SP_ARGS_MD5_MODULE = "md5_module_";
    public static final String SP_ARGS_URL_MODULE = "url_module_";// 这个模块对应的下载地址
    public static final String SP_ARGS_DEFAULT_MD5_MODULE = "default_md5_module_";// 默认小悦模块的md5
    public static final String SP_ARGS_DEFAULT_URL_MODULE = "default_url_module_";// 小悦模块的下载地址
    public static final String SP_ARGS_SYSTEM_VERSION = "system_version";
    public static final String SP_ARGS_DEVICE_BRAND = "device_brand";// 设备品牌
    public static final String SP_ARGS_SYSTEM_MODEL = "system_model";// 系统模型
    public static final String SP_ARGS_RUNNING_SYSTEM = "running_system";// 系统版本
    public static final String SP_ARGS_DEVICE_ID = "device_id";// 设备ID
    public static final String SP_ARGS_IS_NOTCH = "is_notch";// 是否刘海屏
    public static final String SP_ARGS_NOTCH_SIZE = "notch_size";// 刘海大小
    public static final String SP_ARGS_CHECK_SECURITY = "check_security";//是否有开启安全监测

    public static final String DIR_DATA = "grobot";
    public static final String DIR_PRELOAD = "preload";

    // 常量
    public static final String SP_SDK = "settings_grobot";
    /**
     * SP_SDK and PREFERENCE_NAME are different names, so preferences opened under one do not see
     * keys stored under the other.
     */
    public static final String PREFERENCE_NAME = "sharepefs_nb";
    public static final String ID_MODULE_XIAOYUE = "GRobotSDK";

    /**
     * This literal is separate from DeviceUtils.verName, and changing one does not change the
     * other.
     */
    public static final String VERSION = "3.12.0a";

    // 服务地址
    public static final String URL_BASE = "https://svc.alpha.example";
    /**
     * These type codes are strings, not ints, so compare them with equals.
     */
    public static final String URL_TYPE_DOWNLOADURL = "1";
    public static final String URL_TYPE_WEBURL = "2";
    public static final String URL_MODULE_LOCAL = "https://localhost?mid=xiaoyue";
    // 测试服务地址
    public static final String URL_BASE_TEST = "https://svc-staging.alpha.example";
    //安全校验
    public static final String URL_SECURITY = "https://tools.beta.example/allowlist";

    public static final String BROADCAST_ACTION_CLOSE = "com.tencent.grobot.internal.action_close"; // 退出GRobot的广播
    /**
     * Equal to the platform's standard configuration-changed intent action string, so a receiver
     * registered with it gets that system broadcast.
     */
    public static final String BROADCAST_ACTION_CONFIGURATION_CHANGE = "android.intent.action.CONFIGURATION_CHANGED"; // 配置改变

    // 模块下载v1，fetch地址
    public static final String URL_PATH_UPDATER_V1 = "/native/pack/url";
    // 模块下载v2，fetch地址
    public static final String URL_PATH_UPDATER_V2 = "/native/pack/nburl";

    // 错误码
    public static final int ERROR_CODE_NB_EMPTY_MODULE = 1102;
    /**
     * Each ERROR_CODE has an ERROR_MSG with the same suffix. The 110x codes cover module id,
     * fetch, download and init failures, and 1201 covers a missing view; keep each pair together
     * when reporting.
     */
    public static final String ERROR_MSG_NB_EMPTY_MODULE = "moduleId/moduleName is empty";
    public static final int ERROR_CODE_NB_FETCH_FAILED = 1103;
    public static final String ERROR_MSG_NB_FETCH_FAILED = "fetch url failed";
    public static final int ERROR_CODE_NB_DOWNLOAD_FAILED = 1104;
    public static final String ERROR_MSG_NB_DOWNLOAD_FAILED = "fetch url parse respone";
    public static final int ERROR_CODE_NB_INIT_FAILED = 1105;
    public static final String ERROR_MSG_NB_INIT_FAILED = "sdk init failed";

    public static final int ERROR_CODE_NB_NO_VIEW = 1201;
    public static final String ERROR_MSG_NB_NO_VIEW = "NBView not exist";

    public static final String pubKeyStr = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDGpFRfh2wg2khc5D6Ae725MGHvIlhjMpCouGHB0Aeqou23P4IV9zHeRDh1Oa7J3vwpo+L+F/F88+iNXzsB7LIZHhziXqRvnMSFqtYnYwQrD4/GfIelTPAOoZpBJJr8Y7u9J+zB/BDGcoR4XlCm3YuqFOrgXjXqUW8hcdRhpuaSkwIDAQAB";

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private Const() {
        throw new UnsupportedOperationException("Can not create an object.");
    }


}
