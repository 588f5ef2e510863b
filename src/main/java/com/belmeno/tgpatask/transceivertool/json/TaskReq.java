package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enq/probe_server request: who asks (appid, openid, xid, sdk_version), from which scene and
 * network.
 */
public class TaskReq {
    private String scene;

    public TaskReq(String scene) {
        this.scene = scene;
    }

    /**
     * The JSON body, or null when it can't be built.
     */
    public String generatePostParam() {
        try {
            JSONObject body = identity();
            body.put("scene", scene);
            body.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
            body.put("netprottype", TransceiverManager.getInstance().netprottype);
            return body.toString();
        } catch (JSONException e) {
            LogUtil.e("TGPA", e.toString());
            return null;
        }
    }

    /**
     * The fields every request to the cloud host starts with.
     */
    static JSONObject identity() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("appid", TransceiverManager.getInstance().appid);
        body.put("openid", TransceiverManager.getInstance().openid);
        body.put("xid", TransceiverManager.getInstance().xid);
        body.put("sdk_version", ConfigConsts.VERSION);
        return body;
    }
}
