package com.ralterel.app

import kotlin.math.max

/**
 * App-lifetime lock state: whether the session is unlocked, when the app went to
 * background, and whether the lock overlay is currently up.
 */
object LockState {
    @Volatile var unlocked = false
        private set
    /**
     * 0 means no background time is recorded.
     */
    @Volatile private var backgroundedAtMs = 0L

    /** How long the app has been in background, or 0 when no background time is recorded. */
    fun backgroundMs(nowMs: Long): Long =
        if (backgroundedAtMs == 0L) 0L
        else max(0L, nowMs - backgroundedAtMs)

    /** The user just got in: drop any stale background timestamp and open the session. */
    fun markUnlocked() {
        unlocked = true
        backgroundedAtMs = 0L
    }

    /** Called when the app goes to background. Keeps the earliest stop if several fire. */
    fun onBackground(nowMs: Long) {
        // Only the first stop is kept, so a repeated call cannot shorten the measured time.
        if (backgroundedAtMs == 0L) backgroundedAtMs = nowMs
    }

    /**
     * Fold one background period into the state at foreground time; returns
     * whether the session just flipped locked. The relock policy applies only
     * to an already-unlocked session.
     */
    fun onForeground(nowMs: Long): Boolean {
        // Backgrounded at 1000 and now 61000 gives 60000 ms. A clock that goes backwards clamps to
        // 0.
        val bgMs = backgroundMs(nowMs)
        // Cleared before the policy check, so each background period is used exactly once, whether
        // or not it relocks.
        backgroundedAtMs = 0L
        // An already-locked session returns false, so no overlay is raised.
        if (unlocked && AppLock.shouldRelock(bgMs)) {
            unlocked = false
            return true
        }
        return false
    }

    /** Clears all lock state. */
    fun reset() {
        unlocked = false
        gateShowing = false
        backgroundedAtMs = 0L
    }

    /**
     * True while the lock overlay is on top of whatever activity is in front
     * ([LockLifecycle]). Prevents stacking two overlays if the app is backgrounded and
     * brought back again before the first one has been dismissed.
     */
    @Volatile var gateShowing = false
}
