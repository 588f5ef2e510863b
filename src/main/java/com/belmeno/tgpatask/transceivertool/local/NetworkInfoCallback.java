package com.belmeno.tgpatask.transceivertool.local;

import java.util.ArrayList;

/**
 * The game's callback for the delay, loss and bandwidth detections of TransceiverManager.
 */
public interface NetworkInfoCallback {
    void notifyDelayInfo(ArrayList<NetworkInfo> networkInfos);

    void notifyBandwidth(String json);
}
