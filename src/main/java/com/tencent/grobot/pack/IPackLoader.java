/*
 * Base for loaders that fetch package metadata: subclasses implement request() and report each
 * outcome through callListener, which forwards the code, PackageInfo and forced flag to the
 * registered PackListener.
 */
package com.tencent.grobot.pack;

/**
 * <p>
 * 小包加载接口
 */
public abstract class IPackLoader {
    protected final String gameId;
    protected final String openId;
    protected final boolean isDebug;
    protected PackListener listener = null;

    protected IPackLoader(String gameId, String openId, boolean isDebug) {
        this.gameId = gameId;
        this.openId = openId;
        this.isDebug = isDebug;
    }

    /**
     * 异步检查并下载小包数据
     */
    public abstract void request();

    public void listener(PackListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the result when no listener is set, so listener() must be called before request().
     */
    protected void callListener(int code, PackageInfo info, boolean forced) {
        if (this.listener != null) {
            this.listener.onReceivePackInfo(this, code, info, forced);
        }
    }
}
