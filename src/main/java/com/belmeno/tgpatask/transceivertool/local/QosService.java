/*
 * Requests, tracks and tears down network QoS sessions for target IPs through HTTPS calls to the
 * configured base host: enq/startQos, enq/queryQos and enq/stopQos. A successful start stores each
 * returned instance id, with its qosType and an end time, in ipQoSInfoMap. Each change to that map
 * is written to a local JSON file, so clearHistoryQos can stop sessions that were still running on
 * a later launch. startQosApp and stopQosApp check their input synchronously, return a code at
 * once, do the network work on a new thread and push the outcome through signalPipeCallback.
 * Optional per-IP PingMonitor instances live in ipPingMonitorInfoMap and are stopped by
 * cancelQosAll.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance obtained through getInstance. The maps below are plain HashMaps; only
 * ipPingMonitorInfoMap is guarded, by synchronizing on the map itself in cancelQosAll and in the
 * ping-monitor thread.
 */
public class QosService {
    /**
     * Holds the result field of the last successful token response. It stays empty until
     * refreshSecurityToken succeeds and is afterwards only replaced, never cleared.
     */
    private String securityToken = "";
    /**
     * Timestamp string in yyyy-MM-dd'T'HH:mm:ss'Z' form, set together with nonce each time a token
     * is obtained, so the token, nonce and time all come from the same refresh; null before the
     * first success.
     */
    private String mdatetime;
    private String nonce;
    /**
     * Maps a target IP to the uuid its start request returned. cancelQosAll and clearHistoryQos
     * replace it with a new empty map instead of clearing it.
     */
    private HashMap<String, String> qosEventIdMap = new HashMap<>();
    /**
     * Tag from the most recent successful start response; it is shared across all IPs, so each
     * start overwrites it.
     */
    private String qosEventTag = "";

    /**
     * Active sessions keyed by IP. Each value holds correlationId, qosType and endTimeStamp in
     * Unix seconds, and this is the map rsyncQosRecord persists.
     */
    private HashMap<String, JSONObject> ipQoSInfoMap = new HashMap<>();
    /**
     * Running ping monitors keyed by IP, at most one per IP, because a new start stops and
     * replaces the previous monitor under the map's lock.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap = new HashMap<>();

    public String getQosEventId(String ip) {
        return qosEventIdMap.get(ip);
    }

    public String getQosEventTag() {
        return qosEventTag;
    }

    public void setQosEventId(String ip, String tag) {
        qosEventIdMap.put(ip, tag);
    }

    public void setQosEventTag(String eventTag) {
        qosEventTag = eventTag;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Holder-class idiom: the instance is created when QosServiceInstance is first loaded, which
     * the JVM does once, even with concurrent callers.
     */
    public static QosService getInstance() { return QosServiceInstance.INSTANCE; }

