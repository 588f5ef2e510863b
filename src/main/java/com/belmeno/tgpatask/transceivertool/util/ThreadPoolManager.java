package com.belmeno.tgpatask.transceivertool.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's worker threads: a cached pool for independent jobs and a single thread for work that
 * must run in order.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    private ExecutorService cachedExecutor;
    private ExecutorService singleExecutor;

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the executors once; later calls keep them.
     */
    public synchronized void init() {
        if (cachedExecutor == null) {
            cachedExecutor = Executors.newCachedThreadPool();
            singleExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public void executeTaskByCachedExecutor(Runnable task) {
        init();
        cachedExecutor.execute(task);
    }

    public void executeTaskBySingleExecutor(Runnable task) {
        init();
        singleExecutor.execute(task);
    }
}
