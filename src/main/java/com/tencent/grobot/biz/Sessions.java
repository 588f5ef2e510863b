/*
 * Picks the business class for a session by its runtime type, and keeps a process-wide map of
 * sessions by string key in a lazily created singleton.
 */
package com.tencent.grobot.biz;

import com.tencent.grobot.biz.gcloud.GCloudBusiness;
import com.tencent.grobot.biz.gcloud.GCloudSession;
import com.tencent.grobot.biz.other.OtherBusiness;
import com.tencent.grobot.biz.other.OtherSession;
import com.tencent.grobot.biz.xy.XYBusiness;
import com.tencent.grobot.biz.xy.XYSession;

import java.util.HashMap;
import java.util.Map;

public class Sessions {

    public static final String CURRENT_SESSION = "current_session";
    private final Map<String, Session> maps = new HashMap<>();

    private Sessions() {
    }

    /**
     * OtherSession and XYSession get their own businesses. Everything else is cast to
     * GCloudSession, so null yields a GCloudBusiness with a null session and any other subclass
     * throws ClassCastException.
     */
    public static SessionBusiness newBusiness(Session session) {
        if (session instanceof OtherSession) {
            return new OtherBusiness((OtherSession) session);
        }
        if (session instanceof XYSession) {
            return new XYBusiness((XYSession) session);
        }
        return new GCloudBusiness((GCloudSession) session);
    }

    public static void put(String key, Session session) {
        Holder.INSTANCE.maps.put(key, session);
    }

    public static Session get(String key) {
        return Holder.INSTANCE.maps.get(key);
    }

    /**
     * The holder class defers creating the instance until put or get first touches it.
     */
    private static final class Holder {
        static final Sessions INSTANCE = new Sessions();
    }
}
