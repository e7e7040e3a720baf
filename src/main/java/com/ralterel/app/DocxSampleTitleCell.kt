/*
 * Returns UniversalFill.docxCellText of the whole match, with surrounding whitespace trimmed.
 */
package com.ralterel.app

internal object DocxSampleTitleCell : Function1<MatchResult, String> {
    override fun invoke(it: MatchResult): String = UniversalFill.docxCellText(it.value).trim()
}
