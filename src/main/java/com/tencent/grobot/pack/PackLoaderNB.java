/*
 * Fetches package metadata from a caller-supplied URL and turns the JSON reply into a PackageInfo.
 * request() issues a GET through HTTPS with this object as callback, and onHttpResponse validates
 * the body. Each response leads to one listener call, either CODE_SUCCESS with the info and forced
 * flag or CODE_DATA_ERROR.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

import com.tencent.grobot.system.HTTPS;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * NB打包方式
 * <p>
 * 说明：格式为 { "data": {"url":"http://xxxx", "pack_md5":"xxxx", "forced":false} }
 */
public class PackLoaderNB extends IPackLoader implements HTTPS.Listener {
    private static final String TAG = "PackLoaderNB";
    private final String requestUrl;

    public PackLoaderNB(String url) {
        // No game or open id is needed because the request URL is given whole; debug mode is off.
        super("", "", false);
        this.requestUrl = url;
    }

    @Override
    public void request() {
        HTTPS.getUrl(this.requestUrl, "GET", this);
    }

    @Override
    public void onHttpResponse(int code, String result) {
        TLog.d(TAG, "onHttpResponse, code=" + code + ", result=" + result);
        if (code != 0 || TextUtils.isEmpty(result)) {
            callListener(PackListener.CODE_DATA_ERROR, null, false);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A missing or non-object data field falls through to the CODE_DATA_ERROR at the end,
            // as does a parse failure.
            JSONObject data = jsonObject.optJSONObject("data");
            if (null != data) {
                String url = data.optString("url");
                String md5 = data.optString("pack_md5");
                boolean forced = data.optBoolean("forced", false);
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                    return;
                }
                // Only fileMD5 and downloadUrl are filled; urlMD5 stays null, so
                // PackageInfo.equals never matches this info.
                PackageInfo packageInfo = new PackageInfo();
                packageInfo.fileMD5 = md5;
                packageInfo.downloadUrl = url;
                callListener(PackListener.CODE_SUCCESS, packageInfo, forced);
                return;
            }
        } catch (JSONException e) {
            TLog.d(TAG, "onHttpResponse failed." + e);
        }
        callListener(PackListener.CODE_DATA_ERROR, null, false);
    }

}
