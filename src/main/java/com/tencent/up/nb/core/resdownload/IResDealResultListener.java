package com.tencent.up.nb.core.resdownload;

/**
 * 资源包处理监听，主要用于对资源包下载结果的监听
 * 
 *
 */
public interface IResDealResultListener {
    /**
     * 资源包下载完成
     * @param url 资源url
     * @param resultCode 结果码，>=0 为成功，其他失败：{@class ResDownloadTask#STATE_FILE_DOWNLOAD_CHECKED}
     * @param path 本地路径
     */
    void onResDownloadFinish(String url, int resultCode, String path);
}
