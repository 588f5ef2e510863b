/*
 * Bridges a single pingpong Connection to Hippy JavaScript under the module name
 * "SMWebSocketModule". JS must call createConnection first, which stores the biz name and URL,
 * creates the Connection and registers this module as its listener; connect then opens it, and the
 * outcome arrives later in onOpenConn through the stored promise. send records each returned
 * sequence number against the JS requestID, so that onReply can attach that requestID to the
 * "SMWSConnectDidReply" event. Requests and closures started from the server side are pushed to JS
 * as the "SMWSConnectDidRequest" and "SMWSConnectDidClose" events. closeConnect or destroy tears
 * the Connection down, and any failure is rejected with a string code from "2001" to "2008".
 */
package com.tencent.grobot.nb.modules;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.grobot.common.DataParseUtils;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.salmon.pingpong.ConnInfo;
import com.tencent.salmon.pingpong.ConnRequest;
import com.tencent.salmon.pingpong.ConnResponse;
import com.tencent.salmon.pingpong.Connection;
import com.tencent.salmon.pingpong.ServicesListener;
import com.tencent.up.nb.core.utils.TLog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@HippyNativeModule(name = "SMWebSocketModule")
public class SalmonSocketModule extends HippyNativeModuleBase implements ServicesListener {
    final static String TAG = "SMWebSocketModule";
    /**
     * The only connection; it is null before createConnection and after closeConnect or destroy,
     * and while it is null every JS method rejects with "2003" (createConnection instead
     * proceeds).
     */
    private Connection conn = null;
    private String addrUrl = null;
    private String biz = null;
    /**
     * Promise from the last connect call, waiting for onOpenConn; a second connect before the
     * callback overwrites the first promise, which then never settles.
     */
    private Promise connectPromise = null;

    //发送序号与JS层requestID的映射
    private Map<Long, String>requestIDMapping =new ConcurrentHashMap<Long, String>(100);
    public SalmonSocketModule(HippyEngineContext context) {
        super(context);
    }

    @Override
    public void destroy() {
        // Pending requestID mappings are dropped along with the connection; a pending
        // connectPromise is not settled here.
        requestIDMapping.clear();
        if (conn != null) {
            conn.destroy();
            conn = null;
        }
        super.destroy();
    }

    //ServicesListener的监听回调
    @Override
    public void onOpenConn(int errorCode, ConnInfo info) {
        TLog.d(TAG, "onOpenConn, code=" + errorCode + ",info=" + info);
        // Reading and clearing the promise means a late or repeated callback finds null and
        // returns, so each connect promise settles at most once.
        Promise promise = connectPromise;
        connectPromise = null;
        if (promise == null) {
            TLog.d(TAG, "onOpenConn, no promise.");
            return;
        }
        
        HippyMap error = new HippyMap();
        // On success the payload is decoded with the platform default charset, parsed as JSON and
        // resolved as {status: 0, info: {data: ...}}; a null info or bad JSON is caught and
        // rejected with "2007", and a nonzero code rejects with "2006".
        if (errorCode == 0) {
            try {
                String connDataStr = new String(info.data);
                JSONObject json = new JSONObject(connDataStr);
                TLog.d(TAG, "onOpenConn, json=" + json);
                HippyMap data = new HippyMap();
                data.pushMap("data", DataParseUtils.parseJson(json));
                error.pushInt("status", errorCode);
                error.pushMap("info", data);
                promise.resolve(error);
            } catch (Exception e) {
                TLog.d(TAG, "onOpenConn failed, ex=" + e);
                error.pushString("code", "2007");
                error.pushString("msg", "data parse failed when opening connect");
                promise.reject(error);
            }
        } else {
            error.pushString("code", "2006");
            error.pushString("msg", "open connect failed");
            promise.reject(error);
        }
    }

