package com.belmeno.tgpatask.transceivertool.local;

/**
 * The "cmd" of a local task request. The values are the names the cloud's local task and monitor
 * func lists use; UNKNOWN stands for any other value.
 */
public enum LocalTaskCMD {
    TAPDTEMP("tapdTemp"),
    TAPD("tapd"),
    LOG("log"),
    DNS("dns"),
    COUTOMEPIPE("customPipe"),
    PING("ping"),
    ICMP("icmp"),
    UDP("udp"),
    QOS("qos"),
    UNKNOWN("unknown");

    private String cmd;

    LocalTaskCMD(String cmd) {
        this.cmd = cmd;
    }

    public String getCMD() {
        return this.cmd;
    }
}
