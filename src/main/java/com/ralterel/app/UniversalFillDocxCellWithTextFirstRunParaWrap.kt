/*
 * Wraps one line in a w:p element whose runs come from MarkdownDocx.lineRuns, given the line's
 * bullet status and UniversalFill escaping.
 */
package com.ralterel.app

private object UniversalFillDocxCellWithTextFirstRunParaWrap : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        return "<w:p>" + MarkdownDocx.lineRuns(
            line,
            MarkdownDocx.isBulletLine(line),
            "",
            UniversalFillDocxCellWithTextFirstRunParaWrapEsc(UniversalFill)
        ) + "</w:p>"
    }
}
