/*
 * Sends performance-monitoring events through CoralReport. init stores device, user and module
 * identifiers from the session and configures the reporter. After that, each report method builds
 * a JSON event, puts the module fields in an "ext" string, and passes the event as a one-element
 * list to reportMonitorData. Durations are measured from the public bootTime and hippyInitTime
 * fields, which callers must set before the matching report. recordEnterMem stores a memory
 * snapshot, reportShow sends it, and reportShow then starts a timer that sends a fresh snapshot
 * every 30 seconds until stopReport cancels it.
 */
package com.tencent.grobot.common;

import android.content.Context;

import com.tencent.coral.report.CoralReport;
import com.tencent.coral.report.StrategyType;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.gcloud.GCloudSession;
import com.tencent.grobot.biz.xy.XYSession;
import com.tencent.grobot.system.Devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 界面上报事件类
 */
public class ReportUtils {

    // 性能监控 -- 融合 打开界面 事件
    private static final String EVENT_SHOW = "1001";
    // 性能监控 -- 融合资源包启动时耗 事件
    private static final String EVENT_RUN_TIME = "1002";
    // 性能监控 -- 页面停留时长 事件
    private static final String EVENT_STAY_TIME = "1003";
    // 性能监控 -- hippy引擎初始化到主界面首次渲染 事件
    private static final String EVENT_RENDER_TIME = "1004";
    // 性能监控 -- JS bundle加载结果 事件
    private static final String EVENT_RESULT = "1005";
    // 性能监控 -- 上报 内存占用
    private static final String EVENT_MEMORY = "1007";

    // 本次页面启动时间
    public static long bootTime;
    // 融合 startHippy 的时间
    public static long hippyInitTime;
    // 融合H5进入到内存中的快照信息
    private static String[] startMemArr = new String[3];

    /**
     * These ids are filled only by init, and only for XYSession or GCloudSession; otherwise they
     * keep their earlier values, starting as empty strings.
     */
    private static String user_id = "";
    private static String app_id = "";
    private static String game_id = "";
    public static String device_id = "";

    /**
     * The timer is shared by every reportEnterMem call, while task holds only the most recently
     * scheduled ReportTask.
     */
    private static Timer timer;
    private static TimerTask task;

    private static String module_name = "";
    private static String module_id = "";

    public ReportUtils() {
    }

    /**
     * Must run before any report method, because every event reads module_name and module_id set
     * here. The ids are assigned before getClientInfo runs on the last line, so the client info
     * carries them.
     */
    public static void init(Context context, Session session) {
        device_id = Devices.deviceId();
        module_name = session.moduleName();
        module_id = session.moduleId();
        // Any other session type reports as "other" and leaves user_id, app_id and game_id
        // unchanged.
        String bussinessId = "other";
        if (session instanceof XYSession) {
            XYSession xySession = (XYSession) session;
            user_id = xySession.openid();
            app_id = xySession.appid();
            game_id = xySession.gameId();
            bussinessId = "xiaoyue";
        } else if (session instanceof GCloudSession) {
            GCloudSession gCloudSession = (GCloudSession) session;
            user_id = gCloudSession.openid();
            app_id = gCloudSession.appid();
            game_id = gCloudSession.gameId();
            bussinessId = "gcloud";
        }
        CoralReport.setCacheRootDir(context.getCacheDir().toString());
        CoralReport.setReportStrategy(StrategyType.kRealTime, 0);
        CoralReport.setAppBizType("gbot", 1);
        CoralReport.setClientInfo(getClientInfo(bussinessId));
    }

