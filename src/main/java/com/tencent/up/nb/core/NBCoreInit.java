package com.tencent.up.nb.core;

import android.content.Context;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.LogInterface;

import java.util.ArrayList;

/**
 * NativeBundle初始化
 */
public class NBCoreInit {

    /**
     * sdk初始化，必须在使用时之前调用
     *
     * @param context
     * @param fsDataDir 文件系统保存的数据目录dataDir下面的
     * @param moduleId  当前业务主模块id
     * @param isDebug   是否是debug模式
     */
    public static void initSDK(Context context, String fsDataDir, String moduleId, boolean isDebug, ArrayList<HippyAPIProvider> hippyAPIProviders) {

        // Empty log tag and null interface keep the existing log setup.
        initSDK(context, fsDataDir, moduleId, isDebug, hippyAPIProviders, "", null);
    }

    /**
     * sdk初始化，必须在使用时之前调用
     *
     * @param context
     * @param fsDataDir 文件系统保存的数据目录dataDir下面的
     * @param moduleId  当前业务主模块id
     * @param isDebug   是否是debug模式
     * @param logTag    日志源/tag
     * @param logInterface   日志接口类
     */
    public static void initSDK(Context context, String fsDataDir, String moduleId, boolean isDebug, ArrayList<HippyAPIProvider> hippyAPIProviders, String logTag, LogInterface logInterface) {

        // Defaults to package type 1 and an empty SD directory.
        initSDK(context, fsDataDir, moduleId, isDebug, 1, "", hippyAPIProviders, logTag, logInterface);
    }

    /**
     * sdk初始化，必须在使用时之前调用
     *
     * @param context
     * @param fsDataDir      文件系统保存的数据目录dataDir下面的
     * @param moduleId       当前业务主模块id
     * @param isDebug        是否是debug模式
     * @param packageType    jsbundle包类型
     * @param packageSDDir   jsbundle路径
     * @param hippyAPIProviders   hippy ui组件库
     * @param logTag    日志源/tag
     * @param logInterface   日志接口类
     */
    public static void initSDK(Context context, String fsDataDir, String moduleId, boolean isDebug, int packageType, String packageSDDir, ArrayList<HippyAPIProvider> hippyAPIProviders, String logTag, LogInterface logInterface) {

        // The resource manager is set up before the global settings are stored.
        ResManager.getInstance().init(context, "jsbundle", fsDataDir);

        GlobalUtil.getInstance().defaultModuleID(moduleId);

        GlobalUtil.getInstance().setDebug(isDebug);

        GlobalUtil.getInstance().defaultPackageType(packageType);

        GlobalUtil.getInstance().defaultPackageSDDir(packageSDDir);

        // A null list leaves any earlier registered packages in place. NBBaseFragment reads them
        // through getHippyPackages.
        if (hippyAPIProviders != null) {
            GlobalUtil.getInstance().setHippyPackages(hippyAPIProviders);
        }


        // The tag is only applied together with a non-null log interface.
        if (logInterface != null) {

            GlobalUtil.getInstance().setLogInterface(logTag, logInterface);
        }
    }
}
