/*
 * Builds a ConfigBean from a module folder's module_config.json, filling in any bundle entry names
 * the config leaves out according to which bundle generation the folder holds. Failures are
 * reported through errorCode, not thrown.
 */
package com.tencent.up.nb.core.manager;

import android.text.TextUtils;

import com.tencent.mtt.hippy.utils.FileUtils;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

/**
 * 负责模块相关文件管理操作;
 */

public class ResFileManager {
    private static final String TAG = "ResFileManager";

    /**
     * @param modulePath　业务模块的本地路径
     */
    public static ConfigBean getConfig(String modulePath) {
        ConfigBean configBean = new ConfigBean();
        // Paths are joined by plain concatenation: modulePath /data/m/ gives
        // /data/m/module_config.json, while /data/m would give /data/mmodule_config.json.
        final String configStr = FileUtils.readFile(modulePath + NBConstant.CONFIG_FILE);
        // If the V2 base bundle is present, the module is taken as the newer Hippy layout, which
        // sets the default entry names below.
        boolean isNewHippyVersion = FileUtil.fileIsExists(modulePath + NBConstant.BASE_JSBUNDLE_FILE_V2);
        TLog.d(TAG, "getConfig, isNewHippyVersion=" + isNewHippyVersion);
        // A missing or empty config yields error 1003, with every other field left at its
        // ConfigBean default.
        if (TextUtils.isEmpty(configStr)) {
            configBean.errorCode = NBConstant.ERROR_CODE_BUNDLE_FILE_NOT_EXIST;
            return configBean;
        }
        try {
            // Only this parse can throw here, since the opt getters return defaults; invalid JSON
            // yields error 1002 and leaves the other fields at their defaults.
            JSONObject json = new JSONObject(configStr);
            configBean.moduleId = json.optString("moduleId");
            configBean.version = json.optInt("version");
            configBean.title = json.optString("title");
            configBean.webUrl = json.optString("webUrl");
            configBean.expiredTime = json.optInt("expiredTime");
            configBean.miniSdkVersion = json.optInt("miniSdkVersion");
            configBean.secret = json.optString("secret");
            String baseEntry = json.optString("baseEntry");

            // optString returns an empty string for a missing key, so absent and blank entries
            // both take the defaults: V2 names when the vendor bundle exists, otherwise V1. A
            // non-empty value is used as given.
            if (TextUtils.isEmpty(baseEntry)) {
                if (isNewHippyVersion) {
                    configBean.baseEntry = NBConstant.BASE_JSBUNDLE_FILE_V2;
                } else {
                    configBean.baseEntry = NBConstant.BASE_JSBUNDLE_FILE_V1;
                }
            } else {
                configBean.baseEntry = baseEntry;
            }

            String businessEntry = json.optString("businessEntry");
            if (TextUtils.isEmpty(businessEntry)) {
                if (isNewHippyVersion) {
                    configBean.businessEntry = NBConstant.PAGE_JSBUNDLE_FILE_V2;
                } else {
                    configBean.businessEntry = NBConstant.PAGE_JSBUNDLE_FILE_V1;
                }
            } else {
                configBean.businessEntry = businessEntry;
            }
        } catch (Exception e) {
            TLog.e(TAG, "getConfig " + e);
            configBean.errorCode = NBConstant.ERROR_CODE_BUNDLE_LOAD_ERROR;
        }
        return configBean;
    }
}
