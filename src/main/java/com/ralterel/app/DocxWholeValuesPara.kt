/*
 * Maps a match to UniversalFill.docxParaText of its full text, ignoring capture groups.
 */
package com.ralterel.app

internal object DocxWholeValuesPara : Function1<MatchResult, String> {
    override fun invoke(it: MatchResult): String = UniversalFill.docxParaText(it.value)
}
