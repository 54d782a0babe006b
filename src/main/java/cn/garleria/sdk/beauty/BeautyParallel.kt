/*
 * Splits an integer range into contiguous slices and runs them at the same time on a shared daemon
 * pool. The calling thread processes the first slice itself, so at most maxThreads slices run at
 * once. forRange blocks until every slice has finished and reports slice failures as an exception.
 */
package cn.garleria.sdk.beauty

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/** 固定大小线程池，把 for 循环的区间分片并行执行。 */
internal object BeautyParallel {
    /**
     * This value is the core count clamped to 1..16, and it also caps how many slices forRange
     * creates.
     */
    val maxThreads: Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 16)

    /**
     * The pool holds one fewer worker than maxThreads because the caller works too. It is null on
     * single-core devices, which forces inline execution.
     */
    private val pool: ExecutorService? =
        if (maxThreads > 1) {
            Executors.newFixedThreadPool(maxThreads - 1) { r ->
                Thread(r, "chroma-beauty-par").apply {
                    isDaemon = true
                    priority = Thread.NORM_PRIORITY
                }
            }
        } else {
            null
        }

    /**
     * 把区间 [from, until) 均分成若干片，[body] 对每片调用一次 (sliceFrom, sliceUntil)。
     * 调用线程自己做第一片，其余交给池子，全部完成才返回。
     * 小区间（< MIN_SPLIT）或单核机器上直接按 1 片执行，不走池。
     */
    fun forRange(from: Int, until: Int, body: (Int, Int) -> Unit) {
        val span = until - from
        if (span <= 0) return
        val t = pool
        // With 8 threads, a span of 100 gives 8 pieces, while a span of 20 gives 1 piece because
        // it is below MIN_SPLIT.
        val pieces = if (t == null || span < MIN_SPLIT) 1 else minOf(maxThreads, span)
        if (pieces <= 1) {
            body(from, until)
            return
        }
        // This is ceiling division. For span 33 and 8 pieces, chunk is 5, so slice 7 starts at 35,
        // past until 33, and is skipped by the a < b check.
        val chunk = (span + pieces - 1) / pieces
        // The latch counts only the pool slices, because the caller's slice runs synchronously.
        val latch = CountDownLatch(pieces - 1)
        val err = AtomicReference<Throwable?>(null)
        val callerTo = from + chunk
        for (i in 1 until pieces) {
            val a = from + chunk * i
            val b = minOf(until, a + chunk)
            t!!.execute {
                try {
                    if (a < b) body(a, b)
                } catch (e: Throwable) {
                    // Only the first worker failure is kept.
                    err.compareAndSet(null, e)
                } finally {
                    latch.countDown()
                }
            }
        }
        try {
            body(from, minOf(until, callerTo))
        } finally {
            // Awaiting in finally means forRange never returns while workers are still running. If
            // the caller's slice throws, that exception propagates and any worker error is
            // dropped.
            latch.await()
        }
        err.get()?.let { throw RuntimeException("beauty parallel slice failed", it) }
    }

    private const val MIN_SPLIT = 32
}
