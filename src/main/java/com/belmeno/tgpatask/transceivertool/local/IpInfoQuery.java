/*
 * Looks up operator and location information for an IP address or host name by packaging the
 * request as a local task and running it through CustomPipe. The result arrives later through an
 * inner callback. That callback unwraps the task's nested JSON and passes a flattened object, with
 * the ip field removed, to the caller's callback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class IpInfoQuery {
    public void queryIpOperatorAndAttribution(String unResolveIp, final VmpCallback queryIpInfoCallBack) {
        String resolvedIp = "";
        try {
            // An empty input skips resolution and sends an empty cip. Any other input is resolved
            // first, and a failed lookup answers the caller with code -1 without starting the
            // task.
            if (!unResolveIp.equals("")) {
                try {
                    resolvedIp = InetAddress.getByName(unResolveIp).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("TGPA",
                            String.format("[IpInfoQuery.queryIpOperatorAndAttribution] parse ip error:%s", e.toString()));
                    JSONObject errResponse = new JSONObject();
                    errResponse.put("message", "parse ip error");
                    errResponse.put("code", -1);
                    queryIpInfoCallBack.notifySystemInfo(errResponse.toString());
                    return;
                }
            }

            String uuid = CosSigUtil.getUUID();
            CustomPipe pipe = new CustomPipe();
            JSONObject rawParam = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("cmdId", "0x01");
            params.put("cip", resolvedIp);

            rawParam.put("type", "queryIpOperatorAndAttribution");
            rawParam.put("cmd", "queryIpOperatorAndAttribution");
            rawParam.put("name", "queryIpOperatorAndAttribution");
            rawParam.put("param", params);

            LocalTaskParam localTask = new LocalTaskParam();
            // If the built request does not parse, the method returns without ever calling the
            // caller's callback.
            if (!localTask.parseJson(rawParam)) {
                return;
            }

            int ret = pipe.exceuteLocalTask(localTask, uuid, new VmpCallback() {
                @Override
                public int notifySystemInfo(String s) {
                    try {
                        // The reply is nested three levels deep: localTaskApi.data is JSON text,
                        // its result field is JSON text again, and only that innermost object is
                        // passed on. Any JSON error along the way becomes a fixed message with
                        // code -1.
                        JSONObject wrapResult = new JSONObject(s);
                        String localTaskApiData = wrapResult.getJSONObject("localTaskApi").getString("data");
                        String realData = new JSONObject(localTaskApiData).getString("result");
                        JSONObject realJson = new JSONObject(realData);
                        String message = realJson.getString("message");
                        // Code 0 is added only when the message is "success"; other messages keep
                        // whatever code the inner object already carries.
                        if (message.equals("success")) {
                            realJson.put("code", 0);
                        }
                        if (realJson.has("ip")) {
                            realJson.remove("ip");
                        }
                        queryIpInfoCallBack.notifySystemInfo(realJson.toString());
                    } catch (JSONException e) {
                        LogUtil.e("TGPA",
                                String.format("[IpInfoQuery.queryIpOperatorAndAttribution] callback error:%s", e.toString()));
                        queryIpInfoCallBack.notifySystemInfo("{\"message\":\"parse result error\",\"code\":-1}");
                    }

                    return 0;
                }
            });
            // ret is only logged here; the outcome reaches the caller through the callback.
            LogUtil.i("TGPA", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] ip:%s, errorCode:%s, params:%s",
                    resolvedIp, ret, rawParam.toString()));
        } catch (JSONException e) {
            // A JSON error while building the request or the error response is logged, and the
            // caller's callback is not invoked.
            e.printStackTrace();
            LogUtil.e("TGPA",
                    String.format("[IpInfoQuery.queryIpOperatorAndAttribution] ip:%s, error:%s", unResolveIp, e.toString()));
            return;
        }
    }
}
