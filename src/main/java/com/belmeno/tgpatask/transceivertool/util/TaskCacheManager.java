package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps the cloud's tasks in SharedPreferences until they have run, so tasks received before the
 * process ended are run after the next start.
 */
public class TaskCacheManager {
    private static final TaskCacheManager INSTANCE = new TaskCacheManager();
    private SharedPreferences preferences;

    private TaskCacheManager() {
    }

    public static TaskCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the cache of the app that TransceiverManager was initialised with.
     */
    public synchronized void init() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            LogUtil.e("TGPA", "please init first");
            return;
        }
        preferences = context.getSharedPreferences("tgpa_task_cache", Context.MODE_PRIVATE);
    }

    /**
     * The cached tasks, or null before init.
     */
    public synchronized ArrayList<TaskConfigSub> getAllTask() {
        if (preferences == null) {
            return null;
        }
        ArrayList<TaskConfigSub> tasks = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            try {
                tasks.add(new TaskConfigSub(new JSONObject(String.valueOf(value))));
            } catch (Exception e) {
                LogUtil.e("TGPA", "bad cached task:" + e.toString());
            }
        }
        return tasks;
    }

    public synchronized void addTaskCache(String id, TaskConfigSub task) {
        if (preferences != null) {
            preferences.edit().putString(id, task.toJson().toString()).apply();
        }
    }

    public synchronized void delTask(String id) {
        if (preferences != null) {
            preferences.edit().remove(id).apply();
        }
    }
}
