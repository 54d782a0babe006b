/*
 * A ThreadPoolExecutor that forwards its before- and after-execution hooks to an optional
 * callback, so callers can observe each task without subclassing the executor.
 */
package com.ixdazo.camera_album.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FuThreadPoolExecutor extends ThreadPoolExecutor {
    IExecutorCallback mExecutorCb;

    public FuThreadPoolExecutor(
            int corePoolSize,
            int maxPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            IExecutorCallback executorCallback
    ) {
        super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue);
        this.mExecutorCb = executorCallback;
    }


    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // A null callback is allowed; the hooks then run only the base behaviour.
        if (mExecutorCb != null) {
            mExecutorCb.beforeExecute(t, r);
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
        // The callback gets the task's exception as throwable when a task passed to execute
        // throws, and null when the task ends normally.
        if (mExecutorCb != null) {
            mExecutorCb.afterExecute(r, t);
        }
        super.afterExecute(r, t);
    }

    public interface IExecutorCallback {
        void beforeExecute(Thread thread, Runnable runnable);

        void afterExecute(Runnable runnable, Throwable throwable);
    }
}
