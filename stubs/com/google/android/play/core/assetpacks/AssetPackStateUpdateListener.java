// Stand-in for Play Core's asset pack state listener (a StateUpdatedListener of AssetPackState).
package com.google.android.play.core.assetpacks;

import com.google.android.play.core.listener.StateUpdatedListener;

public interface AssetPackStateUpdateListener extends StateUpdatedListener<AssetPackState> {
}
