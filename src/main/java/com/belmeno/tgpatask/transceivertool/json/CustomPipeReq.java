package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the pipe requests (enq/custompipe, enq/getfiletoken, task/getfiletoken,
 * task/query_tapd_template): the caller's fields beside the identity fields of TaskReq.
 */
public class CustomPipeReq {
    private HashMap<String, String> params;

    public CustomPipeReq(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * The JSON body, or null when it can't be built.
     */
    public String generatePostParam() {
        try {
            JSONObject body = TaskReq.identity();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
            return body.toString();
        } catch (JSONException e) {
            LogUtil.e("TGPA", e.toString());
            return null;
        }
    }
}
