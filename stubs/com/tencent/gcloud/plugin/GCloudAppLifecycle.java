// Stand-in for GCloud's activity lifecycle hub: observers are created by class name (names that
// are not on the class path are skipped) and each lifecycle call is passed on to them.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    private final List<GCloudAppLifecycleObserver> observers = new ArrayList<>();

    public synchronized void addObserverByName(String className) {
        for (GCloudAppLifecycleObserver observer : observers) {
            if (observer.getClass().getName().equals(className)) {
                return;
            }
        }
        try {
            observers.add((GCloudAppLifecycleObserver) Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            Log.w(TAG, "observer not available: " + className);
        }
    }

    private synchronized List<GCloudAppLifecycleObserver> observers() {
        return new ArrayList<>(observers);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        for (GCloudAppLifecycleObserver o : observers()) o.onCreate(activity, savedInstanceState);
    }

    public void onStart() {
        for (GCloudAppLifecycleObserver o : observers()) o.onStart();
    }

    public void onResume() {
        for (GCloudAppLifecycleObserver o : observers()) o.onResume();
    }

    public void onPause() {
        for (GCloudAppLifecycleObserver o : observers()) o.onPause();
    }

    public void onRestart() {
        for (GCloudAppLifecycleObserver o : observers()) o.onRestart();
    }

    public void onStop() {
        for (GCloudAppLifecycleObserver o : observers()) o.onStop();
    }

    public void onDestroy() {
        for (GCloudAppLifecycleObserver o : observers()) o.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        for (GCloudAppLifecycleObserver o : observers()) o.onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (GCloudAppLifecycleObserver o : observers()) o.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (GCloudAppLifecycleObserver o : observers()) o.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
