package com.tencent.grobot.biz;

public interface BusinessListener<T extends Session> {

    int DOWNLOAD_STATE_FAILED = -1;
    int DOWNLOAD_STATE_ALREADY_EXISTS = 0;
    int DOWNLOAD_STATE_DONE = 1;

    /**
     * 下载回调
     *
     * @param session session
     * @param state   state
     */
    void onDownload(T session, int state);
}
