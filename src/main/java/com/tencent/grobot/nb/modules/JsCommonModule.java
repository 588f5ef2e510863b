/*
 * Exposes native helpers to Hippy JavaScript under the module name "JsCommonModule". reportLog is
 * the only method with real logic: it parses a JSON string from JS, builds a flat event record
 * from it plus fields of the current session, and hands the record to JNIManager.reportEvent. The
 * other methods each do one thing: resolve fixed values to promises, write to the debug log, open
 * a URL with a VIEW intent, forward an action to JNIManager on the main thread, or pass a string
 * on to OtherBusiness or ReportUtils. The methods share no state, so they can be called in any
 * order.
 */
package com.tencent.grobot.nb.modules;

import android.content.Intent;
import android.net.Uri;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.other.OtherBusiness;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.common.ReportUtils;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Threads;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.TLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@HippyNativeModule(name = "JsCommonModule")
public class JsCommonModule extends HippyNativeModuleBase
{
    final static String CLASSNAME = "JsCommonModule";
    private final String TAG = "JsCommonModule";

    public JsCommonModule(HippyEngineContext context)
    {
        super(context);
    }
    
    @HippyMethod(name = "reportLog")
    public void reportLog(String dataStr)
    {
        // Expects a JSON object with "certificate", "sessionId" and an "event" object; a missing
        // certificate or sessionId becomes an empty string, and a missing or non-object "event"
        // ends the call silently.
        try
        {
            JSONObject jsonObject = new JSONObject(dataStr);
            String certificate = jsonObject.optString("certificate", "");
            String sessionId = jsonObject.optString("sessionId", "");
            JSONObject eventData = jsonObject.optJSONObject("event");
            if (eventData == null)
            {
                return;
            }
            // "extension" may be an object or a string: an object is stored as its JSON text, for
            // example {"a":1} becomes "{\"a\":1}", while a number or an absent key leaves an empty
            // string.
            String module = "";
            Object offlineObj = eventData.opt("extension");
            if (offlineObj instanceof JSONObject)
            {
                module = ((JSONObject) offlineObj).toString();
            }
            else if (offlineObj instanceof String)
            {
                module = (String) offlineObj;
            }
            // optInt yields 0 when the key is absent or not numeric, so both ids default to 0.
            int moduleId = eventData.optInt("moduleId");
            int clickId = eventData.optInt("clickId");

            JSONObject o = new JSONObject();
            o.put("module_id", moduleId);
            o.put("click_id", clickId);
            o.put("content", "xiaoyue-sdk");
            o.put("extension", module);
            // A new formatter is made on every call, so no formatter instance is shared between
            // calls; the time is local device time.
            o.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // The record is sent only when the current session is an XYBaseSession; for any other
            // session, or none, the built record is simply dropped.
            Session session = Sessions.get("current_session");

            if (session instanceof XYBaseSession)
            {
                XYBaseSession basesession = (XYBaseSession) session;

                o.put("log_id", basesession.openid());
                o.put("user_id", basesession.openid());
                o.put("system_id", 1);
                // Only a loginType of exactly 1 maps to "1"; every other value maps to "0".
                o.put("user_type", basesession.loginType() == 1 ? "1" : "0");
                o.put("source_id", 1);
                o.put("game_id", basesession.gameId());
                o.put("level_id", 2);
                // Start and end are both the current time in whole seconds, read twice, so they
                // are normally equal.
                o.put("start_time", System.currentTimeMillis() / 1000);
                o.put("end_time", System.currentTimeMillis() / 1000);
                o.put("client_ip", "");
                o.put("err_code", 0);
                o.put("err_msg", "");
                o.put("url", "");
                o.put("session_id", sessionId);
                // The certificate travels beside the record, not inside it.
                JNIManager.reportEvent(certificate, o.toString());
            }
        }
        catch (JSONException e)
        {
            // Malformed input or a failing put is swallowed with an empty debug message, and JS
            // gets no error back.
            TLog.d(TAG, "");
        }
    }
    
    @HippyMethod(name = "getParameters")
    public void getParameters(Promise promise)
    {
        // Always resolves an empty map; the inner null check repeats the early return above.
        if (promise == null)
        {
            return;
        }
        HippyMap params = new HippyMap();
        if (promise != null)
        {
            promise.resolve(params);
        }
        TLog.d("getParameters", "getParameters = " + params.toString());
    }
    
    @HippyMethod(name = "getNativeVersion")
    public void getNativeVersion(Promise promise)
    {
        if (promise != null)
        {
            // The native version is reported as the string "1", not a number.
            promise.resolve(String.valueOf(1));
        }
    }

    @HippyMethod(name = "log")
    public void log(HippyMap info)
    {
        // info must be non-null, or this throws before anything is logged.
        String msg = info.getString("msg");
        TLog.d("Weblog", msg);
    }

    @HippyMethod(name = "openURL")
    public void openURL(final String urlStr)
    {
        try
        {
            // Any failure, such as a null or unparsable URL or no app able to handle it, is caught
            // and only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            AppContexts.host().startActivity(intent);
        }
        catch (Exception ex)
        {
            TLog.d(TAG, "openUrl failed, ex=" + ex);
        }
    }

    @HippyMethod(name = "callNativeAction")
    public void callNativeAction(final String action)
    {
        TLog.d("callNativeAction", action);
        // The callback is posted rather than run inline, so urlCallback always runs on the main
        // thread and this method returns before it does.
        Threads.mainThread().post(new Runnable()
        {
            @Override
            public void run()
            {
                JNIManager.urlCallback(action);
            }
        });
    }

    @HippyMethod(name = "closePage")
    public void closePage(String info)
    {
        OtherBusiness.close(info);
    }


    @HippyMethod(name = "webReport")
    public void webReport(String json) {
        ReportUtils.reportApiRequestResult(json);
    }
}
