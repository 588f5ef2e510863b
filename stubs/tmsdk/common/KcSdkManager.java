// Stand-in for the KingCard (carrier data plan) SDK: its service can't be had, so init succeeds
// on this device and the SIM is reported as no KingCard (0).
package tmsdk.common;

import android.content.Context;

public class KcSdkManager {
    private static final KcSdkManager instance = new KcSdkManager();
    private final KingCardManager kingCardManager = new KingCardManager();

    public static KcSdkManager getInstance() {
        return instance;
    }

    public void setTMSDKLogEnable(boolean enable) {
    }

    public boolean initInBaseProcess(Context context, String channel, String key) {
        return true;
    }

    public KingCardManager getKingCardManager() {
        return kingCardManager;
    }

    public static class KingCardManager {
        public Result getResult() {
            return new Result();
        }
    }

    public static class Result {
        public int kingcard;
    }
}
