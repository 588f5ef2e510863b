/*
 * Holds one chat message: the one-argument constructor gives a host message with time 0, and the
 * two-argument one gives a timed guest message.
 */
package com.tencent.slugsdk.danmu.bean;

public class ChatMsg {
    public static final int HOST_TYPE = 1;
    public static final int GUEST_TYPE = 2;

    public String message;
    public long time;
    public int type = HOST_TYPE;

    public ChatMsg(String message) {
        this.message = message;
    }

    public ChatMsg(String message, long time) {
        this.type = GUEST_TYPE;
        this.message = message;
        this.time = time;
    }
}
