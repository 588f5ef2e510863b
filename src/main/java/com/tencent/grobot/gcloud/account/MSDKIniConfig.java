/*
 * Loads a game id, an SDK key and two channel app ids from the MSDKConfig.ini asset into static
 * fields, then serves them through getters. init must run first: until a load succeeds, every
 * getter returns its fallback. A failed load leaves the flag false, so a later init call tries
 * again.
 */
package com.tencent.grobot.gcloud.account;

import android.content.Context;
import android.content.res.Resources;

import com.tencent.grobot.common.IniEditor;
import com.tencent.up.nb.core.utils.TLog;

import java.io.IOException;
import java.io.InputStream;

public class MSDKIniConfig {

    private static final String TAG = "MSDKIniConfig";

    private static volatile String sGameId = "";
    private static volatile String sGameKey = "";
    private static volatile String sWXAppId = "";
    private static volatile String sQQAppId = "";
    /**
     * Written only after all four reads finish without an IOException, and checked by every getter
     * before it returns a stored value.
     */
    private static volatile boolean sHasInit = false;

    public static void init(Context context){
        // After one successful load, later calls return here and never reopen the asset.
        if (sHasInit) {
            return;
        }
        InputStream inputStream = null;
        Resources resources = context.getResources();
        try {
            inputStream = resources.getAssets().open("MSDKConfig.ini");
            IniEditor editor = new IniEditor();
            editor.load(inputStream);
            // Section and key names must match the asset text exactly; whatever get returns for
            // each key is stored as it is.
            sGameId = editor.get("MSDK 环境配置", "MSDK_GAME_ID");
            sGameKey = editor.get("MSDK 环境配置", "MSDK_SDK_KEY");
            sWXAppId = editor.get("微信渠道配置", "WECHAT_APP_ID");
            sQQAppId = editor.get("QQ渠道配置", "QQ_APP_ID");
            sHasInit = true;
        } catch (IOException e) {
            TLog.d(TAG, "open asset failed." + e);
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    TLog.d(TAG, "close asset stream failed." + e);
                }
            }
        }
    }

    /**
     * Returns -1 both before a successful init and when the stored id is not a decimal int (for
     * example "abc" or an empty value), so a caller cannot tell these cases apart.
     */
    public static int gameID() {
        if (!sHasInit){
            return -1;
        }
        try {
            return Integer.parseInt(sGameId);
        } catch (Exception e) {
            TLog.d(TAG, "gameID parse failed." + e);
            return -1;
        }
    }

    public static String gameKey() {
        if (sHasInit) {
            return sGameKey;
        }
        return "";
    }

    public static String qqAppId() {
        if (sHasInit) {
            return sQQAppId;
        }
        return "";
    }

    public static String wxAppId() {
        if (sHasInit) {
            return sWXAppId;
        }
        return "";
    }


}
