/*
 * Turns one cloud task object into an id, a name and a flat map of string parameters. toJson
 * writes the same three keys back, so the cached copy can be read by the constructor again.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cloud task: {"taskID":n,"name":"boce|httpboce|ping|tracert|syslog|log|signal",
 * "msg":{parameters as text}}. The same JSON is kept in the task cache.
 */
public class TaskConfigSub {
    public long taskID;
    public String name;
    public HashMap<String, String> msg = new HashMap<>();

    public TaskConfigSub(JSONObject json) throws JSONException {
        taskID = json.getLong("taskID");
        name = json.getString("name");
        // An absent or non-object "msg" leaves msg empty.
        JSONObject params = json.optJSONObject("msg");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                msg.put(key, params.getString(key));
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("taskID", taskID);
            json.put("name", name);
            json.put("msg", new JSONObject(msg));
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so toJson declares nothing and callers would
            // see an IllegalStateException instead.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
