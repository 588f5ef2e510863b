// Stand-in for the Unity player's asset pack interface, which the engine calls (the engine is not here).
package com.unity3d.player;

import android.app.Activity;

public interface AssetPackManagerApi {
    Object registerStatusListener(IAssetPackManagerDownloadStatusCallback callback);

    String getAssetsPath(String packName);

    void requestMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void unregisterListener(Object listener);

    void cancelPacks(String[] packNames);

    void fetchPackStatuses(String[] packNames, IAssetPackManagerDownloadStatusCallback callback);

    void queryPackStatuses(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void removePack(String packName);
}
