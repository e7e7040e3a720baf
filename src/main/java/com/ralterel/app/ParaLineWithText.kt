/*
 * Builds a paragraph for one line from paraXml via UniversalFill.docxParaWithLine, flagging bullet
 * lines.
 */
package com.ralterel.app

internal class ParaLineWithText(
    private val paraXml: String
) : (String) -> CharSequence {
    override fun invoke(ln: String): CharSequence = UniversalFill.docxParaWithLine(paraXml, ln, MarkdownDocx.isBulletLine(ln))
}
