/*
 * Holds the parsed open request for one module. Its type decides how the pack is found: a direct
 * url and md5, or a requestUrl to query. cacheUrl and cacheMd5 name the pack that OtherBusiness
 * shows. parse() builds the object from JSON and rejects anything incomplete, and the Parcel
 * constructor and writeToParcel carry the extra fields after the base Session fields.
 */
package com.tencent.grobot.biz.other;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionsException;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class OtherSession extends Session {
    private static final String TAG = "OtherSessions";

    /**
     * TYPE_INVALID is the default and is never accepted by parse; only 0 and 1 pass.
     */
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_NO_REQUEST = 0;
    public static final int TYPE_REQUEST = 1;

    public static final Parcelable.Creator<OtherSession> CREATOR = new Parcelable.Creator<OtherSession>() {
        @Override
        public OtherSession createFromParcel(Parcel in) {
            return new OtherSession(in);
        }

        @Override
        public OtherSession[] newArray(int size) {
            return new OtherSession[size];
        }
    };

    /**
     * Defaults are non-null empty strings so TextUtils.isEmpty checks work before anything is set.
     */
    private int type = TYPE_INVALID;
    private String requestUrl = "";
    /**
     * Empty until OtherBusiness loads a stored pack or stores a finished download; show() displays
     * exactly this pair.
     */
    private String cacheUrl = "";
    private String cacheMd5 = "";

    /**
     * Only parse() builds sessions this way, so every instance it returns has passed its checks.
     */
    private OtherSession() {

    }

    /**
     * Reads in the same order writeToParcel writes: base fields, then type, requestUrl, cacheUrl,
     * cacheMd5. Changing one side without the other shifts every later field.
     */
    private OtherSession(Parcel in) {
        super(in);
        type = in.readInt();
        requestUrl = in.readString();
        cacheUrl = in.readString();
        cacheMd5 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
        dest.writeString(requestUrl);
        dest.writeString(cacheUrl);
        dest.writeString(cacheMd5);
    }

    public void type(int type) {
        this.type = type;
    }

    public int type() {
        return type;
    }

    public void requestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String requestUrl() {
        return requestUrl;
    }

    public void cacheUrl(String cacheUrl) {
        this.cacheUrl = cacheUrl;
    }

    public String cacheUrl() {
        return cacheUrl;
    }

    public void cacheMd5(String cacheMd5) {
        this.cacheMd5 = cacheMd5;
    }

    public String cacheMd5() {
        return cacheMd5;
    }

    /**
     * Every failure, including malformed JSON, becomes SessionsException(0), which
     * OtherBusiness.open turns into code 1102.
     */
    public static OtherSession parse(String json) throws SessionsException {
        OtherSession session = new OtherSession();
        try {
            JSONObject jO = new JSONObject(json);
            session.moduleName(jO.optString("moduleName", ""));
            session.moduleId(jO.optString("moduleId", ""));
            // A missing or null isLandscape leaves the base default. Any present value other than
            // 1, such as 0 or 2, sets false.
            if (!jO.isNull("isLandscape")) {
                session.isLandscape(jO.optInt("isLandscape") == 1);
            }
            // moduleId and moduleName are both required before the type is even looked at.
            if (TextUtils.isEmpty(session.moduleId()) || TextUtils.isEmpty(session.moduleName())) {
                throw new SessionsException(0);
            }
            // A missing type gives TYPE_INVALID and falls to the final throw. Type 0 needs both
            // url and md5; type 1 needs requestUrl; params is optional for both.
            session.type(jO.optInt("type", TYPE_INVALID));
            session.params(jO.optString("params", ""));
            if (session.type() == TYPE_NO_REQUEST) {
                session.url(jO.optString("url", ""));
                session.md5(jO.optString("md5", ""));
                if (TextUtils.isEmpty(session.url()) || TextUtils.isEmpty(session.md5())) {
                    throw new SessionsException(0);
                }
            } else if (session.type() == TYPE_REQUEST) {
                session.requestUrl(jO.optString("requestUrl", ""));
                if (TextUtils.isEmpty(session.requestUrl())) {
                    throw new SessionsException(0);
                }
            } else {
                throw new SessionsException(0);
            }
        } catch (JSONException ex) {
            TLog.d(TAG, "parse failed."+ex);
            throw new SessionsException(0);
        }
        return session;
    }

    @Override
    public String toString() {
        return "OtherSession{" +
                "type=" + type +
                ", requestUrl='" + requestUrl + '\'' +
                ", cacheUrl='" + cacheUrl + '\'' +
                ", cacheMd5='" + cacheMd5 + '\'' +
                "} " + super.toString();
    }
}
