package com.ralterel.app

import java.util.Locale

/** Pure URL policy for the in-app WebView: https only, no Google search results or embedded maps. */
object WebViewPolicy {
    fun isSafeToOpen(url: String): Boolean {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return false
        // This check is case-sensitive on the trimmed URL. The later substring checks use the
        // lowercased copy instead.
        if (!trimmed.startsWith("https://")) return false
        val lower = trimmed.lowercase(Locale.US)
        if (lower.contains("google.com/search")) return false
        if (lower.contains("google.com/maps/embed") || lower.contains("output=embed")) return false
        return true
    }

    const val LOAD_TIMEOUT_MS = 20_000L
}
