/*
 * Wraps one line in a w:p paragraph, with its runs built by MarkdownDocx and escaped through
 * MethodStatementFill.
 */
package com.ralterel.app

internal object CellParagraph : (String) -> CharSequence {
  override fun invoke(line: String): CharSequence {
    val bullet = MarkdownDocx.isBulletLine(line)
    return "<w:p>" + MarkdownDocx.lineRuns(line, bullet, "", LineRunEscapeRef(MethodStatementFill)) + "</w:p>"
  }
}
