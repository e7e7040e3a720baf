/*
 * Builds one <w:p> from pPr plus the runs MarkdownDocx.lineRuns makes for a line, flagging bullet
 * lines.
 */
package com.ralterel.app

internal class InsertParaLine(
    private val pPr: String
) : (String) -> CharSequence {
    override fun invoke(ln: String): CharSequence = "<w:p>" + pPr + MarkdownDocx.lineRuns(ln, MarkdownDocx.isBulletLine(ln), "", InsertRunEsc(UniversalFill)) + "</w:p>"
}
