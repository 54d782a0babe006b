/*
 * Drives the shared ThreadPool by first blocking all ThreadPool.POOL_SIZE of its workers, so that
 * tasks posted afterwards have to wait, and then releasing workers in a chosen order to see which
 * waiting task runs when. Worker threads append to the shared ran list, and the test thread checks
 * it at the end. The last test swaps FixedThreadPool's executor for one that runs tasks on the
 * caller. This reaches the case where a task finishes before execute returns.
 */
package com.ixdazo.camera_album.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {
    /**
     * Workers append from their own threads while the test thread reads, hence a thread-safe list;
     * JUnit makes a new instance per test, so it starts empty.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    /** Occupies every worker; the first one is freed by first, the others by rest. */
    private void occupyWorkers(CountDownLatch first, CountDownLatch rest) throws InterruptedException {
        // Each blocker counts this down as it starts, so reaching zero proves every worker is
        // occupied before any test task is posted.
        CountDownLatch busy = new CountDownLatch(ThreadPool.POOL_SIZE);
        for (int i = 0; i < ThreadPool.POOL_SIZE; i++) {
            // Worker 0 gets its own latch; passing the same latch for both, as
            // cancelAllDropsTheWaitingTasks does, frees all workers at once.
            CountDownLatch release = i == 0 ? first : rest;
            ThreadPool.post(() -> {
                busy.countDown();
                await(release);
            }, "blocker");
        }
        assertTrue(busy.await(5, TimeUnit.SECONDS));
    }

    private static void await(CountDownLatch latch) {
        try {
            // The wait is bounded, so a failed test cannot leave a blocker holding a worker of the
            // shared pool for good.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void waitingTasksRunHighPriorityFirstThenInPostOrder() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        occupyWorkers(first, rest);
        CountDownLatch done = new CountDownLatch(3);
        ThreadPool.post(() -> { ran.add("normal 1"); done.countDown(); }, "normal 1");
        // The expected list holds "high" here, so this passes only if the worker thread carries
        // the task's name while the task runs.
        ThreadPool.post(() -> { ran.add(Thread.currentThread().getName()); done.countDown(); },
                "high", ThreadTask.THREAD_PRORITY_HIGH);
        ThreadPool.post(() -> { ran.add("normal 2"); done.countDown(); }, "normal 2");
        // Only worker 0 is freed, so the three waiting tasks run one after another on it, and
        // their order is the queue's order.
        first.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The other blockers are released only after the order is fixed, which leaves the shared
        // pool free for later tests.
        rest.countDown();
        assertEquals(Arrays.asList("high", "normal 1", "normal 2"), ran);
    }

    @Test
    public void cancelAllDropsTheWaitingTasks() throws Exception {
        CountDownLatch all = new CountDownLatch(1);
        occupyWorkers(all, all);
        ThreadPool.post(() -> ran.add("cancelled"), "cancelled", ThreadTask.THREAD_PRORITY_HIGH);
        // Called while the high-priority task is still waiting, since every worker is blocked.
        ThreadPool.getInstance().cancelAll();
        all.countDown();
        CountDownLatch later = new CountDownLatch(1);
        // Waiting for a task posted after the release shows the workers are running again before
        // the list is checked.
        ThreadPool.post(later::countDown, "later");
        assertTrue(later.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(), ran);
    }

    @Test
    public void aTaskThatEndsBeforeExecuteReturnsFreesItsSlot() {
        FixedThreadPool pool = new FixedThreadPool(1);
        // a short task on an idle worker can end before execute returns; here it runs on the caller
        ReflectionHelpers.setField(pool, "threadPool", new ScheduledThreadPoolExecutor(1) {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The task releases its slot while addRunnable is still inside execute, and the single
        // slot must still read as free afterwards.
        pool.addRunnable(pool::removeExecutorSize);
        assertTrue(pool.isHadFreeThread());
    }
}
