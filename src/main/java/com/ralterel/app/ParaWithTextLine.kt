/*
 * Builds paragraph XML from paraXml for one line, flagging bullet lines via
 * MarkdownDocx.isBulletLine.
 */
package com.ralterel.app

private class ParaWithTextLine(private val paraXml: String) : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        return AgnosticFill.docxParaWithLine(paraXml, line, MarkdownDocx.isBulletLine(line))
    }
}
