package com.ralterel.app

class DoubleTap(private val windowMs: Long = 400L) {
    private var lastKey = ""
    private var lastAt = -4611686018427387904L // Long.MIN_VALUE / 2, far enough back to never match

    /** Records a tap; returns true if it matches the previous tap within the window. */
    fun tap(key: String, nowMs: Long): Boolean {
        // A negative gap, from a clock going backwards, never counts as a double tap.
        val isDouble = key == lastKey && nowMs - lastAt in 0..windowMs
        lastKey = key
        lastAt = nowMs
        return isDouble
    }
}
