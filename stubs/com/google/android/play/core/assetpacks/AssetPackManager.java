// Stand-in for Play Core's asset pack manager: Google Play's delivery service can't be had, so
// pack states are kept on this device. A pack is installed when <filesDir>/assetpacks/<name>/assets
// is a folder: it is completed (4), its size the size of its files. A pack that is not there can't
// be downloaded: fetching it fails (5, error -2), cancelling it makes it canceled (6), else it is
// not installed (8). Updates reach the listeners on the main thread, as Play's do. Nothing needs
// cellular data here, so the confirmation answers RESULT_OK without a dialog.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
    private final File root;
    private final Map<String, Integer> states = new HashMap<>();
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    AssetPackManager(Context context) {
        root = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AssetPackStates> fetch(List<String> packNames) {
        for (String name : packNames) {
            if (!assets(name).isDirectory()) {
                states.put(name, 5);
            }
            final AssetPackState state = state(name);
            main.post(() -> {
                for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
            });
        }
        return Tasks.forResult(states(packNames));
    }

    public synchronized Task<AssetPackStates> getPackStates(List<String> packNames) {
        return Tasks.forResult(states(packNames));
    }

    public synchronized AssetPackStates cancel(List<String> packNames) {
        for (String name : packNames) {
            if (!assets(name).isDirectory()) {
                states.put(name, 6);
            }
        }
        return states(packNames);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File dir = assets(packName);
        return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    public synchronized Task<Void> removePack(String packName) {
        delete(new File(root, packName));
        states.remove(packName);
        return Tasks.forResult(null);
    }

    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Tasks.forResult(Activity.RESULT_OK);
    }

    private File assets(String packName) {
        return new File(new File(root, packName), "assets");
    }

    private AssetPackStates states(List<String> packNames) {
        Map<String, AssetPackState> map = new LinkedHashMap<>();
        long total = 0;
        for (String name : packNames) {
            AssetPackState state = state(name);
            map.put(name, state);
            total += state.totalBytesToDownload();
        }
        return new AssetPackStates(total, map);
    }

    private AssetPackState state(String name) {
        File dir = assets(name);
        if (dir.isDirectory()) {
            return new AssetPackState(name, 4, 0, size(dir));
        }
        Integer status = states.get(name);
        return status == null ? new AssetPackState(name, 8, 0, 0) : new AssetPackState(name, status, status == 5 ? -2 : 0, 0);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) size += size(child);
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
