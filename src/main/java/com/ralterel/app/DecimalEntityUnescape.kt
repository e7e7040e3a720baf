package com.ralterel.app

import kotlin.text.MatchResult

/** Replaces a decimal character reference (number in group 1) with its character; keeps the
 *  match as it is when the number is not a valid code point. */
internal object DecimalEntityUnescape : (MatchResult) -> CharSequence {
    /**
     * "&#65;" with group "65" gives "A". Digits too large for Int keep the match.
     */
    override fun invoke(m: MatchResult) = m.groupValues[1].toIntOrNull()?.let { c ->
        try {
            // toChars throws for negative values and values above 0x10FFFF.
            String(Character.toChars(c))
        } catch (e: Exception) {
            m.value
        }
    } ?: m.value
}
