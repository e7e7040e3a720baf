package com.ralterel.app

/**
 * Per-session account facts held in memory only — never persisted.
 * Fields are volatile because they are written off the main thread
 * (account callbacks) and read on the UI thread.
 */
object AccountSession {

    // ── Per-entry block snapshot (session-only) ──

    /** `access.blocked` from the last-known-good read. */
    @Volatile var knownBlocked: Boolean = false

    /** Optional admin-supplied block reason, shown on [com.ralterel.app.BlockedActivity]. */
    @Volatile var knownBlockReason: String = ""

    /**
     * Per-process, like the other fields; never persisted.
     */
    @Volatile var adminVerifyBypass: Boolean = false

    /** Set once the start gate has been passed this process. */
    @Volatile var gatePassed: Boolean = false

    /**
     * Last time `access/state.blocked` was fetched live by the admin-block re-check. 0 re-fetches
     * on the first eligible resume per process.
     */
    @Volatile var lastBlockCheckAt: Long = 0L

    /** Throttle window for the admin-block re-check. */
    const val BLOCK_RECHECK_MS = 5L * 60L * 1000L

    /** True when the admin-block throttle window has elapsed since [lastBlockCheckAt]. */
    fun blockCheckDue(nowMs: Long): Boolean =
        nowMs - lastBlockCheckAt >= BLOCK_RECHECK_MS
}
