/*
 * A singleton that collects device and session fields and sends report events, and uploads files
 * either by a reflectively located binary-report method or by an HTTP PUT. init() copies identity
 * values from TransceiverManager and device checks into static fields. It then probes by
 * reflection for a reporting class, first the configured TDM class and then a fallback, and
 * otherwise for the beacon class, recording what it finds in the instance fields.
 * report2SelfServer and report both build the same base map from those static fields, merge in the
 * caller's data, prefix the event name with "ENQ_" and pass it on. init() must run first, or every
 * base field is reported as null.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.Build;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportBase {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final ReportBase ourInstance = new ReportBase();
    /**
     * Reflection handles filled only by init(); each stays null if its class or method cannot be
     * resolved, which is why upload2Tdm checks them before invoking.
     */
    Object sTDMInstance;
    Method sMethodReportDataToTDMMap;
    Method sMethodReportDataRealTimeToTDMMap;
    Method sMethodReportDataToTDMBin;
    Method sMethodReportDataToBeacon;
    /**
     * Set to true by init() when its probe succeeds and never reset to false, so a later init()
     * cannot clear a flag set earlier.
     */
    boolean mIsBeaconAvailable = false;
    boolean mIsTdmAvailable = false;
    /**
     * Static so that the static report() can read them without an instance; all of them stay null
     * until init() assigns them.
     */
    static String xid;
    static String appid;
    static String openId;
    static String manufacturer;
    static String model;
    static String mobileType;
    static String executeScene;
    static String osType;
    static String osVersion;
    static String sdkVersion;
    static String isRoot;

    public static ReportBase getInstance() {
        return ourInstance;
    }

    private ReportBase() {
    }

    public void init() {
        xid = TransceiverManager.getInstance().xid;
        appid = TransceiverManager.getInstance().appid;
        openId = TransceiverManager.getInstance().openid;
        executeScene = TransceiverManager.getInstance().scene;

        // Stored as the string "true" or "false" from the emulator check, not as a type name.
        mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        osType = "android";
        // Stays empty unless the TDM probe below succeeds and reads the model from the reporting
        // class.
        model = "";
        osVersion = Build.VERSION.RELEASE;
        manufacturer = Build.MANUFACTURER;
        sdkVersion = "1.3.4.1";
        isRoot = String.valueOf(DeviceInfoUtil.isRooted());

        LogUtil.i("TGPA", "ENQ code version is 1.3.4.1");
        LogUtil.i("TGPA", "ENQ build feature is false");
        LogUtil.i("TGPA", "ENQ build oversea is false");

        Class<?> clTDataMaster = null;
        // The configured class name is tried first; any failure, including a missing config value,
        // is printed and swallowed so the fixed fallback name below gets a try.
        try {
            clTDataMaster = Class.forName(TransceiverManager.getInstance().getBaseConfig().getTdmPackage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == clTDataMaster) {
            try {
                clTDataMaster = Class.forName("com.tencent.tdm.TDataMaster");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != clTDataMaster) { //初始化几个方法
            try {
                sTDMInstance = clTDataMaster.getMethod("getInstance").invoke(null);
                sMethodReportDataToTDMMap = clTDataMaster.getMethod("reportEvent", int.class, String.class, Map.class);
                // This method is optional and has its own catch, so its absence does not abort
                // resolving the binary-report method and the UID check that follow.
                try {
                    sMethodReportDataRealTimeToTDMMap = clTDataMaster.getMethod("realTimeReportEvent", int.class, String.class, Map.class, boolean.class);
                } catch (Throwable e) {
                    LogUtil.d("TGPA", "tdm real time report api is not available.");
                }
                sMethodReportDataToTDMBin = clTDataMaster.getMethod("reportBinary", int.class, String.class, byte[].class, int.class);
                String tdmUid = (String) clTDataMaster.getMethod("getTDMUID").invoke(sTDMInstance);
                LogUtil.d("TGPA", "tdmUid is " + tdmUid);
                // The UID must be non-null and longer than 3 characters: "abc" counts as
                // unavailable and "abcd" as available.
                if (tdmUid != null && tdmUid.length() > 3) {
                    LogUtil.d("TGPA", "tdm is avaiable.");
                    mIsTdmAvailable = true;
                    //fill device info
                    Object deviceTypeInfo = clTDataMaster.getMethod("getStringDeviceInfo", String.class).invoke(sTDMInstance, "Model");
                    // The model is read from the public field named "value" on the object returned
                    // for the "Model" key.
                    model = (String) deviceTypeInfo.getClass().getField("value").get(deviceTypeInfo);
                    // Returning here skips the beacon probe, so mIsBeaconAvailable stays false
                    // whenever the TDM path succeeds.
                    return;
                } else {
                    LogUtil.d("TGPA", "tdm is not available.");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtil.e("TGPA", "check tdm exception. ");
            }
        }

        try {
            Class<?> clBeaconFalcon = Class.forName("com.tencent.beacon.event.UserAction");
            String qimei = (String) clBeaconFalcon.getMethod("getQIMEI").invoke(null);
            LogUtil.d("TGPA", "beaconUid is " + qimei);
            // The beacon method is resolved before the QIMEI length check, so this handle can be
            // set even when beacon is then judged unavailable.
            sMethodReportDataToBeacon = clBeaconFalcon.getMethod("onUserAction", String.class, boolean.class, long.class, long.class, Map.class, boolean.class, boolean.class);
            if (qimei != null && qimei.length() > 3) {
                LogUtil.d("TGPA", "beacon is avaiable.");
                mIsBeaconAvailable = true;
                return;
            } else {
                LogUtil.d("TGPA", "beacon is not available.");
            }
        } catch (Throwable e) {
            LogUtil.d("TGPA", "check beacon exception. " + e.toString());
        }
    }

    public String getModel() {
        return model;
    }


    public int upload2Tdm(String filePath, String fileKey, String host, String auth, String uploadMethod) {
        // uploadMethod must be non-null. It is matched case-insensitively, so "TDM-Binary" selects
        // this branch.
        if (uploadMethod.compareToIgnoreCase("tdm-binary") == 0) {
            if (mIsTdmAvailable && sTDMInstance != null && sMethodReportDataToTDMBin != null) {
                try {
                    // The whole file is read into memory and sent in one call.
                    byte[] videoData = FileUtil.file2ByteArray(filePath);
                    sMethodReportDataToTDMBin.invoke(sTDMInstance, 20014, fileKey, videoData, videoData.length);
                    LogUtil.d("TGPA", "upload file by tdm, ok ");
                    // The file is deleted only after a successful invoke; if reading or invoking
                    // throws, it stays on disk.
                    FileUtil.deleteFile(filePath);
                    return ErrorCode.SUCCESS.getKey();
                } catch (Exception e) {
                    LogUtil.e("TGPA", String.format("upload file by tdm, exception:%s", e.toString()));
                    return ErrorCode.ERROR_REPORTER_EXE_FAIL.getKey();
                }
            } else {
                LogUtil.d("TGPA", "upload file by tdm, reporter unAvail ");
                return ErrorCode.ERROR_REPORTER_UNAVAIL.getKey();
            }
        } else if (uploadMethod.compareToIgnoreCase("cos-put") == 0) {
            // The checks below require all of the following: a host of at least 10 characters that
            // starts with "transceivertool" and ends with the configured domain. When split on
            // dots it must have exactly 5 labels. The first label must end with the configured app
            // id and the second must be "cos". Any failure returns ERROR_PARAM_TASK_INVALID before
            // any network call.
            if (host == null || host.length() < 10) {
                LogUtil.e("TGPA", "uplod file by cos-put, host==null||host.length()<10");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            if (!host.startsWith("transceivertool") || !host.endsWith(TransceiverManager.getInstance().getBaseConfig().getCosDefaultDomain())) {
                LogUtil.e("TGPA", "uplod file by cos-put, parse COS_DEFAULT_BUCKET or COS_DEFAULT_DOMAIN failed");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            String[] hostArray = host.split("\\.");
            if (hostArray.length != 5) {
                LogUtil.e("TGPA", "uplod file by cos-put, parse hostArray length failed:" + hostArray.length);
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            if (!hostArray[0].endsWith(TransceiverManager.getInstance().getBaseConfig().getQcloudAppid()) || hostArray[1].compareToIgnoreCase("cos") != 0) {
                LogUtil.e("TGPA", "uplod file by cos-put, parse COS_DEFAULT_APPID or cos failed");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            String url = String.format("https://%s/%s", host, fileKey);
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.setmReadTimeout(3 * 1000);
            httpUtil.setmConnectTimeout(3 * 1000);
            int resultReponseCode = httpUtil.putFile(url, auth, filePath);
            // Unlike the tdm-binary branch, the file is deleted whatever the PUT result, so a
            // failed upload cannot be retried from the same path.
            FileUtil.deleteFile(filePath);

            // HttpUtil.putFile's result is read as follows: 0 means no response, 200 means
            // success, and every other status, such as 403 or 500, is reported as a COS auth
            // failure.
            if (resultReponseCode == 0) {
                LogUtil.d("TGPA", "upload file by cos-put, http resp is null ");
                return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            } else if (resultReponseCode == HttpURLConnection.HTTP_OK) {
                LogUtil.d("TGPA", "upload file by cos-put, ok ");
                return ErrorCode.SUCCESS.getKey();
            } else {
                LogUtil.e("TGPA", "upload file by cos-put, Remote cosServer response:cos auth fail");
                return ErrorCode.ERROR_AUTH_COS.getKey();
            }
        } else {
            LogUtil.e("TGPA", String.format("unSupport uploadMethod:%s", uploadMethod));
            return ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey();
        }
    }

    /**
     * Caller data is merged last, so any key in data overrides a base field of the same name. The
     * call blocks until SimpleReport finishes its retries.
     */
    public void report2SelfServer(String eventName, HashMap<String, String> data) {
        Map<String, String> report_data = new HashMap<>();
        // This path stamps report_time, whereas report() below uses event_time.
        report_data.put("report_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()));
        report_data.put("sdk_version", sdkVersion);
        report_data.put("game_version", String.valueOf(AppUtil.getAPPVersionName()));
        report_data.put("game_code", String.valueOf(AppUtil.getAPPVersionCode()));
        report_data.put("appid", appid);
        report_data.put("manufacturer", manufacturer);
        report_data.put("model", model);
        report_data.put("mobile_type", mobileType);
        report_data.put("open_id", openId);
        report_data.put("xid", xid);
        report_data.put("executeScene", executeScene);
        report_data.put("os_type", osType);
        report_data.put("os_version", osVersion);
        report_data.put("is_root", isRoot);
        report_data.put("netprottype", TransceiverManager.getInstance().netprottype);
        report_data.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        report_data.putAll(data);

        eventName = "ENQ_" + eventName;
        // 上报实时数据
        SimpleReport.reportDataRealTime(eventName, report_data);
    }


    /**
     * 通过 Reporter 上报数据
     */

    public static void report(String eventName, HashMap<String, String> data) {
        // Builds the same base fields as report2SelfServer, plus event_time, sdk_type and sdk_tag
        // inside the map. SimpleReport instead adds those three at the top level of its JSON.
        HashMap<String, String> report_data = new HashMap<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        report_data.put("sdk_version", sdkVersion);
        report_data.put("game_version", String.valueOf(AppUtil.getAPPVersionName()));
        report_data.put("game_code", String.valueOf(AppUtil.getAPPVersionCode()));
        report_data.put("appid", appid);
        report_data.put("manufacturer", manufacturer);
        report_data.put("model", model);
        report_data.put("mobile_type", mobileType);
        report_data.put("open_id", openId);
        report_data.put("xid", xid);
        report_data.put("executeScene", executeScene);
        report_data.put("os_type", osType);
        report_data.put("os_version", osVersion);
        report_data.put("is_root", isRoot);
        report_data.put("netprottype", TransceiverManager.getInstance().netprottype);
        report_data.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        report_data.put("event_time", format.format(new Date()));
        report_data.put("sdk_type", "task");
        report_data.put("sdk_tag", "Android");
        // Merged last, so the caller can override any of the fields set above.
        report_data.putAll(data);
        eventName = "ENQ_" + eventName;
        Reporter.report(eventName, report_data);
    }
}
