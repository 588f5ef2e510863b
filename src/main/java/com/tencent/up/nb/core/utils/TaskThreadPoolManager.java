/*
 * Runs background tasks on one shared ThreadPoolExecutor reached through the lazily created
 * singleton from get(). execTask submits a Callable for a Future or a Runnable with no result, and
 * ignores null input. Threads are named TaskThreadPoolManager-1, -2 and so on and run at minimum
 * priority.
 */
package com.tencent.up.nb.core.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskThreadPoolManager {

    private static int coreSize = 1;

    private static int maxSize = 10;

    private static long waitTime = 30;

    private ExecutorService mTaskExecutor;

    public TaskThreadPoolManager() {
        // The queue is unbounded, so ThreadPoolExecutor never starts threads beyond coreSize:
        // tasks run one at a time in queue order, and maxSize and the 30-second keep-alive do not
        // come into play.
        mTaskExecutor = new ThreadPoolExecutor(coreSize, maxSize, waitTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            int tCount = 0;

            @Override
            public Thread newThread(Runnable runnable) {
                tCount++;
                Thread thread = new Thread(runnable, "TaskThreadPoolManager-" + tCount);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    private static volatile TaskThreadPoolManager mInstance;

    public static TaskThreadPoolManager get() {
        // Double-checked locking; the volatile field keeps other threads from seeing a partly
        // built instance.
        if (mInstance == null) {
            synchronized (TaskThreadPoolManager.class) {
                if (mInstance == null) {
                    mInstance = new TaskThreadPoolManager();
                }
            }
        }
        return mInstance;
    }

    public <V> Future<V> execTask(Callable<V> call) {
        if (call == null) {
            // A null callable gets a null Future, so callers must check before calling get.
            return null;
        } else {
            return mTaskExecutor.submit(call);
        }
    }

    public void execTask(Runnable runnable) {
        if (runnable != null) {
            mTaskExecutor.execute(runnable);
        }
    }

}
