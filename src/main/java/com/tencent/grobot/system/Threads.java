/*
 * Supplies shared Android handlers: one bound to the main looper, created when the singleton is
 * built, and two for background HandlerThreads named grobot-network and grobot-io, each started on
 * first request and then reused. The singleton lives in a holder class, so it is created the first
 * time any static accessor touches Holder.INSTANCE. The two lazy threads share one lock, and
 * threadFactory hands out factories whose threads are non-daemon and run at minimum priority.
 */
package com.tencent.grobot.system;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class Threads {

    private static final String THREAD_PREFIX = "grobot-";

    private Handler mainThreadHandler = null;

    private Handler networkThreadHandler = null;
    private HandlerThread networkThread = null;
    private Handler bgThreadHandler = null;
    private HandlerThread bgThread = null;

    /**
     * Guards creation of both the network and io threads. The null checks outside it skip locking
     * once a handler exists, and the checks inside stop two racing callers from starting two
     * threads.
     */
    private final Object lock = new Object();

    private Threads() {
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    private static final class Holder {
        static final Threads INSTANCE = new Threads();
    }

    /**
     * 通用UI线程
     */
    public static Handler mainThread() {
        return Holder.INSTANCE.mainThreadHandler;
    }

    public static Handler networkThread() {
        if (Holder.INSTANCE.networkThreadHandler == null) {
            synchronized (Holder.INSTANCE.lock) {
                if (Holder.INSTANCE.networkThreadHandler == null) {
                    Holder.INSTANCE.networkThread = new HandlerThread(THREAD_PREFIX + "network");
                    Holder.INSTANCE.networkThread.start();
                    // HandlerThread.getLooper waits until the started thread has prepared its
                    // looper, so the handler is bound to a ready looper before it is returned.
                    Holder.INSTANCE.networkThreadHandler = new Handler(Holder.INSTANCE.networkThread.getLooper());
                }
            }
        }
        return Holder.INSTANCE.networkThreadHandler;
    }

    /**
     * 通用IO线程
     */
    public static Handler bgThread() {
        if (Holder.INSTANCE.bgThreadHandler == null) {
            synchronized (Holder.INSTANCE.lock) {
                if (Holder.INSTANCE.bgThreadHandler == null) {
                    Holder.INSTANCE.bgThread = new HandlerThread(THREAD_PREFIX + "io");
                    Holder.INSTANCE.bgThread.start();
                    Holder.INSTANCE.bgThreadHandler = new Handler(Holder.INSTANCE.bgThread.getLooper());
                }
            }
        }
        return Holder.INSTANCE.bgThreadHandler;
    }

    /**
     * 线程池使用的线程工厂，线程名以 grobot-{name}- 开头
     */
    public static ThreadFactory threadFactory(String name) {
        return new ThreadFactoryImpl(name);
    }

    private static class ThreadFactoryImpl implements ThreadFactory {

        /**
         * Static, so each factory, whatever its pool name, takes the next number. With no
         * separator before the thread counter, the first two factories for "img" name their first
         * threads grobot-img-01 and grobot-img-11.
         */
        private static final AtomicInteger sPoolName = new AtomicInteger(0);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        ThreadFactoryImpl(String poolName) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = THREAD_PREFIX + poolName + "-" + sPoolName.getAndIncrement();
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // A new thread inherits daemon status and priority from the thread that creates it, so
            // both are reset here to non-daemon and MIN_PRIORITY.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.MIN_PRIORITY) {
                t.setPriority(Thread.MIN_PRIORITY);
            }
            return t;
        }
    }
}
