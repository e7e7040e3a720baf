package com.ralterel.app

// Process-scoped guards for the device-limit check.
object DeviceSession {
    // Minimum interval between full limit re-checks.
    const val RECHECK_THROTTLE_MS = 5 * 60 * 1000L

    // Timestamp of the last gate check in this process.
    @Volatile
    var lastCheckAt: Long = 0L
}
