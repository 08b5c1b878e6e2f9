/*
 * Creates scheduled executors whose threads are counted and named separately for each executor.
 */
package recorder.sdk.core.internal.util.concurrent.executor

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

internal object ExecutorFactory {

    /**
     * Threads are named "<name>-<n>" and are daemons, so they never keep the host's process alive.
     */
    fun createScheduledExecutor(threads: Int, name: String): ScheduledThreadPoolExecutor {
        // Each executor has its own counter, so it numbers its threads from 1, as in upload-1.
        val count = AtomicInteger()
        return ScheduledThreadPoolExecutor(threads) { runnable ->
            Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
