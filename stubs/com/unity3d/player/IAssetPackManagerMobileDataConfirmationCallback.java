// Stand-in for the Unity player's mobile data confirmation callback (implemented by the engine).
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean accepted);
}
