package com.tencent.salmon;

/**
 * Loads the "salmon" native library; Salmons.initSDK uses System.loadLibrary when none is given.
 */
public interface ISoLoader {
    void loadSalmonLibrary();
}
