package com.ixdazo.camera_album.thread;

import com.ixdazo.camera_album.utils.log.XLog;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The plug-in's shared pool for camera reads: a few workers take the waiting {@link ThreadTask}s
 * by priority. Each worker carries the name of the task it runs.
 */
public class ThreadPool {
    static final int POOL_SIZE = 3;

    private static final ThreadPool instance = new ThreadPool();

    private final FuThreadPoolExecutor executor = new FuThreadPoolExecutor(
            POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(),
            new FuThreadPoolExecutor.IExecutorCallback() {
                @Override
                public void beforeExecute(Thread thread, Runnable runnable) {
                    thread.setName(((ThreadTask) runnable).getName());
                }

                @Override
                public void afterExecute(Runnable runnable, Throwable throwable) {
                    if (throwable != null) {
                        XLog.e(((ThreadTask) runnable).getName() + " failed: " + throwable);
                    }
                }
            });

    private ThreadPool() {
        executor.allowCoreThreadTimeOut(true);
    }

    public static ThreadPool getInstance() {
        return instance;
    }

    public static void post(Runnable runnable, String name) {
        post(runnable, name, ThreadTask.THREAD_PRORITY_NORMAL);
    }

    public static void post(Runnable runnable, String name, int priority) {
        instance.executor.execute(new ThreadTask(runnable, name, priority));
    }

    /**
     * Drops every task still waiting; tasks already running finish.
     */
    public void cancelAll() {
        executor.getQueue().clear();
    }
}
