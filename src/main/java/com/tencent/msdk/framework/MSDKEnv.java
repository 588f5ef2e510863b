/*
 * Holds process-wide SDK state in one lazily created singleton: the current Activity and context,
 * the QQ and WeChat SDK handles, game build info and cached device identifiers. getInstance
 * registers the singleton as a sensitive-info observer and then pushes the current collection flag
 * and info into the QQ SDK, so later changes arrive through the two override methods. Version
 * lookups prefer gameInfo and fall back to a DeviceInfo built lazily from currentActivity, so
 * without an Activity that fallback yields nothing.
 */
package com.tencent.msdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.msdk.api.MSDKSensitive;
import com.tencent.msdk.api.MSDKSensitiveInterface;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.config.ConfigManager;
import com.tencent.msdk.framework.mlog.MLog;
import com.tencent.msdk.framework.tools.MSDKBeaconUtil;
import com.tencent.msdk.framework.tools.SettingDBHelper;
import com.tencent.msdk.qq.QQSdkTracer;
import com.tencent.msdk.sohotfix.MSDKHotfix;
import com.tencent.msdk.stat.DeviceInfo;
import com.tencent.msdk.tools.T;
import com.tencent.tauth.Tencent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类存放于MSDK生命周期相关的环境数据
 */
public class MSDKEnv implements MSDKSensitiveInterface {

    /**
     * Values here take priority over DeviceInfo: a version code of zero or more and a non-empty
     * version name are used as they are.
     */
    public MsdkBaseInfo gameInfo = new MsdkBaseInfo();
    // 保存最新的MSDK Activity
    public Activity currentActivity = null;

    // 保存最新的MSDK 上下文
    public Context application = null;

    // QQ SDK接口对象
    public Tencent qqApi = null;

    // 微信 SDK接口
    public IWXAPI wxApi = null;

    public CocosAdapter cocosAdapter = null;

    /**
     * Volatile so the double-checked locking in getInstance does not hand another thread a partly
     * constructed object.
     */
    private volatile static MSDKEnv instance = null;

    private volatile DeviceInfo deviceInfo = null;

    /**
     * Empty means not yet obtained; once filled, the getters return these without further lookups.
     */
    public String mQimei = "";
    public String mQimei36 = "";

    /**
     * Cache for getAppVersion; once non-empty it is not recomputed, even if gameInfo changes
     * later.
     */
    private String appVersion = "";

    private static boolean loadedSo = false;
    private static final String MSDK_VERSION = "3.3.321a";

    public Map<String, String> parseMiniParameters(Intent intent) {
        return Tencent.parseMiniParameters(intent);
    }

    private MSDKEnv() {
    }

    /**
     * Installs the QQ SDK trace logger only when stat logging is configured; a false result leaves
     * the logger untouched.
     */
    public void setQQSdkLog() {
        boolean enableDebug = ConfigManager.needStatLog(MSDKEnv.getInstance().application);
        Log.d("MSDK", "QQ opensdk enableDebug: " + enableDebug);
        if (enableDebug) {
            Tencent.setCustomLogger(new QQSdkTracer());
        }
    }

    @Override
    public void setCouldCollectSensitiveInfo(boolean couldCollectSensitiveInfo) {
        Log.d("MSDK", "Tencent SetCouldCollectSensitiveInfo " + couldCollectSensitiveInfo);
        // When collection is allowed the real device model is handed over, otherwise the literal
        // "disable" takes its place.
        Tencent.setIsPermissionGranted(couldCollectSensitiveInfo, couldCollectSensitiveInfo ? DeviceInfo.getModel() : "disable");
    }

    @Override
    public void setSensitiveInfo(String sensitiveInfo) {
        Log.d("MSDK", "MSDKEnv setSensitiveInfo");
        if (T.ckIsEmpty(sensitiveInfo)) {
            Log.d("MSDK", "SensitiveInfo is empty!");
            return;
        }
        try {
            JSONObject json = new JSONObject(sensitiveInfo);
            if (json.has("Model")) {
                String model = json.getString("Model");
                // The flag is read fresh from MSDKSensitive rather than passed in, so a model
                // supplied while collection is off becomes "disable". JSON without a Model key is
                // skipped silently.
                boolean couldCollectSensitiveInfo = MSDKSensitive.getCouldCollectSensitiveInfo();
                Tencent.setIsPermissionGranted(couldCollectSensitiveInfo, !couldCollectSensitiveInfo ? "disable" : model);
            }
        } catch (JSONException e) {
            Log.d("MSDK", "set SensitiveInfo error: " + e.getMessage());
        }
    }