    /**
     * The values are joined into the JSON text exactly as they are, inside quotes; sys_id,
     * net_type and data_source go in unquoted as numbers.
     */
    public static String getClientInfo(String bussinessId) {
        return "{" +
                "\"sys_id\":1," +
                "\"sysver_code\":\"" + Devices.systemVersion() + "\"," +
                "\"sysver_name\":\"" + DeviceUtils.verName + "\"," +
                "\"device_id\":\"" + device_id + "\"," +
                "\"brand\":\"" + Devices.deviceBrand() + "\"," +
                "\"model\":\"" + Devices.model() + "\"," +
                "\"cus_uin\":\"" + user_id + "\"," +
                "\"gappid\":\"" + app_id + "\"," +
                "\"game_id\":\"" + game_id + "\"," +
                "\"business_id\":\"" + bussinessId + "\"," +
                "\"product_id\":\"2\"," +
                "\"net_type\":" + getReportNetType() + "," +
                "\"data_source\":1" +
                "}";
    }

    /**
     * Maps the NetworkUtils class onto report codes: -101 gives 1, 1 gives 2, 2 gives 3, 3 gives
     * 4, and any other value keeps the default 8. For example, a class of 2 is reported as 3.
     */
    public static int getReportNetType() {
        int state = NetworkUtils.getNetworkClass();
        int reportState = 8;
        switch (state) {
            case -101:
                reportState = 1;
                break;
            case 1:
                reportState = 2;
                break;
            case 2:
                reportState = 3;
                break;
            case 3:
                reportState = 4;
                break;
        }
        return reportState;
    }


