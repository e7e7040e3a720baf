/*
 * Reads a matched cell format into its font id, fill id and a rotation flag, taking 0 for any
 * missing id.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object StyleXfParser : (MatchResult) -> Triple<Int, Int, Boolean> {
    override fun invoke(m: MatchResult): Triple<Int, Int, Boolean> {
        val fontId = Regex("fontId=\"(\\d+)\"").find(m.value)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val fillId = Regex("fillId=\"(\\d+)\"").find(m.value)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // Only a present rotation value other than "0" counts as rotated.
        val hasRotation = Regex("textRotation=\"([^\"]+)\"").find(m.value)?.groupValues?.get(1)
            ?.let { it != "0" } == true
        return Triple(fontId, fillId, hasRotation)
    }
}