    public static MSDKEnv getInstance() {
        if (null == instance) {
            synchronized (MSDKEnv.class) {
                if (null == instance) {
                    instance = new MSDKEnv();
                    // Registration comes before the two pushes so later changes reach this
                    // instance, while the pushes bring the QQ SDK in line with the state current
                    // at creation.
                    MSDKSensitive.RegistSensitiveObserver(instance);
                    instance.setCouldCollectSensitiveInfo(MSDKSensitive.getCouldCollectSensitiveInfo());
                    instance.setSensitiveInfo(MSDKSensitive.getSensitiveInfo());
                }
            }
        }

        return instance;
    }

    public static void tryLoadSo() {
        if (!loadedSo) {
            Log.d("MSDK", "MSDK try to load libMSDKSystem.so");
            MSDKHotfix.getInstance().loadSo();
            // Set only after loadSo returns, so if it throws, the next call tries again.
            loadedSo = true;
        } else {
            Log.d("MSDK", "libMSDKSystem.so have been loaded");
        }
    }

    /**
     * 版本信息由应用版本名和应用版本号组成，格式如:
     * 1.0.0.100
     */
    public String getAppVersion() {
        if (appVersion == null || appVersion.isEmpty()) {
            int appVer = MSDKEnv.this.getAppVersonCode();
            String gameName = MSDKEnv.this.getAppName();
            if (appVer >= 0) {
                appVersion = gameName + "." + appVer;
            } else {
                appVersion = gameName;
            }
        }

        return appVersion;
    }

    public int getAppVersonCode() {
        int appVersionCode = -1;
        // A negative configured code means unset. If getDeviceInfo returns null because no
        // Activity was set, the resulting exception is caught and -1 is returned.
        if (gameInfo == null || gameInfo.appVersionCode < 0) {
            try {
                appVersionCode = getDeviceInfo().getVersionCode();
            } catch (Exception e) {
                MLog.w(e);
            }
        } else {
            appVersionCode = gameInfo.appVersionCode;
        }
        return appVersionCode;
    }

    public String getAppName() {
        String appVersionName = "";
        // Same fallback as the version code, with an empty string as the failure result.
        if (gameInfo == null || gameInfo.appVersionName.isEmpty()) {
            try {
                appVersionName = getDeviceInfo().getVersionName();
            } catch (Exception e) {
                MLog.w(e);
            }
        } else {
            appVersionName = gameInfo.appVersionName;
        }

        return appVersionName;
    }

    public DeviceInfo getDeviceInfo() {
        // Without an Activity nothing can be built, so the cached object, possibly null, is
        // returned as is.
        if (null == currentActivity) {
            return deviceInfo;
        }

        if (null == deviceInfo) {
            synchronized (this) {
                if (null == deviceInfo) {
                    deviceInfo = new DeviceInfo(currentActivity);
                }
            }
        }
        return deviceInfo;
    }

    public String getQimei() {
        if (!T.ckIsEmpty(mQimei)) {
            return mQimei;
        }

        mQimei = SettingDBHelper.get("matId");
        if (!T.ckIsEmpty(mQimei)) {
            return mQimei;
        }
        // When neither the field nor the stored setting has a value, a request is started and
        // mQimei is returned as it stands when reqMatid returns; onSuccess stores the identifier
        // for later calls and a timeout changes nothing.
        MSDKBeaconUtil.reqMatid(new MSDKBeaconUtil.MatIdCallback() {
            @Override
            public void onSuccess(String qimei) {
                mQimei = qimei;
            }

            @Override
            public void onTimeout() {
            }
        });

        return mQimei;
    }

    public String getQimei36() {
        if (!T.ckIsEmpty(mQimei36)) {
            return mQimei36;
        }

        // Unlike getQimei there is no stored-setting step, and an empty callback result is
        // discarded.
        MSDKBeaconUtil.getQimei36(new MSDKBeaconUtil.MatIdCallback() {
            @Override
            public void onSuccess(String qimei36) {
                if (!T.ckIsEmpty(qimei36)) {
                    mQimei36 = qimei36;
                }
            }

            @Override
            public void onTimeout() {
            }
        });

        return mQimei36;
    }

    public float getScreenDpi() {
        return currentActivity.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     *   未知或其它:0
     *   横屏:2
     *   竖屏:1
     *
     */
    public int getScreenDirection() {
        ActivityInfo ai = null;
        try {
            // Reads the orientation declared for the Activity in the manifest, not the current
            // rotation; unspecified, sensor-driven and other values fall to 0, as does any
            // exception.
            ai = currentActivity.getPackageManager().getActivityInfo(currentActivity.getComponentName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == ai.screenOrientation
                        || ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == ai.screenOrientation
                        || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == ai.screenOrientation
                        || ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE == ai.screenOrientation) {
                    return 2;
                } else if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == ai.screenOrientation
                        || ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == ai.screenOrientation
                        || ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == ai.screenOrientation
                        || ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT == ai.screenOrientation
                ) {
                    return 1;
                }
            }

        } catch (Exception e) {
            MLog.w(e);
        }

        return 0;
    }

    public String getMSDKVersion() {
        return MSDK_VERSION;
    }
}
