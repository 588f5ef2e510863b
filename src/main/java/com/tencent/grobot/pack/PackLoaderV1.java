/*
 * Builds the package-query URL for a game and player, issues a GET, and converts the reply into a
 * PackageInfo for the listener. onHttpResponse extracts a JSON string from data, from result, or
 * for a 302 from FuncUtils.parseUrlData. It hands that string to resolveRetString, which parses
 * the package fields and makes the listener call. The download file name and urlMD5 both come from
 * the MD5 of the download URL.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.system.HTTPS;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

/**
 * <p>
 * V1打包方式
 * <p>
 * 说明：格式为 { "code":0/302，"result": "xxxxx"} 注意这里 result 是json字符串 需要先转换一次
 */
public final class PackLoaderV1 extends IPackLoader implements HTTPS.Listener {
    private static final String TAG = "PackLoaderV1";
    
    public PackLoaderV1(String gameId, String openId, boolean isDebug) {
        super(gameId, openId, isDebug);
    }

    @Override
    public void request() {
        final String APP_KEY = "APP_KEY_PLACEHOLDER";
        StringBuilder sb = new StringBuilder();
        // isDebug chooses the test host over the production host; the query values are appended as
        // given, without URL encoding.
        if (isDebug)
            sb.append("https://testsdk.service.example");
        else
            sb.append("https://sdk.service.example");
        sb.append("/native/pack/url")
                .append("?appKey=").append(APP_KEY)
                .append("&gameId=").append(gameId)
                .append("&openId=").append(openId)
                .append("&system=Android");

        HTTPS.getUrl(sb.toString(), "GET", this);
    }


    @Override
    public void onHttpResponse(int resultCode, String result) {

        if (resultCode == 0 && !TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // optString returns the field's JSON text whether it arrived as a string or as a
                // nested object, and data takes priority over result.
                String data = jsonObject.optString("data");
                if(!TextUtils.isEmpty(data)){
                    resolveRetString(data);
                    return;
                }
                
                String ret = jsonObject.optString("result");
                // When neither field is present, the listener is never called.
                if (!TextUtils.isEmpty(ret)) {
                    resolveRetString(ret);
                }

            } catch (Exception e) {
                // Only a failure to parse the outer reply reaches here, since resolveRetString
                // handles its own parse errors.
                TLog.e(TAG, " onHttpResponse" + e);
                callListener(PackListener.CODE_DATA_ERROR, null, false);
            }
        } else if (resultCode == 302) {
            // For a 302 the body is handed to FuncUtils.parseUrlData, and the JSON it returns goes
            // through the same resolveRetString path.
            if (!TextUtils.isEmpty(result)) {
                TLog.d("NBUpdate 302", "result " + result);
                JSONObject ret_json = FuncUtils.parseUrlData(result);
                if (ret_json != null) {
                    resolveRetString(ret_json.toString());
                    return;
                }
            }
            TLog.d(TAG, "result null");
        }
    }


    public void resolveRetString(String result) {
        TLog.d(TAG, "resolveRetString " + result);
        try {
            JSONObject retJson = new JSONObject(result);
            String sdkType = retJson.optString("sdkType");
            // 获取更新内容
            String url = retJson.optString("url");
            // The same hash of url names the local zip and fills urlMD5, so PackageInfo.equals,
            // which compares urlMD5, treats infos with the same download URL as the same package.
            String fileName = MD5Util.getMD5(url) + ".zip";

            PackageInfo packageInfo = new PackageInfo();
            packageInfo.fileMD5 = retJson.optString("pack_md5");
            packageInfo.versionNo = retJson.optString("version_no");
            packageInfo.fileName = fileName;
            packageInfo.downloadUrl = url;
            packageInfo.urlMD5 = MD5Util.getMD5(url);
            TLog.d(TAG, "服务器新包 md5 " + packageInfo.fileMD5 + " 版本号 " + packageInfo.versionNo + " fileName " + fileName);
            // Success is always reported with forced false, even if url or pack_md5 are empty;
            // parse errors are reported as CODE_DATA_ERROR.
            callListener(PackListener.CODE_SUCCESS, packageInfo, false);

        } catch (Exception e) {
            e.printStackTrace();
            callListener(PackListener.CODE_DATA_ERROR, null, false);
        }
    }
}
