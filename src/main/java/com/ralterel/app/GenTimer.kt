package com.ralterel.app

/**
 * Timing logic for a generation job: start, stop and read the elapsed time as "m:ss".
 */
object GenTimer {
    /** @param seconds elapsed whole seconds; @param display e.g. "1:42" or "0:07". */
    data class Elapsed(val seconds: Long, val display: String) {
        companion object {
            val ZERO = Elapsed(0, "0:00")
        }
    }

    @Volatile
    private var startedAtMs: Long = 0L
    @Volatile
    private var stoppedAtMs: Long = 0L

    /** "m:ss" from elapsed milliseconds, e.g. 102_000 → "1:42", 7_000 → "0:07". */
    fun format(elapsedMs: Long): String {
        // Negative spans show "0:00"; minutes never wrap into hours, e.g. 3_700_000 → "61:40".
        val totalSeconds = (elapsedMs / 1000).coerceAtLeast(0)
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "$minutes:${seconds.toString().padStart(2, '0')}"
    }

    /** True while a job is timing (started and not yet stopped). */
    val isRunning: Boolean get() = startedAtMs != 0L && stoppedAtMs == 0L

    /** Begin timing a new job; clears any previous stop. */
    @Synchronized
    fun start(nowMs: Long = System.currentTimeMillis()) {
        startedAtMs = nowMs
        stoppedAtMs = 0L
    }

    /** Freeze the elapsed at `nowMs` and return it; null if never started. */
    @Synchronized
    fun stop(nowMs: Long = System.currentTimeMillis()): Elapsed? {
        // Zero means "never started", so a start at nowMs 0 counts as not started.
        if (startedAtMs == 0L) return null
        // Only the first stop after a start records the end, so repeated calls return the same
        // frozen elapsed.
        if (stoppedAtMs == 0L) stoppedAtMs = nowMs
        return Elapsed((stoppedAtMs - startedAtMs).coerceAtLeast(0) / 1000,
            format((stoppedAtMs - startedAtMs).coerceAtLeast(0)))
    }

    /** Live elapsed (frozen if stopped, ticking if running); null if never started. */
    fun current(nowMs: Long = System.currentTimeMillis()): Elapsed? {
        // Read once because this method is unsynchronized; a concurrent start could otherwise
        // change the value between the check and the subtraction.
        val started = startedAtMs
        if (started == 0L) return null
        val end = if (stoppedAtMs != 0L) stoppedAtMs else nowMs
        val ms = (end - started).coerceAtLeast(0)
        return Elapsed(ms / 1000, format(ms))
    }
}
