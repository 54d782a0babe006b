package com.ixdazo.camera_album.thread;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A named task of the shared {@link ThreadPool}: a higher priority runs first, and tasks of the
 * same priority run in the order they were posted.
 */
public class ThreadTask implements Runnable, Comparable<ThreadTask> {
    public static final int THREAD_PRORITY_NORMAL = 0;
    public static final int THREAD_PRORITY_HIGH = 1;

    private static final AtomicLong sequence = new AtomicLong();

    private final Runnable runnable;
    private final String name;
    private final int priority;
    private final long order = sequence.getAndIncrement();

    public ThreadTask(Runnable runnable, String name, int priority) {
        this.runnable = runnable;
        this.name = name;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    @Override
    public void run() {
        runnable.run();
    }

    @Override
    public int compareTo(ThreadTask other) {
        if (priority != other.priority) {
            return Integer.compare(other.priority, priority);
        }
        return Long.compare(order, other.order);
    }
}
