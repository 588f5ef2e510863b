package com.tencent.grobot.nb.component;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@HippyController(name = "NBWebView")
public class NBWebViewController extends HippyViewController<NBWebView> {
    private static final String TAG = "NBWebViewController";

    @Override
    protected NBWebView createViewImpl(Context context) {
        return new NBWebView(context);
    }

    @Override
    protected void onManageChildComplete(NBWebView mNBWebView) {
        TLog.d(TAG, "onManageChildComplete");
    }

    @Override
    public void dispatchFunction(NBWebView view, String functionName, HippyArray var) {
        switch (functionName) {
            // "loadPage" takes the URL at index 0. Every function name is also passed on to the
            // superclass.
            case "loadPage":
                view.loadUrl(var.getString(0));
                break;
        }
        super.dispatchFunction(view, functionName, var);
    }

    @HippyControllerProps(name = "pageUrl", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setUrl(NBWebView mNBWebView, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.startsWith("http")) {
            // 自动补全http
            url = "http://" + url;
        }
        mNBWebView.loadUrl(url);
    }

    @HippyControllerProps(name = "jumpList", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void jumplist(NBWebView mNBWebView, String jumpList) {
        try {
            JSONArray array = new JSONArray(jumpList);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    String key = obj.optString("prefix", null);
                    if (!TextUtils.isEmpty(key)) {
                        String ext = obj.optString("errUrl", "");
                        mNBWebView.addJumpItem(key, ext);
                    }
                }
            }
        } catch (JSONException e) {
            TLog.d(TAG, "jumplist parsed json failed." + e.getMessage());
        }
    }
}
