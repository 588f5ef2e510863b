package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONObject;

/**
 * Ping monitor settings of the cloud control ("icmp_config"): per round sendCount packets
 * sendInterval ms apart, each waited for soTimeout ms, one round every freq ms.
 */
public class IcmpConfig {
    private int soTimeout;
    private int sendCount;
    private int sendInterval;
    private int freq;

    IcmpConfig(JSONObject json) {
        soTimeout = json.optInt("soTimeout", 500);
        sendCount = json.optInt("sendCount", 1);
        sendInterval = json.optInt("sendInterval", 50);
        freq = json.optInt("freq", 1000);
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getSendInterval() {
        return sendInterval;
    }

    public int getFreq() {
        return freq;
    }
}