    /**
     * Reads the file written by rsyncQosRecord and asks the server to stop each recorded session
     * whose end time is still in the future, then resets the file and the event id and tag state.
     * It works only from the file and leaves ipQoSInfoMap untouched, so it fits startup, when the
     * file is the only record of sessions left over from before.
     */
    public void clearHistoryQos() {
        String cacheFilePath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        if (FileUtil.checkFileExsits(cacheFilePath)) {
            LogUtil.i("TGPA", "try to init qos record by file");
            try{
                String content = FileUtil.getStringFromFile(cacheFilePath);
                JSONObject jsonContent = new JSONObject(content);
                JSONArray qosRecords = jsonContent.getJSONObject("qos").getJSONArray("record");

                // Stored end times are in seconds, so the clock is divided by 1000 before the
                // comparison below.
                long nowTimestamp = System.currentTimeMillis() / 1000;
                for (int iRecord = 0; iRecord < qosRecords.length(); ++iRecord) {
                    long endTimeStamp = qosRecords.getJSONObject(iRecord).getLong("endTimeStamp");

                    // A per-record try lets one unreadable record be logged while the loop
                    // continues with the next one.
                    try{
                        String correlationId = qosRecords.getJSONObject(iRecord).getString("correlationId");
                        String qosType = qosRecords.getJSONObject(iRecord).getString("qosType");

                        // Expired sessions and records missing an id or type are skipped. For
                        // example, with now at 1600, an endTimeStamp of 1570 is skipped and 1700
                        // is sent to stopQos.
                        if (endTimeStamp <= nowTimestamp || correlationId.equals("") || qosType.equals("")) {
                            continue;
                        }

                        String cancelQoSResult = cancelQosByCorrelationId(correlationId, qosType);
                        LogUtil.i("TGPA", String.format("[qos delete]%s %s %s", "ip:" + qosRecords.getJSONObject(iRecord).getString("ip"), correlationId, cancelQoSResult));
                    } catch (Exception e) {
                        LogUtil.e("TGPA", "ip:" + qosRecords.getJSONObject(iRecord).getString("ip") + ",error:" + e.toString());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.e("TGPA", e.toString());
                return;
            } finally {
                // The finally block runs even after the early return in the catch above, so the
                // file becomes {} whether or not it could be parsed. A later read of {} then fails
                // on the missing qos key, which is logged, and nothing is stopped.
                try{
                    FileUtil.saveFile(cacheFilePath, "{}");
                    qosEventIdMap = new HashMap<>();
                    qosEventTag = "";

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("TGPA", e.toString());
                }
            }
        }
    }

    /**
     * Returns true only while the stored end time for this IP lies in the future. An unknown IP,
     * or a record whose endTimeStamp cannot be read, yields false.
     */
    public boolean isQosByIp(String ip) {
        boolean bRet = false;
        if (ipQoSInfoMap.containsKey(ip)) {
            try {
                long endTimeStamp = (long)(ipQoSInfoMap.get(ip).getLong("endTimeStamp"));
                // Converts seconds to milliseconds to match currentTimeMillis; for example, 1570
                // becomes 1570000.
                endTimeStamp *= 1000;
                long nowTimestamp = System.currentTimeMillis();
                if (nowTimestamp < endTimeStamp) {
                    bRet = true;
                }
            } catch (Exception e) {
                LogUtil.e("TGPA", e.toString());
            }
        }
        return bRet;
    }

    /**
     * Returns true as soon as any stored IP still has an unexpired session; an empty map yields
     * false.
     */
    public boolean isQosByDevice() {
        boolean bRet = false;
        Iterator<String> ipIterator = ipQoSInfoMap.keySet().iterator();
        while(ipIterator.hasNext()){
            String ip = ipIterator.next();
            try {
                long endTimeStamp = (long)(ipQoSInfoMap.get(ip).getLong("endTimeStamp"));
                endTimeStamp *= 1000;
                long nowTimestamp = System.currentTimeMillis();
                if (nowTimestamp < endTimeStamp) {
                    bRet = true;
                    break;
                }
            } catch (Exception e) {
                // An unreadable record stops the scan, so IPs later in iteration order are not
                // checked and the result stays false unless an earlier IP matched.
                LogUtil.e("TGPA", e.toString());
                break;
            }
        }
        return bRet;
    }

    /**
     * Fetches a security token with 3-second connect and read timeouts and reports the call to
     * qosApiMonitor. Returns true only when the body parses as JSON with a result field. Only on
     * that path are a fresh nonce and mdatetime generated, so after a true return getNonce and
     * getMdatetime reflect this refresh.
     */
    public boolean refreshSecurityToken() {
        HashMap<String, String> dbDataKV = new HashMap<>();
        dbDataKV.put("function", "qos189gettoken");
        dbDataKV.put("method", "GET");

        // The timing covers only the HTTP call, so costTime excludes JSON parsing.
        long startTime = System.currentTimeMillis();

        String URL = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(3000);
        httpUtil.setmReadTimeout(3000);

        String response =  httpUtil.get(URL);

        long endTime = System.currentTimeMillis();
        long costTime = endTime - startTime;

        dbDataKV.put("costTime", String.valueOf(costTime));

        // A null body is reported with empty respCode and respMsg, and the previous token, nonce
        // and time are kept.
        if (response == null) {
            LogUtil.e("TGPA", "response is null");

            dbDataKV.put("respMsg", "");
            dbDataKV.put("respCode", "");

            ReportBase.report("qosApiMonitor", dbDataKV);

            return false;
        } else {
            // 响应中包含token，不写入日志
            LogUtil.i("TGPA", "response is received");
            // Any non-null body is reported as 200, even one that later fails to parse or has no
            // result field.
            dbDataKV.put("respCode", "200");
            dbDataKV.put("respMsg", "");

            ReportBase.report("qosApiMonitor", dbDataKV);

        }

        try{
            JSONObject jsonResp = new JSONObject(response);
            if (jsonResp.has("result")) {
                this.securityToken = jsonResp.getString("result");

                // A random UUID with its dashes removed and upper-cased gives a 32-character hex
                // nonce.
                nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
                return true;
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", e.toString());
        }

        return false;
    }

    /**
     * Posts a one-element instanceId array to enq/queryQos. Returns true only when the response
     * code is 0 and data maps this correlationId to the string success. Null responses, other
     * codes and parse errors all return false, which callers read as nothing to stop.
     */
    private boolean queryQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);

        String URL = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/queryQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject paramsData = new JSONObject();
        try{
            JSONArray jsonCorrelationList = new JSONArray();
            for (String curCorrelationId : correlationIdList) {
                jsonCorrelationList.put(curCorrelationId);
            }

            // instanceId is sent as an array even for a single id, in the same shape the stop
            // request uses.
            paramsData.put("instanceId", jsonCorrelationList);
            paramsData.put("qosType", qosType);

            String response =  httpUtil.post(URL, paramsData.toString());
            if (response == null) {
                return false;
            }

            JSONObject jsonResp = new JSONObject(response);

            int code = jsonResp.getInt("code");
            if (code == 0) {
                JSONObject jsonDataList = jsonResp.getJSONObject("data");
                if (jsonDataList.getString(correlationId).equals("success")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LogUtil.e("TGPA", String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString()));
        }

        return false;
    }

    /**
     * Stops every recorded session on the server, stops all ping monitors, empties both maps and
     * rewrites the cache file. Event id and tag are reset first, before any network call, so they
     * are gone even if teardown fails.
     */
    public void cancelQosAll() {
        qosEventTag = "";
        qosEventIdMap = new HashMap<>();
        // With nothing tracked there is nothing to stop, but the file is still rewritten, leaving
        // an empty record list.
        if (ipQoSInfoMap.size() <= 0 && ipPingMonitorInfoMap.size() <= 0) {
            rsyncQosRecord();
            return ;
        }

        JSONObject jsonData = new JSONObject();

        Set<Map.Entry<String, JSONObject>> ipQoSInfoIterator = ipQoSInfoMap.entrySet();
        for (Map.Entry<String, JSONObject> ipQoSInfo : ipQoSInfoIterator) {
            JSONObject qoSInfo = ipQoSInfo.getValue();
            try{
                String cancelQoSResult = cancelQosByCorrelationId(qoSInfo.getString("correlationId"), qoSInfo.getString("qosType"));
                jsonData.put(ipQoSInfo.getKey(), cancelQoSResult);
            } catch (JSONException e) {
                e.printStackTrace();
                try{
                    // 读取qos信息失败时记为-3
                    jsonData.put(ipQoSInfo.getKey(), "-3");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    LogUtil.e("TGPA", e.toString());
                }
            }
        }

        // Locks the same map as the ping-monitor thread started in startQosApp, so no monitor can
        // be added while the monitors are being stopped and the maps cleared.
        synchronized (ipPingMonitorInfoMap) {
            Iterator<String> pingMonitorIterator = ipPingMonitorInfoMap.keySet().iterator();
            while(pingMonitorIterator.hasNext()){
                String ip = pingMonitorIterator.next();
                if (ipPingMonitorInfoMap.get(ip) != null) {
                    ipPingMonitorInfoMap.get(ip).stopMonitor();
                }
            }

            LogUtil.i("TGPA", "cancelQoSResult:" + jsonData.toString());
            // Clearing ipQoSInfoMap before rsyncQosRecord makes the rewritten file hold an empty
            // record list.
            ipQoSInfoMap.clear();
            ipPingMonitorInfoMap.clear();
        }

        rsyncQosRecord();

    }

    /**
     * Single-id wrapper that builds a one-element list for the list form below.
     */
    private String cancelQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);

        return cancelQosByCorrelationId(correlationIdList, qosType);
    }

