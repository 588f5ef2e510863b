package com.tencent.grobot.pack;

/**
 * <p>
 * 小包监听接口
 */

public interface PackListener {
    @SuppressWarnings("unused") int CODE_SUCCESS = 0;
    /**
     * Loaders also pass HTTP result codes or server errCode values through this same parameter.
     */
    int CODE_DATA_ERROR = -1;

    /**
     * 接收小包数据
     *
     * @param loader    加载器
     * @param code      结果
     * @param pack      包数据
     * @param isForced  是否强制更新标记
     */
    void onReceivePackInfo(IPackLoader loader, int code, PackageInfo pack, boolean isForced);
}
