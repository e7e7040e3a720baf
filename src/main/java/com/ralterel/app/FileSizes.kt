/*
 * Turns a byte count into a short B, KB or MB label for display.
 */
package com.ralterel.app

import java.util.Locale

/** Formats byte counts for user-facing labels. */
object FileSizes {
    fun label(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        // Integer division truncates, so 1536 bytes shows as "1 KB".
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
