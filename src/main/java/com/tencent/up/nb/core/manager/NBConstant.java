/*
 * Shared constants: module error codes 1000 to 1009, the config file name, base and page bundle
 * names in a V1 and a V2 form, cache location modes, and status codes 2000 and 2001.
 */
package com.tencent.up.nb.core.manager;

/**
 *  常量静态类.
 */

public class NBConstant {

    /**模块初始化错误码*/
    public static final int ERROR_CODE_BUNDLE_NOT_SUPPORT = 1000;
    public static final int ERROR_CODE_BUNDLE_PARAM_INVALID = 1001;
    public static final int ERROR_CODE_BUNDLE_LOAD_ERROR = 1002;
    public static final int ERROR_CODE_BUNDLE_FILE_NOT_EXIST = 1003;
    public static final int ERROR_CODE_BUNDLE_DOWNLOAD_ERROR = 1004;
    public static final int ERROR_CODE_BUNDLE_MODULE_NAME_EMPTY = 1005;
    public static final int ERROR_CODE_BUNDLE_RENDERING_ERROR = 1006;
    public static final int ERROR_CODE_BUNDLE_CHECK_ERROR = 1007;
    public static final int ERROR_CODE_JS_EXCEPTION = 1008;
    public static final int ERROR_CODE_RENDER_MODULE_NOT_EXIST = 1009;

    /**
     * Returned to JS by getNBCoreVersion.
     */
    public static final int VERSION = 1;
    /**
     * ResFileManager appends this directly to a module path, so that path must end with a
     * separator.
     */
    public static final String CONFIG_FILE = "module_config.json";
    public static final String BASE_JSBUNDLE_FILE_V1 = "base.android.jsbundle";
    public static final String PAGE_JSBUNDLE_FILE_V1 = "index.android.jsbundle";

    /**
     * ResFileManager picks the V2 names when vendor.android.js exists in the module folder and the
     * config gives no entry.
     */
    public static final String BASE_JSBUNDLE_FILE_V2 = "vendor.android.js";
    public static final String PAGE_JSBUNDLE_FILE_V2 = "index.android.js";

    public static final int DEFAULT_PACKAGE_CACHE_NONE = 0;
    public static final int DEFAULT_PACKAGE_CACHE_ASSET = 1;
    public static final int DEFAULT_PACKAGE_CACHE_SDCARD = 2;

    public static final int CODE_MODULE_INITIALIZED = 2000; //hippy引擎初始化完成
    public static final int CODE_MODULE_LOAD_COMPLETE = 2001; //加载完成
}
