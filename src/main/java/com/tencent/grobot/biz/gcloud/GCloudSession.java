/*
 * Session for the GCloud entry: parse builds it from a JSON string, copying each key that is
 * present and non-null. For appId, itopGameId, itopSigKey, itopOpenId and itopToken it falls back
 * to the static MSDK config and account when the key is missing. It adds the itop and voice fields
 * to XYBaseSession, writes them to a Parcel after the base fields, and reports itopOpenId as
 * openid. loginInfo chooses its ticket fields from itopGameId, and userInfo copies the profile
 * fields. A session passes only with a non-empty gameId and itopOpenId.
 */
package com.tencent.grobot.biz.gcloud;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.biz.xy.XYLoginInfo;
import com.tencent.grobot.biz.xy.XYUserInfo;
import com.tencent.grobot.gcloud.account.MSDKAccount;
import com.tencent.grobot.gcloud.account.MSDKIniConfig;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GCloudSession extends XYBaseSession {

    private static final String TAG = "GCloudSession";

    /**
     * Rebuilds through the Parcel constructor, which must read the fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<GCloudSession> CREATOR = new Parcelable.Creator<GCloudSession>() {

        @Override
        public GCloudSession createFromParcel(Parcel in) {

            return new GCloudSession(in);
        }

        @Override
        public GCloudSession[] newArray(int size) {

            return new GCloudSession[size];
        }
    };
    /**
     * Ints stay 0 and strings stay empty when neither the JSON nor the MSDK fallback supplies a
     * value; an itopGameId of 0 makes loginInfo pick ticket type 3.
     */
    private int itopChannelId = 0;
    private int itopGameId = 0;
    private String itopSigKey = "";
    private String itopOpenId = "";
    private String itopToken = "";

    private String voiceType = "";

    @Override
    public boolean checkValuePassed() {
        // Because openid() returns itopOpenId, this check decides whether GCloudBusiness.show
        // keeps this session or parses the string again as an XYSession.
        return !TextUtils.isEmpty(gameId()) && !TextUtils.isEmpty(itopOpenId());
    }

    public GCloudSession() {
    }

    /**
     * Malformed JSON is only logged, and a session holding whatever fields were set before the
     * error is returned; a session with no gameId or itopOpenId then fails checkValuePassed.
     */
    public static GCloudSession parse(String arg) throws SessionsException {
        GCloudSession session = new GCloudSession();
        try {
            JSONObject object = new JSONObject(arg);
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the field at its prior value.
            if (!object.isNull("gameId")) {
                session.gameId = object.optString("gameId", "");
            }
            if (!object.isNull("platId")) {
                session.platId = object.optInt("platId");
            }
            if (!object.isNull("systemId")) {
                // The fallback 1 applies only when systemId is present but not numeric; the
                // single-argument optInt calls elsewhere fall back to 0 instead.
                session.systemId = object.optInt("systemId", 1);
            }
            if (!object.isNull("areaId")) {
                session.areaId = object.optInt("areaId");
            }
            if (!object.isNull("partitionId")) {
                session.partitionId = object.optString("partitionId", "");
            }
            if (!object.isNull("roleId")) {
                session.roleId = object.optString("roleId", "");
            }
            if (!object.isNull("sig")) {
                session.sig = object.optString("sig", "");
            }
            if (!object.isNull("appId")) {
                session.appid = object.optString("appId", "");
            } else if (MSDKAccount.sAccount != null && MSDKAccount.sAccount.channelID > 0) {
                if (MSDKAccount.sAccount.channelID == 1
                        && !TextUtils.isEmpty(MSDKIniConfig.wxAppId())) {
                    session.appid = MSDKIniConfig.wxAppId();
                } else if (MSDKAccount.sAccount.channelID == 2
                        && !TextUtils.isEmpty(MSDKIniConfig.qqAppId())) {
                    session.appid = MSDKIniConfig.qqAppId();
                }
            }
            if (!object.isNull("msdkEncodeParam")) {
                session.msdkEncodeParam = object.optString("msdkEncodeParam", "");
            }
            if (!object.isNull("headerUrlStr")) {
                session.headerUrlStr = object.optString("headerUrlStr", "");
            }
            if (!object.isNull("question")) {
                session.question = object.optString("question", "");
            }
            if (!object.isNull("enc")) {
                session.enc = object.optInt("enc");
            }
            if (!object.isNull("loginType")) {
                session.loginType = object.optInt("loginType");
            }
            if (!object.isNull("accessToken")) {
                session.accessToken = object.optString("accessToken", "");
            }
            if (!object.isNull("gameCode")) {
                session.gameCode = object.optString("gameCode", "");
            }
            if (!object.isNull("debug")) {
                session.debug = object.optInt("debug");
            }
            if (!object.isNull("debugLog")) {
                session.debugLog = object.optInt("debugLog");
            }

            if (!object.isNull("itopGameId")) {
                session.itopGameId = object.optInt("itopGameId");
            } else {
                // A config gameID of -1 is treated as absent and leaves itopGameId at 0.
                if (MSDKIniConfig.gameID() != -1) {
                    session.itopGameId = MSDKIniConfig.gameID();
                }
            }

            if (!object.isNull("itopChannelId")) {
                session.itopChannelId = object.optInt("itopChannelId");
            }

            if (!object.isNull("itopSigKey")) {
                session.itopSigKey = object.optString("itopSigKey", "");
            } else {
                if (!TextUtils.isEmpty(MSDKIniConfig.gameKey())) {
                    session.itopSigKey = MSDKIniConfig.gameKey();
                }
            }

            if (!object.isNull("itopOpenId")) {
                session.itopOpenId = object.optString("itopOpenId", "");
            } else {
                // The account openID is used only when it is non-empty, so a missing account
                // leaves itopOpenId empty and checkValuePassed fails.
                if (MSDKAccount.sAccount != null && !TextUtils.isEmpty(MSDKAccount.sAccount.openID)) {
                    session.itopOpenId = MSDKAccount.sAccount.openID;
                }
            }

            if (!object.isNull("itopToken")) {
                session.itopToken = object.optString("itopToken", "");
            } else {
                if (MSDKAccount.sAccount != null && !TextUtils.isEmpty(MSDKAccount.sAccount.token)) {
                    session.itopToken = MSDKAccount.sAccount.token;
                }
            }

            if (!object.isNull("openNB")) {
                // Only the value 1 turns debugNB on, and with it on GCloudBusiness.show skips its
                // remote request.
                session.debugNB(object.optInt("openNB") == 1);
            }
            if (!object.isNull("ext")) {
                session.ext = object.optString("ext", "");
            }
            if (!object.isNull("scene")) {
                session.scene = object.optString("scene", "");
            }

            if (!object.isNull("newActivity")) {
                session.isNewActivity(object.optInt("newActivity") == 1);
            }

            if (!object.isNull("voiceType")) {
                session.voiceType = object.optString("voiceType", "");
            }

            if (!object.isNull("oriented")) {
                String oriented = object.optString("oriented", "");
                // Any oriented string is kept, and GCloudBusiness appends it to the v2 loader
                // name; values other than "hz" and "vt" leave the landscape flag unchanged.
                session.oriented(oriented);
                if (!TextUtils.isEmpty(oriented)) {
                    // hz为横屏，vt为竖屏
                    if (("hz").equals(oriented)) {
                        session.isLandscape(true);
                    } else if (("vt").equals(oriented)) {
                        session.isLandscape(false);
                    }
                }
            }

            // Read after oriented, so an explicit isLandscape wins: oriented "hz" together with
            // isLandscape 0 ends in portrait.
            if (!object.isNull("isLandscape")) {
                session.isLandscape(object.optInt("isLandscape") == 1);
            }

            if (!object.isNull("msdkEnv")) {
                session.msdkEnv = object.optInt("msdkEnv");
            }

            if (!object.isNull("notbs")) {
                // notbs is kept as an int, and a value that is not numeric becomes 0.
                session.tbsDisable = object.optInt("notbs", 0);
            }

        } catch (JSONException e) {
            TLog.d(TAG, "parse failed." + e);
        }

        return session;
    }

    /**
     * The base fields are read first through super, then these six in the same order writeToParcel
     * writes them. Changing one side without the other shifts every later value.
     */
    public GCloudSession(Parcel in) {
        super(in);
        itopChannelId = in.readInt();
        itopGameId = in.readInt();
        itopSigKey = in.readString();
        itopOpenId = in.readString();
        itopToken = in.readString();
        voiceType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itopChannelId);
        dest.writeInt(itopGameId);
        dest.writeString(itopSigKey);
        dest.writeString(itopOpenId);
        dest.writeString(itopToken);
        dest.writeString(voiceType);
    }

    @Override
    public String toString() {
        return "GCloudSession{" +
                ", itopGameId=" + itopGameId +
                ", itopSigKey='" + itopSigKey + '\'' +
                ", itopOpenId='" + itopOpenId + '\'' +
                ", itopToken='" + itopToken + '\'' +
                ", voiceType='" + voiceType + '\'' +
                "} " + super.toString();
    }

    /**
     * 获取登录信息。
     *
     * @return 登录信息。
     */
    @Override
    public XYLoginInfo loginInfo() {
        // token starts as accessToken and is kept for ticket 6, while ticket 3 replaces it with
        // itopToken. For example, itopGameId 0 gives ticket 3 with itopToken, loginType and enc,
        // and itopGameId 5 gives ticket 6 with accessToken plus the four msdk fields.
        XYLoginInfo info = new XYLoginInfo();
        // itopGameId大于0时ticket类型为6，否则为3。
        info.ticketType = itopGameId() > 0 ? 6 : 3;
        info.appId = appid();
        info.token = accessToken();
        info.sig = sig();
        info.openId = itopOpenId();
        if (info.ticketType == 6) {
            // 需要传MSDK相关的参数。
            info.msdkToken = itopToken();
            info.msdkChannelId = itopChannelId();
            info.msdkGameId = itopGameId();
            info.msdkSigKey = itopSigKey();
        } else {
            info.token = itopToken();
            info.loginType = loginType();
            info.enc = enc();
        }
        return info;
    }

    /**
     * 获取用户信息。此接口必须保证返回非null。
     *
     * @return 用户信息。
     */
    @Override
    public XYUserInfo userInfo() {
        XYUserInfo info = new XYUserInfo();

        // Stored as text, so an unset itopGameId appears as "0".
        info.msdkGameId = String.valueOf(itopGameId());
        info.gameId = gameId();
        // 大区
        info.partitionId = partitionId();
        // 系统ID
        info.systemId = systemId();
        // 角色ID
        info.roleId = roleId();
        // 平台ID
        info.platId = platId();
        // 区ID
        info.areaId = areaId();
        // 用户头像
        info.hreadUrlStr = headerUrlStr();
        // 传递用户昵称
        info.userName = userName();
        info.gameCode = gameCode();
        info.question = question();
        info.ext = ext();
        info.scene = scene();

        return info;
    }

    /**
     * Returns itopOpenId instead of the base value, so the pack loaders and the log upload in
     * GCloudBusiness are keyed by the itop open id.
     */
    @Override
    public String openid() {
        return itopOpenId();
    }

    public int itopChannelId() {
        return itopChannelId;
    }

    public int itopGameId() {
        return itopGameId;
    }

    public String itopSigKey() {
        return itopSigKey;
    }

    public String itopOpenId() {
        return itopOpenId;
    }

    public String itopToken() {
        return itopToken;
    }

    public String voiceType() {
        return voiceType;
    }

}
