package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import org.json.JSONObject;

/**
 * QoS settings of the cloud control ("qos_config"): the carrier type (qCloud, cmcc4G, ctcc4G),
 * whether a host is pinged before QoS is asked for (detectDuration ms of pings, detectFreq ms
 * apart, detectTimeout ms each) and where the carrier token comes from.
 */
public class QosConfig {
    private String qosType;
    private boolean detect;
    private int detectFreq;
    private int detectDuration;
    private int detectTimeout;
    private String securityTokenUrl;

    QosConfig(JSONObject json) {
        qosType = json.optString("qosType", "");
        detect = json.optBoolean("detect", false);
        detectFreq = json.optInt("detectFreq", 0);
        detectDuration = json.optInt("detectDuration", 0);
        detectTimeout = json.optInt("detectTimeout", 1000);
        securityTokenUrl = json.optString("securityTokenUrl", ConfigConsts.SECURITY_TOKEN_URL);
    }

    public String getQosType() {
        return qosType;
    }

    public boolean isDetect() {
        return detect;
    }

    public int getDetectFreq() {
        return detectFreq;
    }

    public int getDetectDuration() {
        return detectDuration;
    }

    public int getDetectTimeout() {
        return detectTimeout;
    }

    public String getSecurityTokenUrl() {
        return securityTokenUrl;
    }
}