    /**
     * params1 appears only on this event. The memory report after the try block runs even when
     * building the JSON fails.
     */
    public static void reportShow(String params1) {
        try {
            JSONObject ext = new JSONObject();
            ext.put("module_name", module_name);
            ext.put("module_id", module_id);

            JSONObject event = new JSONObject();
            event.put("event_id", EVENT_SHOW);
            event.put("time", System.currentTimeMillis());
            event.put("ext", ext.toString());
            event.put("app_version", "3.12.0a");
            event.put("params1", params1);

            List<String> eventList = new ArrayList<>();
            eventList.add(event.toString());
            CoralReport.reportMonitorData(eventList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reportEnterMem();
    }


    public static void reportBootTime() {
        long time = System.currentTimeMillis();
        // For example, bootTime 1000 and a current time of 1800 give a duration of 800 ms; if
        // bootTime was never set, the duration equals the current epoch time.
        long duration = time - bootTime;
        try {
            JSONObject ext = new JSONObject();
            ext.put("module_name", module_name);
            ext.put("module_id", module_id);
            ext.put("duration", duration);

            JSONObject event = new JSONObject();
            event.put("event_id", EVENT_RUN_TIME);
            event.put("time", System.currentTimeMillis());
            event.put("ext", ext.toString());
            event.put("app_version", "3.12.0a");

            List<String> eventList = new ArrayList<>();
            eventList.add(event.toString());
            CoralReport.reportMonitorData(eventList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportStayTime() {
        long time = System.currentTimeMillis();
        try {
            JSONObject ext = new JSONObject();
            ext.put("module_name", module_name);
            ext.put("module_id", module_id);

            JSONObject event = new JSONObject();
            event.put("event_id", EVENT_STAY_TIME);
            event.put("time", System.currentTimeMillis());
            // Unlike the other duration events, the stay time goes on the event itself rather than
            // in ext, and as a string.
            event.put("staytime", time - bootTime + "");
            event.put("ext", ext.toString());
            event.put("app_version", "3.12.0a");

            List<String> eventList = new ArrayList<>();
            eventList.add(event.toString());
            CoralReport.reportMonitorData(eventList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportMainRenderTime() {
        // 主界面的首次渲染
        long time = System.currentTimeMillis();
        try {
            JSONObject ext = new JSONObject();
            ext.put("module_name", module_name);
            ext.put("module_id", module_id);
            // Measured from hippyInitTime, not bootTime, so it covers only the span from engine
            // start to first render.
            ext.put("duration", time - hippyInitTime);

            JSONObject event = new JSONObject();
            event.put("event_id", EVENT_RENDER_TIME);
            event.put("time", System.currentTimeMillis());
            event.put("ext", ext.toString());
            event.put("app_version", "3.12.0a");

            List<String> eventList = new ArrayList<>();
            eventList.add(event.toString());
            CoralReport.reportMonitorData(eventList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportJSBundleResult(int code, String msg) {
        long time = System.currentTimeMillis();
        try {
            JSONObject ext = new JSONObject();
            ext.put("module_name", module_name);
            ext.put("module_id", module_id);
            ext.put("code", code);
            ext.put("msg", msg);

            JSONObject event = new JSONObject();
            event.put("event_id", EVENT_RESULT);
            // The one captured timestamp is reused as the event time.
            event.put("time", time);
            event.put("ext", ext.toString());
            event.put("app_version", "3.12.0a");

            List<String> eventList = new ArrayList<>();
            eventList.add(event.toString());
            CoralReport.reportMonitorData(eventList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报接口请求结果
     *
     * @param reportEntity 已序列化的上报数据
     */
    public static void reportApiRequestResult(String reportEntity) {
        // The caller's already-serialized event is sent as is, with no module fields or
        // app_version added.
        List<String> eventList = new ArrayList<>();
        eventList.add(reportEntity);
        CoralReport.reportMonitorData(eventList);
    }

    // 进行内存上报
    private static void realReportMemInfo(String[] memArr, int type) {
        // memArr needs at least three entries (total PSS, Java heap, native heap); type is 1 for
        // the entry snapshot and 2 for the timed snapshots.
        try {
            JSONObject ext = new JSONObject();
            ext.put("module_name", module_name);
            ext.put("module_id", module_id);
            ext.put("total_pss", memArr[0]);
            ext.put("java_heap", memArr[1]);
            ext.put("native_heap", memArr[2]);
            ext.put("type", type);

            JSONObject event = new JSONObject();
            event.put("event_id", EVENT_MEMORY);
            event.put("ext", ext.toString());
            event.put("app_version", "3.12.0a");
            event.put("time", System.currentTimeMillis());

            List<String> eventList = new ArrayList<>();
            eventList.add(event.toString());
            CoralReport.reportMonitorData(eventList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报进入时的内存数据，并启动定时内存上报
     */
    private static void reportEnterMem() {
        // Sends whatever recordEnterMem last stored; until it has run, the array holds three
        // nulls.
        realReportMemInfo(startMemArr, 1);

        // stopReport cancels the timer and sets it to null, so a new one is created here, because
        // a cancelled Timer accepts no more tasks.
        if (timer == null) {
            timer = new Timer();
        }
        task = new ReportTask();
        // The first run is 30 s after this call and then every 30 s; each call adds another task
        // to the same timer.
        timer.schedule(task, 30 * 1000, 30 * 1000);
    }

    /**
     * 记录页面进入时的内存快照
     */
    public static void recordEnterMem() {
        startMemArr = getMemSize();
    }

    private static String[] getMemSize() {
        String[] memArr = new String[3];
        android.os.Debug.MemoryInfo memInfo = new android.os.Debug.MemoryInfo();
        android.os.Debug.getMemoryInfo(memInfo);

        // getMemoryStats exists only from API 23 (M); older devices report three empty strings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Map<String, String> stats = memInfo.getMemoryStats();
            memArr[0] = stats.get("summary.total-pss");
            memArr[1] = stats.get("summary.java-heap");
            memArr[2] = stats.get("summary.native-heap");
        } else {
            memArr[0] = "";
            memArr[1] = "";
            memArr[2] = "";
        }

        return memArr;
    }

    /**
     * Runs on the Timer's background thread and reads a fresh snapshot on each run.
     */
    private static class ReportTask extends TimerTask {
        @Override
        public void run() {
            String[] mem = getMemSize();
            realReportMemInfo(mem, 2);
        }
    }

    /**
     * 停止定时任务
     */
    public static void stopReport() {
        if (timer != null) {
            // Cancelling the timer stops every task scheduled on it, including those from repeated
            // reportShow calls.
            timer.cancel();
            timer = null;
        }
    }

}
