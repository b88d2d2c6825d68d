/*
 * Computes reconnect delays for a single stream, doubling per consecutive error up to a cap. A
 * successful reserve holds the only pending slot until release is called, so a caller that skips
 * release gets null forever; onMessage clears the error count without freeing the slot.
 */
package z9.drivers.lastlock

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class StreamReconnectBackoff(
    private val baseDelayMs: Long,
    private val maxDelayMs: Long
) {
    private val pending = AtomicBoolean(false)
    private val consecutiveErrors = AtomicInteger(0)

    @Volatile
    private var notBeforeMillis: Long = 0L

    // Returns null while a reconnect is already pending; otherwise the delay before reconnecting.
    fun reserve(isError: Boolean, streamLifetimeMs: Long, nowMs: Long): Long? {
        // compareAndSet lets exactly one concurrent caller win the slot.
        if (!pending.compareAndSet(false, true)) return null
        if (!isError) {
            reset()
            return baseDelayMs
        }
        // A stream that stayed up long enough starts the error count over.
        if (streamLifetimeMs >= maxDelayMs) consecutiveErrors.set(0)
        val delayMs = delayForErrors(consecutiveErrors.incrementAndGet())
        // inBackoff compares against this; the non-error path zeroes it, so inBackoff becomes
        // false.
        notBeforeMillis = nowMs + delayMs
        return delayMs
    }

    fun release() {
        pending.set(false)
    }

    fun onMessage() = reset()

    fun inBackoff(nowMs: Long): Boolean = nowMs < notBeforeMillis

    fun consecutiveErrors(): Int = consecutiveErrors.get()

    /**
     * With base 5000 and max 300000, errors 1 to 7 give 5000, 10000, 20000, 40000, 80000, 160000,
     * then 320000 capped to 300000.
     */
    fun delayForErrors(errors: Int): Long {
        var delayMs = baseDelayMs
        var doublings = errors - 1
        // Stopping once the cap is reached keeps large error counts from overflowing the Long.
        while (doublings > 0 && delayMs < maxDelayMs) {
            delayMs *= 2
            doublings--
        }
        return minOf(delayMs, maxDelayMs)
    }

    private fun reset() {
        consecutiveErrors.set(0)
        notBeforeMillis = 0L
    }
}
