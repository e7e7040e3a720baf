package com.ralterel.app

import kotlin.text.MatchResult

/** Replaces a hexadecimal character reference (digits in group 1) with its character; keeps the
 *  match as it is when the number is not a valid code point. */
internal object HexEntityUnescape : (MatchResult) -> CharSequence {
    /**
     * "&#x41;" with group "41" gives "A". Digits too large for Int keep the match.
     */
    override fun invoke(m: MatchResult) = m.groupValues[1].toIntOrNull(16)?.let { c ->
        try {
            // toChars throws for negative values and values above 0x10FFFF.
            String(Character.toChars(c))
        } catch (e: Exception) {
            m.value
        }
    } ?: m.value
}
