package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enq/startQos request: the addresses to accelerate ("ip"), the pings taken before
 * ("netData"), the caller's tags, the carrier type and the carrier token with its nonce and time.
 */
public class QosStrategyReq {
    private ArrayList<String> ips;
    private ArrayList<String> netData;
    private ArrayList<String> tags;

    public QosStrategyReq(ArrayList<String> ips, ArrayList<String> netData, ArrayList<String> tags) {
        this.ips = ips;
        this.netData = netData;
        this.tags = tags == null ? new ArrayList<String>() : tags;
    }

    /**
     * The JSON body, or null when it can't be built.
     */
    public String generatePostParam() {
        try {
            JSONObject body = TaskReq.identity();
            body.put("ip", new JSONArray(ips));
            body.put("netData", new JSONArray(netData));
            body.put("tag", new JSONArray(tags));
            body.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
            body.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
            body.put("securityToken", QosService.getInstance().getSecurityToken());
            body.put("nonce", QosService.getInstance().getNonce());
            body.put("mdatetime", QosService.getInstance().getMdatetime());
            return body.toString();
        } catch (JSONException e) {
            LogUtil.e("TGPA", e.toString());
            return null;
        }
    }
}
