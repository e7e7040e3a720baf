/*
 * Parses one matched column element into a ColEntry by pulling its min, max, width and style
 * attributes with separate regexes.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object ColEntryParser : (MatchResult) -> ColEntry? {
    override fun invoke(cm: MatchResult): ColEntry? {
        val t = cm.value
        val min = Regex("""min="(\d+)"""").find(t)?.groupValues?.get(1)?.toIntOrNull() ?: return null
        // A missing max falls back to min, so min="3" alone gives the range 3..3.
        val max = Regex("""max="(\d+)"""").find(t)?.groupValues?.get(1)?.toIntOrNull() ?: min
        val w   = Regex("""width="([\d.]+)"""").find(t)?.groupValues?.get(1)?.toDoubleOrNull()
        val s   = Regex("""style="(\d+)"""").find(t)?.groupValues?.get(1)?.toIntOrNull()
        return ColEntry(min, max, w, s)
    }
}
