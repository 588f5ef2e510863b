/*
 * Adapts Play asset-pack management to Unity callbacks, handing every result to a callback on a
 * Looper through a Handler. fetchPackStatuses queries each pack separately;
 * DownloadCompleteListener reports packs with an error or a final status and passes the rest to
 * fetchPack, which records them in pendingPacks, starts the download and keeps one shared
 * DownloadStatusListener registered. That listener forwards each state update to its callbacks and
 * drops finished packs from pendingPacks, unregistering itself once none remain.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements AssetPackManagerApi {

    /**
     * Single instance; the constructor throws if one already exists, and fetchPack and the
     * listeners lock on it to guard pendingPacks and downloadListener.
     */
    private static AssetPackManagerWrapper instance = null;

    private AssetPackManagerWrapper(Context context) {
        if (instance != null) {
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }
        assetPackManager = AssetPackManagerFactory.getInstance(context);
        pendingPacks = new HashSet();
    }

    /**
     * Creates the instance on first use with the given context; later calls ignore the context and
     * return the same object.
     */
    public static AssetPackManagerApi getInstance2(Context context) {
        if (instance == null) {
            instance = new AssetPackManagerWrapper(context);
        }
        return instance;
    }

    private AssetPackManager assetPackManager;
    /**
     * Names of packs fetched through fetchPack whose download has not yet reached a final status;
     * once it is empty the shared listener is removed.
     */
    private HashSet pendingPacks;
    /**
     * The shared DownloadStatusListener used by fetchPack, or null when none is registered; only
     * fetchPack sets it and only handleStateUpdate clears it.
     */
    private Object downloadListener;

    /**
     * Reuses the registered listener if there is one, so the first caller's looper is kept and
     * later callbacks join its set; fetching a pack that is already pending leaves one entry,
     * since pendingPacks is a set.
     */
    private void fetchPack(String packName, IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
        synchronized (instance) {
            if (downloadListener == null) {
                DownloadStatusListener listener = new DownloadStatusListener(callback, looper);
                assetPackManager.registerListener(listener);
                downloadListener = listener;
            } else {
                ((DownloadStatusListener)downloadListener).addCallback(callback);
            }
            pendingPacks.add(packName);
            assetPackManager.fetch(Collections.singletonList(packName));
        }
    }

    @Override
    public final Object registerStatusListener(IAssetPackManagerDownloadStatusCallback callback) {
        DownloadStatusListener listener = new DownloadStatusListener(callback);
        assetPackManager.registerListener(listener);
        return listener;
    }

    @Override
    public final String getAssetsPath(String packName) {
        // A pack with no location yields "" rather than null.
        AssetPackLocation location = assetPackManager.getPackLocation(packName);
        if(location == null) {
            return "";
        }
        String assetsPath = location.assetsPath();
        return assetsPath;
    }

    @Override
    public final void requestMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback) {
        // The callback runs on the looper of the thread calling this method, captured when the
        // listener is constructed.
        assetPackManager.showCellularDataConfirmation(activity).addOnSuccessListener(new MobileDataConfirmationListener(callback));
    }

    @Override
    public final void unregisterListener(Object listener) {
        // Any other object, null included, is ignored.
        if(!(listener instanceof DownloadStatusListener)) {
            return;
        }
        assetPackManager.unregisterListener((DownloadStatusListener)listener);
    }

    @Override
    public final void cancelPacks(String[] packNames) {
        assetPackManager.cancel(Arrays.asList(packNames));
    }

    @Override
    public final void fetchPackStatuses(String[] packNames, IAssetPackManagerDownloadStatusCallback callback) {
        // One query per pack, so a failed query is pinned to that pack alone by its
        // DownloadCompleteListener.
        for (String packName : packNames) {
            assetPackManager.getPackStates(Collections.singletonList(packName)).addOnCompleteListener(new DownloadCompleteListener(callback, packName));
        }
    }

    @Override
    public final void queryPackStatuses(String[] packNames, IAssetPackManagerStatusQueryCallback callback) {
        // One query for all names; StatusQueryListener reports them together in a single callback.
        assetPackManager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new StatusQueryListener(callback, packNames));
    }

    @Override
    public final void removePack(String packName) {
        assetPackManager.removePack(packName);
    }

    /**
     * Turns the confirmation dialog's integer result into a granted flag, delivered on the looper
     * captured at construction.
     */
    private static final class MobileDataConfirmationListener implements OnSuccessListener {

        public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
            this.callback = callback;
            this.looper = Looper.myLooper();
        }

        public final void onSuccess(Object result) {
            postResult((Integer)result);
        }

        private void postResult(Integer result) {
            if(callback != null) {
                Handler handler = new Handler(looper);
                // -1 is Activity.RESULT_OK, i.e. the user accepted
                handler.post(new ConfirmationRunnable(callback, result == -1));
            }
        }

        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private Looper looper;

        private static final class ConfirmationRunnable implements Runnable {

            ConfirmationRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean result) {
                this.callback = callback;
                this.granted = result;
            }

            @Override
            public final void run() {
                callback.onMobileDataConfirmationResult(granted);
            }

            private boolean granted;
            private IAssetPackManagerMobileDataConfirmationCallback callback;
        }
    }

    private static final class StatusQueryListener implements OnCompleteListener {

        public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames) {
            this.callback = callback;
            this.looper = Looper.myLooper();
            this.packNames = packNames;
        }

        /**
         * On failure, the first requested name found as a substring of the exception message is
         * reported alone with status 0 and error -100; if no name is found, every requested pack
         * is reported that way. Both cases report total bytes 0. With names {"base","levels"} and
         * a message naming only "levels", the callback gets {"levels"}, {0}, {-100}.
         */
        public final void onComplete(Task task) {
            if(callback == null) {
                return;
            }
            AssetPackStates result = null;
            try {
                result = (AssetPackStates)task.getResult();
            } catch(RuntimeExecutionException ex) {
                String exceptionMessage = ex.getMessage();
                boolean errored = false;
                // status 0 = unknown, error -100 = internal error
                for (String packName : packNames) {
                    if (exceptionMessage.contains(packName)) {
                        Handler handler = new Handler(looper);
                        handler.post(new StatusQueryRunnable(callback, 0, new String[]{packName}, new int[]{0}, new int[]{-100}));
                        errored = true;
                        break;
                    }
                }
                if(!errored) {
                    int[] packStatuses = new int[packNames.length];
                    int[] packErrors = new int[packNames.length];
                    for(int i = 0; i < packNames.length; i++)
                    {
                        packStatuses[i] = 0;
                        packErrors[i] = -100;
                    }
                    Handler handler = new Handler(looper);
                    handler.post(new StatusQueryRunnable(callback, 0, packNames, packStatuses, packErrors));
                }
                return;
            }
            Map packStates = result.packStates();
            // On success the arrays follow the map's value order and take names from the returned
            // states, not from the requested names.
            String[] packNames = new String[packStates.size()];
            int[] statuses = new int[packStates.size()];
            int[] errorCodes = new int[packStates.size()];
            int i = 0;
            for (AssetPackState state : (Collection<AssetPackState>)packStates.values()) {
                packNames[i] = state.name();
                statuses[i] = state.status();
                errorCodes[i] = state.errorCode();
                i += 1;
            }
            Handler handler = new Handler(looper);
            handler.post(new StatusQueryRunnable(callback, result.totalBytes(), packNames, statuses, errorCodes));
        }

        private String[] packNames;
        private IAssetPackManagerStatusQueryCallback callback;
        private Looper looper;

        private static final class StatusQueryRunnable implements Runnable {

            StatusQueryRunnable(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String[] packNames, int[] statuses, int[] errorCodes) {
                this.callback = callback;
                this.totalBytes = totalBytes;
                this.packNames = packNames;
                this.statuses = statuses;
                this.errorCodes = errorCodes;
            }

            @Override
            public final void run() {
                callback.onStatusResult(totalBytes, packNames, statuses, errorCodes);
            }

            private long totalBytes;
            private int[] statuses;
            private int[] errorCodes;
            private String[] packNames;

            private IAssetPackManagerStatusQueryCallback callback;
        }
    }

    /**
     * Inner class so it can reach the wrapper's pendingPacks, downloadListener and
     * unregisterListener; all its callbacks are notified on one looper.
     */
    private final class DownloadStatusListener implements AssetPackStateUpdateListener {

        public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback cb) {
            callbacks.add(cb);
            looper = Looper.myLooper();
        }

        public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback cb, Looper looper) {
            callbacks.add(cb);
            this.looper = looper;
        }

        /**
         * Shallow copy, so the posted runnable iterates a snapshot while addCallback can still
         * change the live set.
         */
        private static Set cloneSet(HashSet set)
        {
            return (HashSet)set.clone();
        }

        public final void onStateUpdate(AssetPackState state) {
            handleStateUpdate(state);
        }

        /**
         * Synchronized with addCallback so callbacks is not changed while it is copied. A final
         * status first updates pendingPacks under the instance lock; when the last pending pack
         * finishes, the shared listener is unregistered and cleared, so the next fetchPack
         * registers a fresh one. The final update is still posted afterwards to this listener's
         * own callbacks.
         */
        private synchronized void handleStateUpdate(AssetPackState state) {
            // 4 = completed, 5 = failed, 6 = canceled, 0 = unknown
            if(state.status() == 4 || state.status() == 5 || state.status() == 6 || state.status() == 0) {
                synchronized (instance) {
                    pendingPacks.remove(state.name());
                    if (pendingPacks.isEmpty()) {
                        // This clears the shared listener, which is not this object when this
                        // listener came from registerStatusListener.
                        unregisterListener(downloadListener);
                        downloadListener = null;
                    }
                }
            }
            if(callbacks.size() == 0) {
                return;
            }
            Handler handler = new Handler(looper);
            handler.post(new StatusUpdateRunnable(cloneSet(callbacks), state.name(), state.status(), state.totalBytesToDownload(), state.bytesDownloaded(), state.transferProgressPercentage(), state.errorCode()));
        }

        /**
         * fetchPack calls this while holding the instance lock.
         */
        public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
            callbacks.add(callback);
        }

        /**
         * Raw set; adding the same callback twice keeps one entry, so it is told once per update.
         */
        private HashSet callbacks = new HashSet();
        private Looper looper;
    }

    /**
     * Holds one state snapshot and, when run on the Handler's looper, passes it to each callback
     * in the given set.
     */
    private static final class StatusUpdateRunnable implements Runnable {

        StatusUpdateRunnable(Set callbacks, String packName, int status, long totalBytesToDownload, long bytesDownloaded, int transferProgressPercentage, int errorCode) {
            this.callbacks = callbacks;
            this.packName = packName;
            this.status = status;
            this.totalBytes = totalBytesToDownload;
            this.bytesDownloaded = bytesDownloaded;
            this.progressPercent = transferProgressPercentage;
            this.errorCode = errorCode;
        }

        @Override
        public final void run() {
            for (IAssetPackManagerDownloadStatusCallback callback : (Set<IAssetPackManagerDownloadStatusCallback>)callbacks) {
                callback.onStatusUpdate(packName, status, totalBytes, bytesDownloaded, progressPercent, errorCode);
            }
        }

        private String packName;
        private int status;
        private long totalBytes;
        private long bytesDownloaded;
        private int progressPercent;
        private int errorCode;
        private Set callbacks;
    }

    /**
     * Handles the one-pack status query from fetchPackStatuses: it either reports that pack's
     * state once or starts its download.
     */
    private static final class DownloadCompleteListener implements OnCompleteListener {

        public DownloadCompleteListener(IAssetPackManagerDownloadStatusCallback callback, String packName) {
            this.callback = callback;
            this.looper = Looper.myLooper();
            this.packName = packName;
        }

        public final void onComplete(Task task) {
            AssetPackStates result = null;
            try {
                result = (AssetPackStates)task.getResult();
            } catch(RuntimeExecutionException ex) {
                // A failed query reports status 0, error -100 and zero bytes for the pack this
                // listener was created for.
                notifyStatus(packName, 0, -100, 0);
                return;
            }
            Map packStates = result.packStates();
            // An empty result neither reports nor fetches, so the callback hears nothing for that
            // pack.
            if(packStates.size() == 0) {
                return;
            }
            for (AssetPackState state : (Collection<AssetPackState>)packStates.values()) {
                // packs with an error or in a final state are reported, the rest get fetched
                if(state.errorCode() != 0
                        || state.status() == 4
                        || state.status() == 5
                        || state.status() == 0) {
                    // Status 6 is not in this list, so a canceled pack with error code 0 is
                    // fetched again.
                    notifyStatus(state.name(), state.status(), state.errorCode(), result.totalBytes());
                } else {
                    // The download goes through fetchPack with this listener's callback and
                    // looper, so its updates reach the thread that asked for the status.
                    instance.fetchPack(state.name(), callback, looper);
                }
            }
        }

        /**
         * Only status 4 reports downloaded bytes equal to totalBytes, otherwise 0, and progress is
         * always 0; a completed pack with totalBytes 5000 reports 5000 of 5000.
         */
        private void notifyStatus(String packName, int status, int errorCode, long totalBytes) {
            long downloadedBytes = 0;
            if(status == 4)
            {
                downloadedBytes = totalBytes;
            }
            Handler handler = new Handler(looper);
            handler.post(new StatusUpdateRunnable(Collections.singleton(callback), packName, status, totalBytes, downloadedBytes, 0, errorCode));
        }

        private IAssetPackManagerDownloadStatusCallback callback;
        private Looper looper;
        private String packName;
    }
}
