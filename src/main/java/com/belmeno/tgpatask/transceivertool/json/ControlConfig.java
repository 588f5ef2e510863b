/*
 * Holds the switches and lists of the cloud control that decide which SDK features run; PingTask,
 * for one, refuses a task whose type isn't in the released list. parseJson overwrites every field
 * from a fresh "sdk" object, so a new control is never merged with the previous one. The getters
 * return the live lists and the nested configs as last parsed.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud control (cloudctrl/cloud_ctrl or the local .tgpacloud file):
 * {"sdk":{"func_available_config":{"sdk","task","qos","localTask","localMonitor",
 * "localTaskShowToast","netChange","signalpipe"},"release_func_available_config":[task types],
 * "local_task_func_list":[cmds],"local_monitor_func_list":[cmds],"icmp_config":{..},
 * "qos_config":{..}}}. Everything starts switched off, and a parsed control replaces the whole
 * config: what it leaves out is off.
 */
public class ControlConfig {
    private boolean sdkAvailable;
    private boolean taskAvailable;
    private boolean qosAvailable;
    private boolean localTaskAvailable;
    private boolean localMonitorAvailable;
    private boolean localTaskShowToastAvailable;
    private boolean netChangeAvailable;
    private boolean signalpipeAvailable;
    private ArrayList<String> releaseTaskFuncList = new ArrayList<>();
    private ArrayList<String> localTaskFuncList = new ArrayList<>();
    private ArrayList<String> localMonitorFuncList = new ArrayList<>();
    /**
     * Null when the last control had no icmp_config object; qosConfig works the same way, so
     * callers must check for null before use.
     */
    private IcmpConfig icmpConfig;
    private QosConfig qosConfig;

    /**
     * False, with the config unchanged, when the answer has no "sdk" object.
     */
    public boolean parseJson(JSONObject json) {
        JSONObject sdk = json.optJSONObject("sdk");
        if (sdk == null) {
            return false;
        }
        JSONObject func = sdk.optJSONObject("func_available_config");
        if (func == null) {
            // A missing switch object becomes an empty one, so every optBoolean below reads false.
            func = new JSONObject();
        }
        sdkAvailable = func.optBoolean("sdk");
        taskAvailable = func.optBoolean("task");
        qosAvailable = func.optBoolean("qos");
        localTaskAvailable = func.optBoolean("localTask");
        localMonitorAvailable = func.optBoolean("localMonitor");
        localTaskShowToastAvailable = func.optBoolean("localTaskShowToast");
        netChangeAvailable = func.optBoolean("netChange");
        signalpipeAvailable = func.optBoolean("signalpipe");
        // A missing array yields an empty list through toList rather than keeping the old one.
        releaseTaskFuncList = toList(sdk.optJSONArray("release_func_available_config"));
        localTaskFuncList = toList(sdk.optJSONArray("local_task_func_list"));
        localMonitorFuncList = toList(sdk.optJSONArray("local_monitor_func_list"));
        JSONObject icmp = sdk.optJSONObject("icmp_config");
        // An icmp_config that is present but lacks some keys still builds an IcmpConfig, which
        // fills those keys with its defaults.
        icmpConfig = icmp == null ? null : new IcmpConfig(icmp);
        JSONObject qos = sdk.optJSONObject("qos_config");
        qosConfig = qos == null ? null : new QosConfig(qos);
        return true;
    }

    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        // The null check sits in the loop condition, so a null array gives an empty list;
        // optString turns a non-text element into its text form.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public boolean getSDKAvailable() {
        return sdkAvailable;
    }

    public boolean getTaskAvailable() {
        return taskAvailable;
    }

    public boolean getQosAvailable() {
        return qosAvailable;
    }

    public boolean getLocalTaskAvailable() {
        return localTaskAvailable;
    }

    public boolean getLocalMonitorAvailable() {
        return localMonitorAvailable;
    }

    public boolean getLocalTaskShowToastAvailable() {
        return localTaskShowToastAvailable;
    }

    public boolean getNetChangeAvailable() {
        return netChangeAvailable;
    }

    public boolean getSignalpipeAvailable() {
        return signalpipeAvailable;
    }

    /**
     * Returns the list itself, not a copy; PingTask's contains check reads it directly, and a
     * later parse swaps in a new list rather than changing this one.
     */
    public ArrayList<String> getReleaseTaskFuncList() {
        return releaseTaskFuncList;
    }

    public ArrayList<String> getLocalTaskFuncList() {
        return localTaskFuncList;
    }

    public ArrayList<String> getLocalMonitorFuncList() {
        return localMonitorFuncList;
    }

    public IcmpConfig getIcmpConfig() {
        return icmpConfig;
    }

    public QosConfig getQosConfig() {
        return qosConfig;
    }
}
