/*
 * Logging sink with one method per level from verbose to error, each taking a tag and message.
 */
package com.tencent.up.nb.core.utils;

/**
 * 日志打印接口
 */

public interface LogInterface {
    public void v(String tag, String msg);

    public void d(String tag, String msg);

    public void i(String tag, String msg);

    public void w(String tag, String msg);

    public void e(String tag, String msg);
}
