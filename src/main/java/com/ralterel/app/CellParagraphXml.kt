/*
 * Wraps one line's escaped runs, bullet-aware, in a bare w:p element with no paragraph properties.
 */
package com.ralterel.app

private object CellParagraphXml : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        return "<w:p>" + MarkdownDocx.lineRuns(line, MarkdownDocx.isBulletLine(line), "", LineRunEscape(AgnosticFill)) + "</w:p>"
    }
}
