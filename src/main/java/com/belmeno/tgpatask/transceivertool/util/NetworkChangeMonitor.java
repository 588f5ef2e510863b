/*
 * Records changes of the network access type in a bounded in-memory log that callers can query by
 * time window. The single instance registers a broadcast receiver for connectivity changes on the
 * manager's application context; each broadcast hands a task to an executor that refreshes the
 * manager's network info and appends an entry with the type before and after. register must run
 * before unregister; both return early when the feature flag is off or no context has been set,
 * and getNetworkChangeInfo reads the log under the same lock the writers use.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Pair;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.ArrayList;
import java.util.Locale;

public class NetworkChangeMonitor {

    BroadcastReceiver listener = null;
    /**
     * Entries of (time in ms, "<time> <old type> <new type>;"); every read and write locks on this
     * list because the executor thread and query callers share it.
     */
    ArrayList<Pair<Long, String>> eventList = new ArrayList<>();

    private NetworkChangeMonitor() {
    }

    /**
     * Holder class: the instance is built on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class NetworkChangeMonitorInstance {
        private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    }

    public static NetworkChangeMonitor getInstance() {
        return NetworkChangeMonitor.NetworkChangeMonitorInstance.INSTANCE;
    }

    /**
     * A non-null listener marks a live registration, so a repeated register does nothing; the log
     * is cleared each time a new registration starts.
     */
    public void register() {

        if (!TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()) {
            LogUtil.e("TGPA", "netChange func has been closed");
            return;
        }

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "还未进行有效初始化");
            return;
        }

        if (listener != null) {
            LogUtil.w("TGPA", "已经注册了监听网络切换");
            return;
        }

        try {

            synchronized (eventList) {
                eventList.clear();
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            listener = getNetworkChangeReceiver();

            // Registers on the application context so the receiver's lifetime is not tied to any
            // one component.
            TransceiverManager.getInstance().getAppContext().registerReceiver(listener, filter);
            LogUtil.i("TGPA", "start netChange monitor success");
        } catch (Exception e) {
            listener = null;
            LogUtil.e("TGPA", e.toString());
        }
    }

    public void unregister() {

        if (!TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()) {
            LogUtil.e("TGPA", "netChange func has been closed");
            return;
        }

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "还未进行有效初始化");
            return;
        }

        if (listener == null) {
            LogUtil.w("TGPA", "regester netChange monitor firstly");
            return;
        }

        try {
            TransceiverManager.getInstance().getAppContext().unregisterReceiver(listener);
            LogUtil.w("TGPA", "stop netChange monitor success");
            // The listener is cleared only after a successful unregister, so a failed attempt can
            // be retried.
            listener = null;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("TGPA", String.format("stop netChange monitor ERROR:%s", e.toString()));
        }

    }

    /**
     * onReceive does only the filtering on the delivering thread; refreshing network info runs in
     * the executor task.
     */
    private BroadcastReceiver getNetworkChangeReceiver() {

        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                LogUtil.i("TGPA", String.format("onReceive:%s", action));

                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                    LogUtil.i("TGPA", "CONNECTIVITY_CHANGE");

                    Runnable task = new Runnable() {
                        @Override
                        public void run() {

                            long timeMill = System.currentTimeMillis();

                            // The old type is captured before refreshNetworkInfo, so each entry
                            // reads e.g. "1700000000000 WIFI 4G;" for a Wi-Fi to 4G switch.
                            String lastNetAccessType = String.format(Locale.ENGLISH, "%d %s", timeMill, TransceiverManager.getInstance().netaccesstype);
                            TransceiverManager.getInstance().refreshNetworkInfo();
                            String curNetAccessType = TransceiverManager.getInstance().netaccesstype;

                            String log = String.format("%s %s;", lastNetAccessType, curNetAccessType);

                            synchronized (eventList) {
                                // Once the list has more than 64 entries it is wiped before the
                                // new one is added, so at most 65 entries are kept and older
                                // history is lost all at once.
                                if (eventList.size() > 64) {
                                    eventList.clear();
                                }

                                eventList.add(new Pair<Long, String>(timeMill, log));
                            }

                        }
                    };

                    ThreadPoolManager.getInstance().executeTaskBySingleExecutor(task);
                }
            }
        };

    }

    /**
     * Concatenates the logs of entries whose time t satisfies startTime <= t < endTime; e.g. a
     * window 1000 to 2000 includes an event at 1000 but not one at 2000, and no matches give "".
     */
    public String getNetworkChangeInfo(long startTime, long endTime) {

        StringBuilder log = new StringBuilder();

        synchronized (eventList) {
            for (Pair<Long, String> info : eventList) {

                if (info.first < startTime || (info.first >= endTime)) {
                    continue;
                }

                log.append(info.second);
            }
        }

        return log.toString();
    }

}
