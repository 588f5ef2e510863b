package com.tencent.slugsdk.util;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

/**
 * Hands a link share {scene, title, desc, url, imgUrl} to the QQ or WeChat SDK under the app ids
 * the page was opened with. Each returns whether the share was handed over.
 */
public class SlugShare {
    private static final String TAG = "SlugShare";

    /**
     * scene 0 shares to a QQ chat, 1 to QZone.
     */
    public static boolean sendToQQ(JSONObject share, Activity activity) {
        String appId = SlugConfig.getInstance().getQqAppId();
        if (SlugUtil.strIsEmpty(appId)) {
            SlugLog.e(TAG, "sendToQQ: no qqAppid");
            return false;
        }
        Bundle params = new Bundle();
        params.putString("title", share.optString("title"));
        params.putString("summary", share.optString("desc"));
        params.putString("targetUrl", share.optString("url"));
        params.putString("imageUrl", share.optString("imgUrl"));
        Tencent tencent = Tencent.createInstance(appId, activity.getApplicationContext());
        if (share.optInt("scene") == 1) {
            tencent.shareToQzone(activity, params);
        } else {
            tencent.shareToQQ(activity, params);
        }
        return true;
    }

    /**
     * scene 0 shares to a WeChat chat, 1 to Moments.
     */
    public static boolean sendToWeixin(JSONObject share, Activity activity) {
        String appId = SlugConfig.getInstance().getWxAppId();
        if (SlugUtil.strIsEmpty(appId)) {
            SlugLog.e(TAG, "sendToWeixin: no wxAppid");
            return false;
        }
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = share.optString("url");
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = share.optString("title");
        message.description = share.optString("desc");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        req.scene = share.optInt("scene");
        return WXAPIFactory.createWXAPI(activity, appId).sendReq(req);
    }
}
