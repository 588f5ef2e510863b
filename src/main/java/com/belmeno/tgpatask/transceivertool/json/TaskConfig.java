/*
 * Holds the probe_server answer in public fields. parseJson fills them from a JSON object and
 * builds one TaskConfigSub per element of its "task" array, replacing any earlier list.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of enq/probe_server: {"code":0,"ip":"<the client's address>","task":[TaskConfigSub]}.
 */
public class TaskConfig {
    public int code = -1;
    public String ip = "";
    public List<TaskConfigSub> task = new ArrayList<>();

    public void parseJson(JSONObject json) throws JSONException {
        // A missing "code" throws before any other field changes, so code stays -1.
        code = json.getInt("code");
        ip = json.optString("ip");
        task = new ArrayList<>();
        JSONArray tasks = json.optJSONArray("task");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            task.add(new TaskConfigSub(tasks.getJSONObject(i)));
        }
    }
}