    /**
     * Posts the ids to enq/stopQos and returns the server's code as a string. -2 covers both a
     * null response and any error while building the request or parsing the reply; callers only
     * log the value.
     */
    private String cancelQosByCorrelationId(ArrayList<String> correlationIdList, String qosType) {
        String URL = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/stopQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject paramsData = new JSONObject();
        try{
            JSONArray jsonCorrelationList = new JSONArray();
            for (String curCorrelationId : correlationIdList) {
                jsonCorrelationList.put(curCorrelationId);
            }

            paramsData.put("instanceId", jsonCorrelationList);
            paramsData.put("qosType", qosType);
            String response =  httpUtil.post(URL, paramsData.toString());
            if (response == null) {
                return "-2";
            }

            JSONObject jsonResp = new JSONObject(response);

            int code = jsonResp.getInt("code");
            return String.valueOf(code);
        } catch (Exception e) {
            LogUtil.e("TGPA", String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString()));
        }

        return "-2";
    }

    public String getNonce() {
        return nonce;
    }

    public String getMdatetime() {
        return mdatetime;
    }

    /**
     * Rewrites the cache file from ipQoSInfoMap in the form {"qos":{"record":[{ip, correlationId,
     * qosType, endTimeStamp}, ...]}}, which is the shape clearHistoryQos reads back. It is called
     * after each change to ipQoSInfoMap so that a later launch can stop sessions that were still
     * running; errors are only logged.
     */
    private void rsyncQosRecord() {
        String cacheFilePath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        FileUtil.createFile(cacheFilePath);

        if (!FileUtil.checkFileExsits(cacheFilePath)) {
            FileUtil.createFile(cacheFilePath);
        }

        try {
            LogUtil.i("TGPA", "try to init qos record by file");

            JSONObject jsonContent = new JSONObject();
            JSONObject jsonQos = new JSONObject();
            JSONArray jsonQosRecordList = new JSONArray();
            Iterator<String> qosRecordIterator = ipQoSInfoMap.keySet().iterator();
            while(qosRecordIterator.hasNext()){
                JSONObject json = new JSONObject();

                String ipTmp = qosRecordIterator.next();
                json.put("ip", ipTmp);
                json.put("correlationId", ipQoSInfoMap.get(ipTmp).getString("correlationId"));
                json.put("qosType", ipQoSInfoMap.get(ipTmp).getString("qosType"));
                json.put("endTimeStamp", ipQoSInfoMap.get(ipTmp).getString("endTimeStamp"));

                jsonQosRecordList.put(json);
            }
            jsonQos.put("record", jsonQosRecordList);
            jsonContent.put("qos", jsonQos);

            // The whole file is replaced rather than appended to, so IPs that were removed from
            // the map disappear from it.
            FileUtil.saveFile(cacheFilePath, jsonContent.toString());

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("TGPA", e.toString());
        }
    }

    /**
     * Validates the request, then on a new thread stops every session through cancelQosAll and
     * sends a localTaskApi message with the resulting state. The returned code covers only
     * validation; the outcome of the teardown is reported only through qosState.
     */
    public int stopQosApp(final LocalTaskParam param) {
        // The ip value must be present and at least 4 characters long, so a 3-character value such
        // as 1.2 is rejected. The IP is only checked here, because cancelQosAll stops all IPs
        // rather than just this one.
        if (param.param.get("ip") == null || param.param.get("ip").length() < 4) {
            LogUtil.e("TGPA", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i("TGPA", "qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                QosService.getInstance().cancelQosAll();

                try{
                    // When signalPipeCallback is null, nothing is sent, but the teardown above has
                    // already run.
                    if (TransceiverManager.getInstance().signalPipeCallback != null) {
                        JSONObject jsonTaskData = new JSONObject();

                        JSONObject jsonData = new JSONObject();
                        // qosState is read after cancelQosAll has emptied the map, so it is false
                        // unless another thread added a session in between. The other fields are
                        // zero or empty to mark that no session is active.
                        jsonData.put("qosState", QosService.getInstance().isQosByDevice());
                        jsonData.put("qosStartUnixTimestamp", 0);
                        jsonData.put("qosDuration", 0);
                        jsonData.put("qosTag", "");
                        jsonData.put("qosUuid", "");

                        jsonTaskData.put("code", "0");
                        jsonTaskData.put("msg", "ok");
                        jsonTaskData.put("param", LocalTaskParam.generateJsonStr(param));
                        jsonTaskData.put("data", jsonData);
                        jsonTaskData.put("cmd", param.cmd);

                        JSONObject localTaskRootJson = new JSONObject();
                        localTaskRootJson.put("localTaskApi", jsonTaskData);

                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(localTaskRootJson.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.i("TGPA", e.toString());
                }
            }
        }).start();

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Records each IP's instance id with the configured qosType and an end time, persists the map
     * and returns the IPs added. Returns null for a null or empty map, or for a duration outside
     * 1..3600 seconds. An existing entry for the same IP is overwritten.
     */
    public ArrayList<String> addQosInfo(HashMap<String, String> ipCorrelationIdMap, int duration){
        if (ipCorrelationIdMap == null || ipCorrelationIdMap.size() < 1 || duration < 1 || duration > 3600) {
            LogUtil.e("TGPA", "check param failed");
            return null;
        }

        ArrayList<String> qosIpList = new ArrayList<>();
        Iterator<String> qosIpIterator = ipCorrelationIdMap.keySet().iterator();
        while(qosIpIterator.hasNext()){
            String key = qosIpIterator.next();

            // The end time is set 30 seconds before the granted duration runs out, so the session
            // counts as expired slightly early; for example, now at 1000 s with duration 600 gives
            // 1570.
            long endTimeStamp = (System.currentTimeMillis() / 1000) + duration - 30;
            JSONObject value = new JSONObject();
            try{
                value.put("correlationId", ipCorrelationIdMap.get(key));
                value.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                value.put("endTimeStamp", endTimeStamp);
                ipQoSInfoMap.put(key, value);
                qosIpList.add(key);
            } catch (JSONException e) {
                e.printStackTrace();;
            }
        }

        // 记录当前qos信息，以便下次启动时拆除未结束的qos
        rsyncQosRecord();

        return qosIpList;
    }

    /**
     * Stops this IP's session on the server only if enq/queryQos still reports it as success. It
     * then drops the local record and rewrites the file, whatever the server said.
     */
    public void clearQosByIp(String ip){
        if (!ipQoSInfoMap.containsKey(ip)){
            return;
        }

        try{
            boolean queryQoSResult = queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"));
            if (queryQoSResult) {
                cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"));
            }
        }catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e("TGPA", String.format("clear ip history error:%s", e.toString()));
        }

        // Removal also happens after a JSON error above, so a malformed record cannot stay in the
        // map.
        ipQoSInfoMap.remove(ip);

        // 记录当前qos信息，以便下次启动时拆除未结束的qos
        rsyncQosRecord();
    }

    /**
     * Validates the request and configuration synchronously, then on a new thread requests QoS for
     * the IP and reports back. The thread's finally block sends a localTaskApi message, when
     * signalPipeCallback is set, and a qosInfo report, using the errcode and errMsg left by
     * whichever path returned.
     */
    public int startQosApp(final LocalTaskParam param) {
        if (param.param.get("ip") == null || param.param.get("ip").length() < 4) {
            LogUtil.e("TGPA", "startQosApp invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        final String finalIp = param.param.get("ip");

        // An absent duration becomes an empty string; the value is only forwarded as the single
        // tag entry of QosStrategyReq.
        final String finalMonitorDurationStr;
        if (param.param.containsKey("duration")) {
            finalMonitorDurationStr = param.param.get("duration");
        } else {
            finalMonitorDurationStr = "";
        }

        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i("TGPA", "startQosApp qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        // This check runs before the qosType check below, which reads through the same config
        // object.
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i("TGPA", "startQosApp qosService功能无法开启，qos配置获取失败");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }

        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            LogUtil.i("TGPA", "startQosApp qosService功能无法开启，qosType为空");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }

        // Everything below runs asynchronously; the SUCCESS returned at the end only means the
        // task was accepted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errMsg = "";
                String errcode = ErrorCode.SUCCESS.getKeyStr();

                // 本地拾取的网络数据数组
                ArrayList<String> netData = new ArrayList<>();
                ArrayList<String> iplist = new ArrayList<>();

                //处理跟回包有关的
                HashMap<String, String> dataMon = new HashMap<>();
                JSONObject jsonData = new JSONObject();
                JSONObject jsonTaskData = new JSONObject();
                // The initial values describe the current device state, so a failure on any path
                // still returns a complete data object.
                try {
                    // 回传给设备的qos状态初始值
                    jsonData.put("qosState", QosService.getInstance().isQosByDevice());
                    jsonData.put("qosStartUnixTimestamp", 0);
                    jsonData.put("qosDuration", "");
                    jsonData.put("qosTag", "");
                    jsonData.put("qosUuid", "");

                    // Refreshed first so that netaccesstype reflects the current network before it
                    // is tested.
                    TransceiverManager.getInstance().refreshNetworkInfo();
                    // 仅在4G或5G网络下开启qos
                    if (TransceiverManager.getInstance().netaccesstype.equals("4G") || TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                        // 按qosType处理，部分类型需获取security token
                        String finalQosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                        // qCloud attempts a token refresh but continues whatever the result;
                        // ctcc4G requires the token and aborts without it; cmcc4G needs no token;
                        // any other type aborts.
                        switch (finalQosType) {
                            case "qCloud":

                                QosService.getInstance().refreshSecurityToken();
                                break;

                            case "ctcc4G":
                            {
                                if (!QosService.getInstance().refreshSecurityToken()) {
                                    errcode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                    errMsg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";

                                    dataMon.put("eventcode", errcode);
                                    LogUtil.i("TGPA", errMsg);

                                    // The return still runs the finally block, which sends the
                                    // ERROR_NETENV_UNSUPPORT result and the report.
                                    return;
                                } else {
                                    LogUtil.i("TGPA", String.format("qosService功能开启，qosType:[%s], 当前正在使用电信4G网络", finalQosType));
                                }
                            }
                            break;
                            case "cmcc4G":
                            {
                                LogUtil.i("TGPA", String.format("startQosApp qosService功能开启，qosType:[%s]", finalQosType));
                            }
                            break;
                            default:
                                errcode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                errMsg = "startQosApp qosService功能无法开启，qosType:[" + finalQosType + "] is incorrect";

                                dataMon.put("eventcode", errcode);
                                LogUtil.i("TGPA", errMsg);

                                return;
                        }

                        // 如果该ip已有qos记录，先拆除旧的qos
                        if (ipQoSInfoMap.containsKey(finalIp)) {
                            // Uses the same query-then-stop sequence as clearQosByIp, run inline
                            // on this thread, and persists the file at once, so the map holds at
                            // most one record per IP.
                            try {
                                if (queryQosByCorrelationId(ipQoSInfoMap.get(finalIp).getString("correlationId"), ipQoSInfoMap.get(finalIp).getString("qosType"))) {
                                    cancelQosByCorrelationId(ipQoSInfoMap.get(finalIp).getString("correlationId"), ipQoSInfoMap.get(finalIp).getString("qosType"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.e("TGPA", String.format("startQosApp clear ip history error:%s", e.toString()));
                            }
                            ipQoSInfoMap.remove(finalIp);
                            rsyncQosRecord();
                        }

                        // dbm、cid等字段置为空
                        String finalDbm = "";
                        String finalCid = "";

                        // 本次qos结果返回数据
                        ArrayList<String> qosIpList = null;
                        // 本次qos时长
                        int qosDuration = 0;
                        // 本次qos后参考的ip列表
                        ArrayList<String> qosReferIpList = new ArrayList<>();

                        // 准备监控数据：如果开启检测，则先ping指定ip
                        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                            try{
                                // The ping count makes the pings span the detect window. For
                                // example, a duration of 5000 with a frequency of 1000 gives 5,
                                // while a duration shorter than one interval gives 0 and no ping
                                // is sent.
                                int pingCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                                if (pingCount > 0) {
                                    // The native result string is collected into netData and sent
                                    // with the start request; if the ping fails, this is only
                                    // logged and the request goes out without it.
                                    String qosPrepareNetData = NativeManager.getInstance().ping(finalIp, "123456789012345678".getBytes(), pingCount, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                                    netData.add(qosPrepareNetData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.e("TGPA", String.format("startQosApp prepare netData error:%s", e.toString()));
                            }
                        }

                        // ip start
                        {
                            // 向服务端申请qos，服务端会判断是否成功
                            iplist.add(finalIp);
                            // Defaults to an empty string so the report always has a netaccesstype
                            // key.
                            dataMon.put("netaccesstype", "");
                            if (TransceiverManager.getInstance().netaccesstype != null) {
                                dataMon.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                            }

                            dataMon.put("ip", iplist.toString());
                            dataMon.put("netData", netData.toString());
                            dataMon.put("dbm", finalDbm);
                            dataMon.put("cid", finalCid);


                            ArrayList<String> tagList = new ArrayList<>();
                            tagList.add(finalMonitorDurationStr);
                            // iplist holds only finalIp here, and tagList carries the optional
                            // duration text.
                            QosStrategyReq request = new QosStrategyReq(iplist, netData, tagList);

                            HttpUtil httpUtil = new HttpUtil();
                            httpUtil.setmConnectTimeout(10000);
                            httpUtil.setmReadTimeout(10000);
                            // Uses 10-second timeouts, matching the query and stop calls.
                            String response = httpUtil.post(String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/startQos"), request.generatePostParam());
                            if (response != null) {
                                LogUtil.i("TGPA", "startQosApp enq qos server response is " + response);
                                HashMap<String, String>  qosIpInstanceIdMap = new HashMap<>();
                                // 服务端返回的code不为0时，以下字段保持空值
                                String eventId = "";
                                String eventTag = "";
                                int monitorDuration = 0;
                                int monitorFreq = 0;
                                boolean monitorPingBool = false;
                                try {
                                    JSONObject qosRespData = new JSONObject(response);
                                    // Fields are read only for code 0 with data present. Any other
                                    // code keeps the defaults, so the task still ends as SUCCESS
                                    // but adds no sessions. A missing field throws and becomes
                                    // ERROR_HTTP_RESP_INVALID.
                                    if (qosRespData.has("code") && qosRespData.getInt("code") == 0 && qosRespData.has("data")) {
                                        JSONObject jsonRespData = qosRespData.getJSONObject("data");
                                        eventId = jsonRespData.getString("uuid");
                                        eventTag = qosRespData.getJSONObject("data").getString("tag");
                                        monitorDuration = qosRespData.getJSONObject("data").getInt("monitorDuration");
                                        qosDuration = qosRespData.getJSONObject("data").getInt("qosDuration");
                                        JSONObject dataInfo = qosRespData.getJSONObject("data");

                                        monitorFreq = dataInfo.getInt("monitorFreq");
                                        monitorPingBool = dataInfo.getBoolean("isOpenPingMonitor");
                                        // Out-of-range server values are replaced, not clamped:
                                        // qosDuration 0 or 7200 becomes 3600, and monitorFreq 3 or
                                        // 2500 becomes 1000, while 5 and 2000 are kept.
                                        if (qosDuration > 3600 || qosDuration < 1) {
                                            qosDuration = 3600;
                                        }
                                        if (monitorDuration > 3600 || monitorDuration < 1) {
                                            monitorDuration = 3600;
                                        }
                                        if (monitorFreq > 2000 || monitorFreq < 5) {
                                            monitorFreq = 1000;
                                        }

                                        // Only entries that pass NetUtil.isIPv4 are kept, and the
                                        // list is used only in the qosInfo report.
                                        JSONArray qosReferIpArr = qosRespData.getJSONObject("data").getJSONArray("referIp");
                                        for (int iIp = 0; iIp < qosReferIpArr.length(); ++iIp) {
                                            String referIp = qosReferIpArr.getString(iIp);
                                            if (NetUtil.isIPv4(referIp)) {
                                                qosReferIpList.add(referIp);
                                            }
                                        }
                                        // Keys are the IPs the server granted and values their
                                        // instance ids. An entry whose value cannot be read as a
                                        // string is logged and skipped without failing the whole
                                        // response.
                                        JSONObject qosIpInstanceIdObj = qosRespData.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                                        Iterator<String> qosIpIterator = qosIpInstanceIdObj.keys();
                                        while (qosIpIterator.hasNext()) {
                                            String tmpkey = qosIpIterator.next();
                                            try {
                                                qosIpInstanceIdMap.put(tmpkey, qosIpInstanceIdObj.getString(tmpkey));
                                            } catch (JSONException e) {
                                                LogUtil.e("TGPA", String.format("startQosApp parse qosIpInstanceMap failed:%s", e.toString()));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    errcode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                                    errMsg = String.format("startQosApp parse qos server response failed:%s", e.toString());

                                    dataMon.put("eventcode", errcode);
                                    LogUtil.i("TGPA", errMsg);

                                    return;
                                }

                                // The event id and tag are stored even when empty, overwriting the
                                // previous tag shared by all IPs.
                                dataMon.put("qosUuid", eventId);
                                QosService.getInstance().setQosEventId(finalIp, eventId);
                                QosService.getInstance().setQosEventTag(eventTag);
                                dataMon.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                                dataMon.put("qosDuration", String.valueOf(qosDuration));
                                dataMon.put("qosReferIp", qosReferIpList.toString());
                                dataMon.put("qosTag", eventTag);

                                try {
                                    jsonData.put("qosTag", eventTag);
                                    jsonData.put("qosUuid", eventId);

                                    // The replacement above keeps qosDuration within 1..3600, so
                                    // addQosInfo's check passes and it returns a list whenever at
                                    // least one IP was granted.
                                    if (qosIpInstanceIdMap.size() > 0 && qosDuration > 0) {
                                        qosIpList = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                                        if (qosIpList != null) {
                                            dataMon.put("qosRes", qosIpList.toString());
                                        }
                                        if (qosIpList != null && qosIpList.size() >= 1) {
                                            jsonData.put("qosState", QosService.getInstance().isQosByDevice());
                                            jsonData.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                            jsonData.put("qosDuration", qosDuration);

                                            // This only logs when exactly the requested IP was
                                            // granted; the result is not used further.
                                            if (qosIpList.size() == 1 && qosIpList.get(0).compareToIgnoreCase(finalIp) == 0) {
                                                LogUtil.i("TGPA", "startQosApp qosed ip has been monitored");
                                            }
                                        } else {
                                            LogUtil.i("TGPA", "startQosApp none ip has been qos");
                                        }
                                    }

                                    // The monitor starts on its own thread, so this task can
                                    // finish and report without waiting for it.
                                    if (monitorPingBool) {
                                        final int finalMonitorDuration = monitorDuration;
                                        final int finalMonitorFreq = monitorFreq;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Stopping the old monitor and storing the new one
                                                    // under the same lock that cancelQosAll uses keeps
                                                    // at most one monitor per IP.
                                                    synchronized (ipPingMonitorInfoMap) {
                                                        if (ipPingMonitorInfoMap.containsKey(finalIp) && ipPingMonitorInfoMap.get(finalIp) != null) {
                                                            ipPingMonitorInfoMap.get(finalIp).stopMonitor();
                                                            LogUtil.i("TGPA", "startQosApp ip:" + finalIp + ",stop old pingMonitor");
                                                        }
                                                        PingMonitor pingMonitor = new PingMonitor();
                                                        // Receives the server-supplied duration and
                                                        // frequency after the replacement above.
                                                        pingMonitor.startMonitor(finalIp, finalMonitorDuration, finalMonitorFreq, "", null);
                                                        ipPingMonitorInfoMap.put(finalIp, pingMonitor);
                                                    }
                                                    LogUtil.i("TGPA", "startQosApp ip:" + finalIp + ",create new pingMonitor");
                                                } catch (Exception e) {
                                                    LogUtil.e("TGPA", "startQosApp ip:" + finalIp + ",start local pingMonitor error: " + e.toString());
                                                }
                                            }
                                        }).start();
                                    }
                                } catch (Exception e) {
                                    // A failure in bookkeeping or in starting the monitor thread
                                    // is only logged; the task still ends with SUCCESS below.
                                    e.printStackTrace();
                                    LogUtil.i("TGPA", "startQosApp " + e.toString());
                                }

                                // This is reached whether or not any IP was granted; receivers
                                // tell the two cases apart by qosState and qosDuration in data.
                                errcode = ErrorCode.SUCCESS.getKeyStr();
                                errMsg = "startQosApp ok";

                                dataMon.put("eventcode", errcode);
                                LogUtil.i("TGPA", "startQosApp ok");

                                return;
                            } else {
                                // A missing HTTP response is reported as ERROR_HTTP_RESP_NULL,
                                // distinct from an unparsable body.
                                errcode = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
                                errMsg = "startQosApp enq qos server response is null";

                                dataMon.put("eventcode", errcode);
                                LogUtil.e("TGPA", errMsg);

                                return;
                            }
                        }
                        // ip end

                    } else {
                        // Only the 4G and 5G access types are accepted; any other value of
                        // netaccesstype ends the task here.
                        errcode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                        errMsg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";

                        dataMon.put("eventcode", errcode);
                        LogUtil.i("TGPA", errMsg);

                        return;
                    }
                } catch (Exception e) {
                    // Any exception that no inner handler caught is reported as
                    // ERROR_PARAM_TASK_INVALID.
                    errcode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
                    errMsg = String.format("startQosApp start qos error:%s", e.toString());

                    dataMon.put("eventcode", errcode);
                    LogUtil.i("TGPA", errMsg);
                } finally {
                    // 回传结果并上报qos回包
                    try {
                        // param and cmd are echoed from the request alongside the result code,
                        // message and data.
                        jsonTaskData.put("code", errcode);
                        jsonTaskData.put("msg", errMsg);
                        jsonTaskData.put("param", LocalTaskParam.generateJsonStr(param));
                        jsonTaskData.put("data", jsonData);
                        jsonTaskData.put("cmd", param.cmd);

                        JSONObject localTaskRootJson = new JSONObject();
                        localTaskRootJson.put("localTaskApi", jsonTaskData);

                        if (TransceiverManager.getInstance().signalPipeCallback != null) {
                            LogUtil.i("TGPA", "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
                            TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(localTaskRootJson.toString());
                        } else {
                            LogUtil.i("TGPA", "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
                        }

                        // dataMon holds whatever keys the chosen path filled in, so a failed start
                        // reports fewer keys than a successful one.
                        ReportBase.report("qosInfo", dataMon);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i("TGPA", String.format("startQosApp Exceptin:%s", e.toString()));
                    }
                }
            }
        }).start();

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Holder for the lazily created singleton.
     */
    private static class QosServiceInstance {
        private static final QosService INSTANCE = new QosService();
    }
}
