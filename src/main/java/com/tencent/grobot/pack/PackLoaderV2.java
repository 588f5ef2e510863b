/*
 * Queries the package endpoint with game, player and SDK version, then validates the reply before
 * reporting a PackageInfo. The server must echo back the app key, game id and system that were
 * sent. Its realLink must also carry an md5 query parameter, and the forced flag comes from the
 * same link. Each failure is reported to the listener with a code and no package; success carries
 * the info and the forced flag.
 */
package com.tencent.grobot.pack;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.grobot.system.HTTPS;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * V2打包方式
 * <p>
 * 说明：格式为 { "errCode":0，"errMsg": "xxxxx", "data": {"appKey": "APP_KEY_PLACEHOLDER", "gameId": "", "openId": "", "system": "Android", "reqVersion": "x.y.z", "realLink": "http://xxxxx"} }
 */
public final class PackLoaderV2 extends IPackLoader implements HTTPS.Listener {
    private static final String TAG = "PackLoaderV2";

    public PackLoaderV2(String gameId, String openId, boolean isDebug) {
        super(gameId, openId, isDebug);
    }

    @Override
    public void request() {
        final String APP_KEY = "APP_KEY_PLACEHOLDER";
        StringBuilder sb = new StringBuilder();
        if (isDebug)
            sb.append("https://testsdk.service.example");
        else
            sb.append("https://sdk.service.example");
        sb.append("/native/pack/nburl")
                .append("?appKey=").append(APP_KEY)
                .append("&gameId=").append(gameId)
                .append("&openId=").append(openId)
                .append("&system=Android")
                .append("&version=").append("3.12.0a");

        HTTPS.getUrl(sb.toString(), "GET", this);
    }


    @Override
    public void onHttpResponse(int resultCode, String result) {

        if (resultCode != 0 || TextUtils.isEmpty(result)) {
            // Transport failures pass the HTTPS result code itself to the listener, so listeners
            // can see codes other than CODE_SUCCESS and CODE_DATA_ERROR.
            callListener(resultCode,null,false);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);
            // A missing errCode defaults to -1, the same value as CODE_DATA_ERROR; any other
            // non-zero errCode is forwarded unchanged.
            int errCode = jsonObject.optInt("errCode", -1);
            if (errCode != 0) {
                callListener(errCode, null,false);
                return;
            }
            JSONObject data = jsonObject.optJSONObject("data");
            if (null != data) {
                String gmAppKey = data.optString("appKey");
                String gmGameId = data.optString("gameId");
                String gmSystem = data.optString("system");

                // Rejects a reply meant for another app key, game or platform; openId is not
                // compared.
                if (!("APP_KEY_PLACEHOLDER".equals(gmAppKey) &&
                        gameId.equals(gmGameId) &&
                        "Android".equals(gmSystem))) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                    return;
                }

                String url = data.optString("realLink");
                if (TextUtils.isEmpty(url)) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                    return;
                }
                String md5;
                String forced;
                try {
                    // For example, a realLink ending in ?md5=abc&forced=1 yields fileMD5 abc and
                    // forced true; forced=true would give false, because only the exact string 1
                    // counts.
                    Uri uri = Uri.parse(url);
                    md5 = uri.getQueryParameter("md5");
                    forced = uri.getQueryParameter("forced");
                    if (TextUtils.isEmpty(md5)) {
                        callListener(PackListener.CODE_DATA_ERROR, null, false);
                        return;
                    }
                } catch (NullPointerException | UnsupportedOperationException e) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                    return;
                }
                PackageInfo packageInfo = new PackageInfo();
                packageInfo.fileMD5 = md5;
                packageInfo.versionNo = data.optString("reqVersion");
                // File name and urlMD5 both derive from the MD5 of realLink, as in the V1 loader.
                packageInfo.fileName = MD5Util.getMD5(url) + ".zip";
                packageInfo.downloadUrl = url;
                packageInfo.urlMD5 = MD5Util.getMD5(url);
                callListener(PackListener.CODE_SUCCESS, packageInfo, "1".equals(forced));
                return;
            }
        } catch (JSONException e) {
            TLog.e(TAG, " onHttpResponse" + e);
        }
        callListener(PackListener.CODE_DATA_ERROR, null, false);
    }
}
