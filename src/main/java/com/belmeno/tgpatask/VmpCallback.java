package com.belmeno.tgpatask;

/**
 * The game's callback (Unity implements it through a proxy): JSON results, signals and monitor
 * samples arrive as text, and the int it returns is reported back to the cloud.
 */
public interface VmpCallback {
    int notifySystemInfo(String info);
}
