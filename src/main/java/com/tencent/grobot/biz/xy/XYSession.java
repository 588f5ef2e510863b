/*
 * Holds the login and user parameters of an XY session as one Parcelable object. It is built
 * either by parse from a JSON string or by the Parcel constructor, and is written back out by
 * writeToParcel. After construction, loginInfo and userInfo copy its values, and those of
 * XYBaseSession, into fresh XYLoginInfo and XYUserInfo objects. checkValuePassed accepts the
 * session only when gameId and openid are both non-empty. The fields declared here are read and
 * written in a fixed Parcel order that follows the base class's own fields.
 */
package com.tencent.grobot.biz.xy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.grobot.biz.SessionsException;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class XYSession extends XYBaseSession {
    /**
     * Android rebuilds sessions through this creator, which hands the Parcel to the Parcel
     * constructor so reads stay in the order writeToParcel used.
     */
    public static final Parcelable.Creator<XYSession> CREATOR = new Parcelable.Creator<XYSession>() {
        @Override
        public XYSession createFromParcel(Parcel source) {
            return new XYSession(source);
        }

        @Override
        public XYSession[] newArray(int size) {
            return new XYSession[size];
        }
    };
    private static final String TAG = "XYSession";
    /**
     * Defaults of "" and 0 or false remain whenever parse finds a key absent or JSON null, so an
     * unset openid stays empty and fails checkValuePassed.
     */
    private String openid = "";
    private int timestamp;
    private int shareVoice = 0;
    private int sceneCode = 0;
    private int heroId = 0;
    private int msdkChannelId = 0;
    private int msdkGameId = 0;
    private String msdkSigKey = "";
    private String msdkToken = "";
    private int msdkVer = 0;
    private boolean isQQLogin = false;
    private boolean isWXLogin = false;
    private String greeting = "";

    public XYSession() {
    }

    /**
     * Reads must mirror writeToParcel exactly: super(in) first, because the base fields are
     * written first, then these fields in the same sequence. A field added in one place but not
     * the other shifts every later read.
     */
    public XYSession(Parcel in) {
        super(in);
        openid = in.readString();
        timestamp = in.readInt();
        shareVoice = in.readInt();
        sceneCode = in.readInt();
        heroId = in.readInt();
        msdkChannelId = in.readInt();
        msdkGameId = in.readInt();
        msdkSigKey = in.readString();
        msdkToken = in.readString();
        msdkVer = in.readInt();
        // Booleans travel as ints, and only 1 reads back as true.
        isQQLogin = in.readInt() == 1;
        isWXLogin = in.readInt() == 1;
        greeting = in.readString();
    }

    /**
     * Each key is copied only when present and not JSON null, so missing keys keep the defaults
     * above. The opt getters and isNull do not throw, so only the JSONObject constructor can fail;
     * malformed text is logged and an all-default session is returned instead of an exception.
     */
    public static XYSession parse(String paramString) throws SessionsException {
        XYSession session = new XYSession();
        try {
            JSONObject result = new JSONObject(paramString);
            if (!result.isNull("gameId")) {
                session.gameId = result.optString("gameId", "");
            }

            if (!result.isNull("platId")) {
                // optInt also coerces numeric strings, so "platId":"3" gives 3, while a
                // non-numeric value gives 0.
                session.platId = result.optInt("platId");
            }

            if (!result.isNull("systemId")) {
                // The fallback 1 applies only when systemId is present but not convertible to an
                // int; an absent key leaves the base class default untouched.
                session.systemId = result.optInt("systemId", 1);
            }

            if (!result.isNull("areaId")) {
                session.areaId = result.optInt("areaId");
            }

            if (!result.isNull("partitionId")) {
                session.partitionId = result.optString("partitionId", "");
            }

            if (!result.isNull("roleId")) {
                session.roleId = result.optString("roleId", "");
            }

            if (!result.isNull("sig")) {
                session.sig = result.optString("sig", "");
            }

            if (!result.isNull("appId")) {
                session.appid = result.optString("appId", "");
            }

            // Several JSON keys differ from the field names: openId fills openid, appId fills
            // appid and timeStamp fills timestamp.
            if (!result.isNull("openId")) {
                session.openid = result.optString("openId", "");
            }

            if (!result.isNull("timeStamp")) {
                session.timestamp = result.optInt("timeStamp");
            }

            if (!result.isNull("msdkEncodeParam")) {
                session.msdkEncodeParam = result.optString("msdkEncodeParam", "");
            }
            if (!result.isNull("headerUrlStr")) {
                session.headerUrlStr = result.optString("headerUrlStr", "");
            }

            if (!result.isNull("question")) {
                session.question = result.optString("question", "");
            }

            if (!result.isNull("enc")) {
                session.enc = result.optInt("enc");
            }

            if (!result.isNull("loginType")) {
                session.loginType = result.optInt("loginType");
            }

            if (!result.isNull("accessToken")) {
                session.accessToken = result.optString("accessToken", "");
            }

            if (!result.isNull("gameCode")) {
                session.gameCode = result.optString("gameCode", "");
            }

            if (!result.isNull("shareVoice")) {
                session.shareVoice = result.optInt("shareVoice");
            }

            if (!result.isNull("debug")) {
                session.debug = result.optInt("debug");
            }

            if (!result.isNull("debugLog")) {
                session.debugLog = result.optInt("debugLog");
            }

            if (!result.isNull("openNB")) {
                // openNB and newActivity go through base setters instead of fields; only the value
                // 1 turns them on.
                session.debugNB(result.optInt("openNB") == 1);
            }

            if (!result.isNull("sceneCode")) {
                session.sceneCode = result.optInt("sceneCode");
            }

            if (!result.isNull("heroId")) {
                session.heroId = result.optInt("heroId");
            }

            if (!result.isNull("ext")) {
                session.ext = result.optString("ext", "");
            }

            if (!result.isNull("scene")) {
                session.scene = result.optString("scene", "");
            }

            if (!result.isNull("msdkGameId")) {
                session.msdkGameId = result.optInt("msdkGameId");
            }

            // channelId and token fill msdkChannelId and msdkToken; the JSON names carry no msdk
            // prefix.
            if (!result.isNull("channelId")) {
                session.msdkChannelId = result.optInt("channelId");
            }
            if (!result.isNull("msdkSigKey")) {
                session.msdkSigKey = result.optString("msdkSigKey", "");
            }

            if (!result.isNull("token")) {
                session.msdkToken = result.optString("token", "");
            }

            if (!result.isNull("msdkVer")) {
                session.msdkVer = result.optInt("msdkVer");
            }

            if (!result.isNull("qqLogin")) {
                // Only 1 means true, so "qqLogin":2 leaves isQQLogin false.
                session.isQQLogin = result.optInt("qqLogin") == 1;
            }

            if (!result.isNull("wxLogin")) {
                session.isWXLogin = result.optInt("wxLogin") == 1;
            }

            if (!result.isNull("newActivity")) {
                session.isNewActivity(result.optInt("newActivity") == 1);
            }

            if (!result.isNull("greeting")) {
                session.greeting = result.optString("greeting", "");
            }

            // The raw string is always stored through oriented(); only "hz" and "vt" also set the
            // landscape flag, and any other value leaves the flag as it was.
            if (!result.isNull("oriented")) {
                String orientation = result.optString("oriented", "");
                session.oriented(orientation);
                if (!TextUtils.isEmpty(orientation)) {
                    if ("hz".equals(orientation)) {
                        //横竖屏字段
                        session.isLandscape(true);
                    } else if ("vt".equals(orientation)) {
                        session.isLandscape(false);
                    }
                }
            }

            // Processed after oriented, so it overrides it: "oriented":"hz" together with
            // "isLandscape":0 ends as portrait.
            if (!result.isNull("isLandscape")) {
                // 优先使用isLandscape
                session.isLandscape(result.optInt("isLandscape") == 1);
            }

            if (!result.isNull("msdkEnv")) {
                session.msdkEnv = result.optInt("msdkEnv");
            }

            if (!result.isNull("notbs")) {
                // The JSON key notbs fills tbsDisable, and 0 is used when the value cannot be read
                // as an int.
                session.tbsDisable = result.optInt("notbs", 0);
            }

        } catch (JSONException e) {
            TLog.d(TAG, "parse failed." + e);
        }

        return session;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, then these in the order the Parcel constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(openid);
        dest.writeInt(timestamp);
        dest.writeInt(shareVoice);
        dest.writeInt(sceneCode);
        dest.writeInt(heroId);
        dest.writeInt(msdkChannelId);
        dest.writeInt(msdkGameId);
        dest.writeString(msdkSigKey);
        dest.writeString(msdkToken);
        dest.writeInt(msdkVer);
        dest.writeInt(isQQLogin ? 1 : 0);
        dest.writeInt(isWXLogin ? 1 : 0);
        dest.writeString(greeting);
    }

    @Override
    public String toString() {
        // Lists the fields of this class first, then appends the base class's toString.
        return "XYSession{" +
                "openid='" + openid + '\'' +
                ", timestamp=" + timestamp +
                ", shareVoice=" + shareVoice +
                ", sceneCode=" + sceneCode +
                ", heroId=" + heroId +
                ", msdkChannelId=" + msdkChannelId +
                ", msdkGameId=" + msdkGameId +
                ", msdkSigKey='" + msdkSigKey + '\'' +
                ", msdkToken='" + msdkToken + '\'' +
                ", msdkVer=" + msdkVer +
                ", isQQLogin=" + isQQLogin +
                ", isWXLogin=" + isWXLogin +
                ", greeting='" + greeting + '\'' +
                "} " + super.toString();
    }

    /**
     * 返回用户openid
     */
    @Override
    public String openid() {
        return openid;
    }

    /**
     * 时间戳
     */
    public int timestamp() {
        return timestamp;
    }

    /**
     * 语音开关
     */
    public int shareVoice() {
        return shareVoice;
    }

    /**
     * 场景码
     */
    public int sceneCode() {
        return sceneCode;
    }

    /**
     * 英雄id
     */
    public int heroId() {
        return heroId;
    }

    /**
     * msdk相关参数
     */
    public int msdkChannelId() {
        return msdkChannelId;
    }

    public int msdkGameId() {
        return msdkGameId;
    }

    public String msdkSigKey() {
        return msdkSigKey;
    }

    /**
     * msdk token
     */
    public String msdkToken() {
        return msdkToken;
    }

    /**
     * msdk version
     */
    public int msdkVer() {
        return msdkVer;
    }

    public boolean isQQLogin() {
        return isQQLogin;
    }

    public boolean isWXLogin() {
        return isWXLogin;
    }

    public String greeting() {
        return greeting;
    }

    @Override
    public XYLoginInfo loginInfo() {
        // Builds a new XYLoginInfo on each call from the current fields, so later changes to the
        // session are not reflected in an object already returned.
        XYLoginInfo mXYLoginInfo = new XYLoginInfo();
        mXYLoginInfo.appId = appid();
        mXYLoginInfo.token = accessToken();
        mXYLoginInfo.sig = sig();
        mXYLoginInfo.loginType = loginType();
        mXYLoginInfo.enc = enc();

        // The ticket type is chosen in priority order: QQ 1, then WX 2, then msdkVer 3 gives 3,
        // and anything else gives 6. If both login flags are set, QQ wins. With both flags false
        // and msdkVer 2, the result is 6.
        if (isQQLogin()) {
            mXYLoginInfo.ticketType = 1;
        } else if (isWXLogin()) {
            mXYLoginInfo.ticketType = 2;
        } else {
            if (msdkVer() == 3) {
                mXYLoginInfo.ticketType = 3;
            } else {
                mXYLoginInfo.ticketType = 6;
            }
        }

        mXYLoginInfo.openId = openid();
        mXYLoginInfo.source = source();
        // Ticket type 6 carries the msdk game, channel, token and sig key. Every other type
        // carries the timestamp instead, and the msdk fields stay unset on the returned object.
        if (mXYLoginInfo.ticketType == 6) {
            mXYLoginInfo.msdkGameId = msdkGameId();
            mXYLoginInfo.msdkChannelId = msdkChannelId();
            mXYLoginInfo.msdkToken = msdkToken();
            mXYLoginInfo.msdkSigKey = msdkSigKey();
        } else {
            mXYLoginInfo.enc = enc();
            mXYLoginInfo.openId = openid();
            mXYLoginInfo.timestamp = timestamp();
        }

        return mXYLoginInfo;
    }

    @Override
    public XYUserInfo userInfo() {
        // Copies the base user fields; source and regionId keep the XYUserInfo defaults.
        XYUserInfo mXYUserInfo = new XYUserInfo();
        // The int is turned into text, so an unset msdkGameId becomes "0", never an empty string.
        mXYUserInfo.msdkGameId = String.valueOf(msdkGameId());
        mXYUserInfo.gameId = gameId();
        mXYUserInfo.partitionId = partitionId();
        mXYUserInfo.roleId = roleId();
        mXYUserInfo.systemId = systemId();
        mXYUserInfo.platId = platId();
        mXYUserInfo.areaId = areaId();
        // The base value headerUrlStr lands in the field spelled hreadUrlStr.
        mXYUserInfo.hreadUrlStr = headerUrlStr();
        mXYUserInfo.userName = userName();
        mXYUserInfo.gameCode = gameCode();

        mXYUserInfo.question = question();

        mXYUserInfo.ext = ext();
        mXYUserInfo.scene = scene();

        return mXYUserInfo;
    }

    @Override public boolean checkValuePassed() {
        // For example, JSON carrying gameId but no openId parses without error yet fails this
        // check.
        return !TextUtils.isEmpty(gameId()) && !TextUtils.isEmpty(openid());
    }

}
