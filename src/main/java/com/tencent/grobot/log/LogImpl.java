/*
 * Forwards each log level to CoralLog and adds two static checks. Both checks read the debugLog
 * value of the session stored under "current_session".
 */
package com.tencent.grobot.log;

import com.tencent.coral.log.CoralLog;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.common.Debug;
import com.tencent.up.nb.core.utils.LogInterface;

public class LogImpl implements LogInterface {

    public static boolean debugSwitch = false;

    @Override
    public void v(String tag, String m) {
        CoralLog.v(tag, m);
    }

    @Override
    public void i(String tag, String m) {
        CoralLog.i(tag, m);
    }

    @Override
    public void d(String tag, String m) {
        CoralLog.d(tag, m);
    }

    @Override
    public void w(String tag, String m) {
        CoralLog.w(tag, m);
    }

    @Override
    public void e(String tag, String m) {
        CoralLog.e(tag, m);
    }

    /**
     * True when that session is an XYBaseSession whose debugLog is 1, or when debugSwitch or
     * Debug.isLog() is true. A missing session or one of another type adds nothing to the result.
     */
    public static boolean isDebug() {
        Session session = Sessions.get("current_session");
        boolean isDebug = (session instanceof XYBaseSession &&
                ((XYBaseSession) session).debugLog() == 1);
        return isDebug || debugSwitch || Debug.isLog();
    }

    /**
     * True only when that session is an XYBaseSession whose debugLog is 2; any other session, or
     * none, gives false.
     */
    public static boolean isDisableLogToFile() {
        Session session = Sessions.get("current_session");
        return session instanceof XYBaseSession &&
                ((XYBaseSession) session).debugLog() == 2;
    }
}
