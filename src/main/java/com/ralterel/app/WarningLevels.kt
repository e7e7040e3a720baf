package com.ralterel.app

// The accepted warning levels, in order.
object WarningLevels {
    val ALL = listOf("First Warning", "Second Warning", "Third Warning", "Final Warning")

    /**
     * Exact, case-sensitive match; a lowercase or padded level is rejected.
     */
    fun isValid(level: String): Boolean = level in ALL
}
