/*
 * Keeps one process-wide registry of service objects by key. Entries come from addServices, or are
 * built on first lookup when the key is one of the two names in serviceNameMap. onDestroy empties
 * the registry and drops the singleton, so the next getInstance builds a fresh one with the same
 * built-in names.
 */
package com.tencent.grobot.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * GRobot 插件管理类
 */
public class GRobotManager {
    /**
     * Registered objects by key; all access goes through the synchronized methods or, in
     * onDestroy, the instance's own lock.
     */
    private HashMap<String, Object> services = new HashMap<String, Object>();

    private static volatile GRobotManager instance;

    private Map<String, String> serviceNameMap = new ConcurrentHashMap<String, String>();

    /**
     * GRobot插件管理类只初始化一次
     */
    public static GRobotManager getInstance() {
        // Double-checked locking; the volatile field makes a fully built instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (GRobotManager.class) {
                if (instance == null) {
                    instance = new GRobotManager();
                }
            }
        }
        return instance;
    }

    private GRobotManager(){
        serviceNameMap.put("ImageService","com.tencent.grobot.image.ImageService");
        serviceNameMap.put("VoiceService","com.tencent.grobot.voice.VoiceService");
    }

    public static synchronized void onDestroy(){
        if (instance != null){
            synchronized (instance) {
                instance.services.clear();
            }
            instance = null;
        }
    }

    public synchronized void addServices(String key,Object iService){
        if (TextUtils.isEmpty(key) || iService == null){
            return;
        }
        services.put(key,iService);
    }

    public synchronized Object getServices(String key){
        if (TextUtils.isEmpty(key)){
            return null;
        }

        // A failed creation returns null, which addServices ignores, so nothing is stored and a
        // later lookup tries again.
        if (!services.keySet().contains(key) && serviceNameMap.keySet().contains(key)){
            addServices(key,createServiceObj(serviceNameMap.get(key)));
        }

        return services.get(key);
    }

    private Object createServiceObj(String className){
        if (TextUtils.isEmpty(className)){
            return null;
        }
        IService iService = null;
        try {
            iService =(IService)Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iService;
    }
}
