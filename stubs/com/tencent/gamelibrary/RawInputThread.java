// Stand-in for the simulator library's raw input forwarder; a plain device has no raw input.
package com.tencent.gamelibrary;

public class RawInputThread {
    public static void Start() {
    }

    public static void SetRecvCallBack(String gameObject, String method) {
    }
}
