package com.tencent.coral.report;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CoralReport 是数据上报的入库。用作设置用户信息，数据上报策略，上报数据入库;
 */

public class CoralReport {

    /**
     * native层log文件存储的根目录
     * @param dir native 日志文件存储根目录
     */
    public static void setCacheRootDir(String dir) {
        // Passed straight to native code; no check is made on dir here.
        CoralReportNativeManager.setCacheRootDir(dir);
    }

    /**
     * 设置用户信息
     * @param clientInfo 用户信息json串。 key值含义看官网文档
     */
    public static void setClientInfo(String clientInfo) {
        CoralReportNativeManager.setClientInfo(clientInfo);
    }

    /**
     * 更新用户信息
     * @param clientInfo 用户信息json串。 key值含义看官网文档
     */
    public static void updateClientInfo(String clientInfo) {
        CoralReportNativeManager.updateClientInfo(clientInfo);
    }

    /**
     * 设置数据上报策略
     * @param type 上报策略类型
     * @param value 策略值
     */
    public static void setReportStrategy(StrategyType type, int value) {
        // The enum is turned into its int code in CoralReportNativeManager, and value is passed on
        // unchanged.
        CoralReportNativeManager.setReportStrategy(type, value);
    }

    /**
     * 设置应用名，应用号
     * @param appName 应用名
     * @param appId 应用ID
     */
    public static void setAppBizType(String appName, int appId) {
        CoralReportNativeManager.setAppBizType(appName, appId);
    }

    /**
     * 上报一条数据
     * @param msg 消息串
     * @return 成功/失败
     */
    public static boolean reportData(String msg) {
        // Returns the native result without change.
        return CoralReportNativeManager.reportData(msg);
    }

    /**
     * 上报一条数据
     * @param data 数据列表
     * @return 成功/失败
     */
    public static boolean reportData(List<String> data) {
        // Each list entry becomes one element of a JSON array, so native code gets a single text
        // such as ["a","b"].
        JSONArray jsonArray = new JSONArray(data);
        return CoralReportNativeManager.reportData(jsonArray.toString());
    }

    /**
     * 上报一条数据
     * @param data 数据map
     * @return 成功/失败
     */
    public static boolean reportData(Map<String, Object> data) {
        // The map is turned into one JSON object string before it reaches native code.
        JSONObject jsonObject = new JSONObject(data);
        return CoralReportNativeManager.reportData(jsonObject.toString());
    }

    /**
     * 上报字符串数据
     * @param msg 消息串
     * @return  成功/失败
     */
    public static boolean reportMonitorData(String msg) {
        return CoralReportNativeManager.reportMonitorData(msg);
    }

    /**
     * 上报字符串列表数据
     * @param data 数据列表
     * @return 成功/失败
     */
    public static boolean reportMonitorData(List<String> data) {
        // Same conversion as reportData(List): native code gets a single JSON array text.
        JSONArray jsonArray = new JSONArray(data);
        return CoralReportNativeManager.reportMonitorData(jsonArray.toString());
    }

    /**
     * 通知 app 启动
     */
    public static void notifyAppLaunch() {
        CoralReportNativeManager.notifyAppLaunch();
    }

    /**
     * 网络类型改变通知
     */
    public static void notifyNetChange(NetworkType type) {
        // Sent on as the enum code: 1 for kWifi, 2 for kOther.
        CoralReportNativeManager.notifyNetChange(type);
    }

    /**
     * 手动发送所有缓存
     */
    public static void commitAllData() {
        CoralReportNativeManager.commitAllData();
    }
}
