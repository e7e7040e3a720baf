package com.ralterel.app

import java.util.Locale
import kotlin.text.MatchResult

// Keeps a matched program number only when the allowed text contains it (lower-cased); otherwise drops it.
internal class InventedNumberFilter(private val allow: String) : (MatchResult) -> CharSequence {
    /**
     * Only the match is lower-cased, so allow must already be lower-case for mixed-case numbers to
     * be kept.
     */
    override fun invoke(m: MatchResult): CharSequence =
        if (allow.contains(m.value.lowercase(Locale.ROOT))) m.value else ""
}
