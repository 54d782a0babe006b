/*
 * Runs tasks on a scheduled executor with a fixed core of maxPoolSize daemon threads, and keeps a
 * separate count of the tasks handed to it. The count rises in addRunnable and falls only when a
 * caller calls removeExecutorSize or reset. isPoolFull and isHadFreeThread therefore reflect that
 * bookkeeping, not what the executor is actually doing.
 */
package com.ixdazo.camera_album.thread;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class FixedThreadPool {
    private ScheduledExecutorService threadPool;
    private AtomicInteger currentExecutorSize = new AtomicInteger(0);
    private int maxPoolSize;

    public FixedThreadPool(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        // Daemon threads do not keep the process alive; the core size equals maxPoolSize, so at
        // most that many tasks run at once and the rest wait in the queue.
        threadPool = new ScheduledThreadPoolExecutor(
                maxPoolSize,
                new BasicThreadFactory.Builder()
                        .priority(Thread.NORM_PRIORITY)
                        .namingPattern("FixedThreadPool-%d")
                        .daemon(true)
                        .build()
        );
    }

    public void addRunnable(Runnable runnable) {
        // Counted before execute, so a task that ends at once finds its slot to release.
        currentExecutorSize.incrementAndGet();
        threadPool.execute(runnable);
    }

    public boolean isPoolFull() {
        return currentExecutorSize.get() >= maxPoolSize;
    }

    public int getCurrentExecutorSize() {
        return currentExecutorSize.get();
    }

    public boolean isHadFreeThread() {
        return currentExecutorSize.get() < maxPoolSize;
    }

    public void removeExecutorSize() {
        // The guard keeps the count from going below zero when releases outnumber additions.
        if (currentExecutorSize.get() > 0) {
            currentExecutorSize.decrementAndGet();
        }
    }

    public void reset() {
        currentExecutorSize.set(0);
    }
}
