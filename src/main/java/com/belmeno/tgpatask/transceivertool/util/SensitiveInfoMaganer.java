package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Personal data a task may ask to add to its report, by name: "inner_ip" (the first LAN IPv4
 * address) and "local_ip" (the address of the active mobile or Wi-Fi network). Nothing is added
 * unless the task names it; unknown names are skipped.
 */
public class SensitiveInfoMaganer {

    public static Map<String, String> getGdprInfo(String[] keys) {
        HashMap<String, String> info = new HashMap<>();
        for (String key : keys) {
            String name = key.trim();
            if (name.equals("inner_ip")) {
                info.put(name, NetUtil.getInnerIPAddress());
            } else if (name.equals("local_ip") && TransceiverManager.getInstance().getAppContext() != null) {
                info.put(name, String.valueOf(NetUtil.getIPV4Address(TransceiverManager.getInstance().getAppContext())));
            }
        }
        return info;
    }
}