    //ServicesListener的监听回调
    @Override
    public void onReply(int code, ConnResponse response) {
        TLog.d(TAG, "onReply, code=" + code + ", res=" + response);
        HippyMap error = new HippyMap();
        // The sequence-to-requestID entry is removed when matched, so each seq resolves once; a
        // seq that send never recorded yields an empty requestID.
        if (code == 0 && response != null) {
            long seq = response.seq();
            String requestID = "";
            if (requestIDMapping.containsKey(seq)) {
                requestID = requestIDMapping.get(seq);
                requestIDMapping.remove(seq);
            }
            
            HippyMap info = new HippyMap();
            info.pushLong("seq", response.seq());
            info.pushLong("timeOut", response.timeOut());
            HippyMap map = null;
            try {
                String replyData = new String(response.data());
                JSONObject json = new JSONObject(replyData);
                map = DataParseUtils.parseJson(json);
            } catch (JSONException je) {
                TLog.d(TAG, "onReply parse json failed, " + je);
            }
            // A reply whose data is not valid JSON still produces an event, with an empty data
            // map.
            if (map == null) {
                map = new HippyMap();
            }
            
            error.pushString("requestID", requestID);
            error.pushMap("data", map);
            error.pushInt("errorCode", code);
            error.pushMap("info", info);
        } else {
            // On failure the event still goes out, with requestID "0", empty data and info, and
            // the nonzero code.
            error.pushString("requestID", String.valueOf(0));
            HippyMap nullMap = new HippyMap();
            error.pushMap("data", nullMap);
            error.pushInt("errorCode", code);
            HippyMap nullInfo = new HippyMap();
            error.pushMap("info", nullInfo);
        }
        
        // Replies reach JS only through this event, not through the promise from send.
        mContext.getModuleManager().getJavaScriptModule(EventDispatcher.class)
            .receiveNativeEvent("SMWSConnectDidReply", error);
    }

    //ServicesListener的监听回调
    @Override
    public void onRequest(int errorCode, ConnRequest request) {
        HippyMap error = new HippyMap();
        // JS needs the seq from info to answer this request through reply; data is parsed only
        // when errorCode is 0.
        if (request != null) {
            if (errorCode == 0) {
                String requestDataStr = new String(request.data());
                try {
                    JSONObject json = new JSONObject(requestDataStr);
                    HippyMap map = DataParseUtils.parseJson(json);
                    error.pushMap("data", map);
                } catch (JSONException je) {
                    TLog.d(TAG, "onRequest parse data failed, ex=" + je);
                    error.pushMap("data", new HippyMap());
                }
            } else {
                error.pushMap("data", new HippyMap());
            }
            HippyMap info = new HippyMap();
            info.pushLong("seq", request.seq());
            info.pushInt("qos", request.qos());
            info.pushLong("timeOut", request.timeOut());
            info.pushString("cmdID", request.cmd());
            error.pushMap("info", info);
        } else {
            error.pushMap("data", new HippyMap());
            error.pushMap("info", new HippyMap());
        }
        // errorCode is attached in every case, including when the request is null.
        error.pushInt("errorCode", errorCode);
        mContext.getModuleManager().getJavaScriptModule(EventDispatcher.class)
            .receiveNativeEvent("SMWSConnectDidRequest", error);
    }

    //ServicesListener的监听回调
    @Override
    public void onCloseConn(int code, int sockErrCode, String msg) {
        // Only sockErrCode, as a string (5 becomes "5"), and msg reach JS; code is not forwarded,
        // and conn stays set.
        HippyMap cloePromise = new HippyMap();
        cloePromise.pushString("errorCode", String.valueOf(sockErrCode));
        cloePromise.pushString("reason", msg);
        mContext.getModuleManager().getJavaScriptModule(EventDispatcher.class)
            .receiveNativeEvent("SMWSConnectDidClose", cloePromise);
    }

    //创建连接对象并注册监听,结果返回JS层
    @HippyMethod(name = "createConnection")
    public void createConnection(HippyMap info, Promise p) {
        HippyMap error = new HippyMap();
        // Calling createConnection again while a connection exists rejects with "2001" and keeps
        // the existing one.
        if (conn != null) {
            error.pushString("code", "2001");
            error.pushString("msg", "connection existed");
            p.reject(error);
            return;
        }
        String bizName = info.getString("bizName");
        String wssUrl  = info.getString("wssUrl");
        // isEmpty also catches null, so missing keys reject with "2002"; no network activity
        // happens until connect.
        if (TextUtils.isEmpty(bizName) || TextUtils.isEmpty(wssUrl)) {
            error.pushString("code", "2002");
            error.pushString("msg", "bizName/wssUrl empty");
            p.reject(error);
            return;
        }
        addrUrl = wssUrl;
        biz = bizName;
        conn = new Connection();
        conn.register(this);
        
        p.resolve("");
    }

