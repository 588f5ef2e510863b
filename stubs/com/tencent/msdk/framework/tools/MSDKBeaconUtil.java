// Stand-in for MSDK's Beacon device ids: the Beacon service can't be had, so the ids are made on
// this device, once, and kept in the settings store.
package com.tencent.msdk.framework.tools;

import java.util.UUID;

public class MSDKBeaconUtil {
    public interface MatIdCallback {
        void onSuccess(String id);

        void onTimeout();
    }

    public static void reqMatid(MatIdCallback callback) {
        callback.onSuccess(id("matId", UUID.randomUUID().toString().replace("-", "")));
    }

    public static void getQimei36(MatIdCallback callback) {
        callback.onSuccess(id("qimei36", UUID.randomUUID().toString()));
    }

    private static synchronized String id(String key, String fresh) {
        String id = SettingDBHelper.get(key);
        if (id == null) {
            id = fresh;
            SettingDBHelper.put(key, id);
        }
        return id;
    }
}
