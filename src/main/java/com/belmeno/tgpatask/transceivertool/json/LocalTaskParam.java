/*
 * Parses a game's local task request into enum values plus raw text, and can write a request back
 * out as JSON. parseJson fills the public fields in place. generateJsonStr rebuilds the request
 * from type, cmd, name, action and the two param maps, not from data, so edits made to the maps
 * after parsing show up in the output.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.local.LocalTaskCMD;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskType;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local task request of the game: {"type":"localTask|localMonitor","cmd":"...","name":"...",
 * "action":"start|stop","param":{...}}. type and cmd are required; values the SDK doesn't know
 * are kept as text and map to UNKNOWN. Array params (logPath, photoPath, videoPath) go to
 * paramArrayList, the others to param as text; data keeps the param object as text.
 */
public class LocalTaskParam {
    public LocalTaskType taskType = LocalTaskType.UNKNOWN;
    public LocalTaskCMD taskCMD = LocalTaskCMD.UNKNOWN;
    public String type = "";
    public String cmd = "";
    public String name = "";
    /**
     * Null rather than empty when the request has no action.
     */
    public String action;
    public String data = "";
    public HashMap<String, String> param = new HashMap<>();
    public HashMap<String, ArrayList<String>> paramArrayList = new HashMap<>();

    public boolean parseJson(String json) {
        try {
            // Any failure, malformed text included, answers false instead of throwing.
            return parseJson(new JSONObject(json));
        } catch (Exception e) {
            LogUtil.e("TGPA", "parse local task failed:" + e.toString());
            return false;
        }
    }

    public boolean parseJson(JSONObject json) {
        try {
            // getString throws when type or cmd is missing, which ends in false; type may already
            // be stored by then.
            type = json.getString("type");
            cmd = json.getString("cmd");
            name = json.optString("name");
            action = json.optString("action", null);
            // There is no break, so the last case-insensitive match wins; with no match, taskType
            // keeps its current value, which is UNKNOWN on a new object.
            for (LocalTaskType value : LocalTaskType.values()) {
                if (value.getType().equalsIgnoreCase(type)) {
                    taskType = value;
                }
            }
            for (LocalTaskCMD value : LocalTaskCMD.values()) {
                if (value.getCMD().equalsIgnoreCase(cmd)) {
                    taskCMD = value;
                }
            }
            JSONObject params = json.optJSONObject("param");
            if (params != null) {
                data = params.toString();
                // Entries go into param and paramArrayList without clearing them first, so parsing
                // twice into one object merges the two param sets.
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optJSONArray answers null for anything that isn't an array, which sends the
                    // key to the text map.
                    JSONArray values = params.optJSONArray(key);
                    if (values == null) {
                        param.put(key, params.getString(key));
                        continue;
                    }
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < values.length(); i++) {
                        list.add(values.getString(i));
                    }
                    paramArrayList.put(key, list);
                }
            }
            return true;
        } catch (JSONException e) {
            LogUtil.e("TGPA", "parse local task failed:" + e.toString());
            return false;
        }
    }

    /**
     * The request as JSON text, with the params as they are now (defaults included).
     */
    public static String generateJsonStr(LocalTaskParam localTaskParam) {
        JSONObject json = new JSONObject();
        try {
            // Array params are put after the text ones, so an array key overwrites a text key of
            // the same name.
            JSONObject params = new JSONObject(localTaskParam.param);
            for (Map.Entry<String, ArrayList<String>> entry : localTaskParam.paramArrayList.entrySet()) {
                params.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
            json.put("type", localTaskParam.type);
            json.put("cmd", localTaskParam.cmd);
            json.put("name", localTaskParam.name);
            // With a null action, org.json's put leaves the key out, so an absent action stays
            // absent.
            json.put("action", localTaskParam.action);
            json.put("param", params);
        } catch (JSONException e) {
            // A failure is only logged; the text returned holds whatever was put before it.
            LogUtil.e("TGPA", e.toString());
        }
        return json.toString();
    }
}
