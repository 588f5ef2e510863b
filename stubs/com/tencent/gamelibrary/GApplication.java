// Stand-in for the simulator-detection library: this host is a plain device, never a simulator.
package com.tencent.gamelibrary;

import android.content.Context;

public class GApplication {
    public GApplication(Context context) {
    }

    /** 0: a real device; above 0 would name a simulator type. */
    public int getResult() {
        return 0;
    }

    public void init() {
    }
}