    //请求websocket连接,连接建立后在onOpenConn中返回结果
    @HippyMethod(name = "connect")
    public void connect(HippyMap info, Promise connPromise) {
        HippyMap error = new HippyMap();
        if (conn == null) {
            error.pushString("code", "2003");
            error.pushString("msg", "connection not existed");
            connPromise.reject(error);
            return;
        }
        
        //连接参数解析
        try {
            // The whole info map becomes the JSON handshake payload, sent as UTF-8 bytes.
            JSONObject json = DataParseUtils.parseHippyMap(info);
            byte[] data = null;
            // StandardCharsets exists only from API 19, so older devices look up the same UTF-8
            // charset by name.
            if (Build.VERSION.SDK_INT >= 19) {
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                data = json.toString().getBytes(Charset.forName("UTF-8"));
            }
            // The promise is stored before conn.connect, so an onOpenConn that fires during the
            // call still finds it.
            connectPromise = connPromise;
            // Sends with no extra headers and a 3000 timeout, in the unit the Connection API
            // expects.
            conn.connect(addrUrl, biz, data, new HashMap<String, String>(), 3000L);
            TLog.d(TAG, "Connect, url=" + addrUrl);
        } catch (JSONException e) {
            TLog.d(TAG, "connect failed, ex=" + e);
            error.pushString("code", "2005");
            error.pushString("msg", "data convert failed");
            connPromise.reject(error);
        }
    }
    
    @HippyMethod(name = "send")
    public void send(HippyMap info, Promise promise) {
        HippyMap error = new HippyMap();
        if (conn == null) {
            error.pushString("code", "2003");
            error.pushString("msg","connection not existed");
            promise.reject(error);
            return;
        }
        
        String requestID = info.getString("requestID");
        String cmdID = info.getString("cmdID");
        int qos = info.getInt("qos");
        
        try {
            JSONObject json = null;
            // Without a "data" key the payload is "{}".
            if (info.containsKey("data")) {
                json = DataParseUtils.parseHippyMap(info.getMap("data"));
            } else {
                json = new JSONObject();
            }
            byte[] data = null;
            if (Build.VERSION.SDK_INT >= 19) {
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                data = json.toString().getBytes(Charset.forName("UTF-8"));
            }
            
            ConnRequest.Builder builder = new ConnRequest.Builder().cmd(cmdID).qos(qos).data(data).type("json");
            long seq = conn.send(builder.build(), null);
            // A sequence number of 0 means the send failed and rejects with "2008"; otherwise the
            // promise resolves at once and the reply arrives later as an event.
            if (seq == 0) {
                error.pushString("code", "2008");
                error.pushString("msg", "webSocket send failed");
                promise.reject(error);
            } else {
                //保存requestId映射
                requestIDMapping.put(seq, requestID);
                promise.resolve("");
            }
        } catch (JSONException e) {
            TLog.d(TAG, "send failed, ex=" + e);
            error.pushString("code", "2005");
            error.pushString("msg", "data convert failed");
            promise.reject(error);
        }
    }
    
    @HippyMethod(name = "reply")
    public void reply(HippyMap info, Promise promise) {
        HippyMap error = new HippyMap();
        if (conn == null) {
            error.pushString("code", "2003");
            error.pushString("msg", "connection not existed");
            promise.reject(error);
            return;
        }
        
        // seq should be the value received in an "SMWSConnectDidRequest" event so that the server
        // can match this response.
        long seq = info.getLong("seq");
        long timeOut = info.getLong("timeout");
        try {
            JSONObject json = null;
            if (info.containsKey("data")) {
                json = DataParseUtils.parseHippyMap(info.getMap("data"));
            } else {
                json = new JSONObject();
            }
            byte[] data = null;
            if (Build.VERSION.SDK_INT >= 19) {
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                data = json.toString().getBytes(Charset.forName("UTF-8"));
            }
            
            ConnResponse.Builder builder = new ConnResponse.Builder().seq(seq).timeOut(timeOut).data(data).type("json");
            conn.reply(builder.build());
            // Resolves as soon as the response is handed to the connection, with no confirmation
            // that it was delivered.
            promise.resolve("");
        } catch (JSONException e) {
            TLog.d(TAG, "reply failed, ex=" + e);
            error.pushString("code", "2005");
            error.pushString("msg", "data convert failed");
            promise.reject(error);
        }
    }

    @HippyMethod(name = "closeConnect")
    public void closeConnect(HippyMap info, Promise promise) {
        if (conn == null) {
            HippyMap error = new HippyMap();
            error.pushString("code", "2003");
            error.pushString("msg","connection not existed");
            promise.reject(error);
            return;
        }
        
        String reason = info.getString("reason");
        int errCode	= info.getInt("errorCode");
        // Close, then destroy, then clear: after this every method except createConnection rejects
        // with "2003" until a new connection is created.
        conn.close(errCode, reason);
        conn.destroy();
        conn = null;
        promise.resolve("");
    }
    
}
