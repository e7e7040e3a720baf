/*
 * Builds each line into a paragraph from paraXml and flags lines that MarkdownDocx.isBulletLine
 * accepts.
 */
package com.ralterel.app

class ParaLineFormatter(private val paraXml: String) : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = AttachFill.paraWithLine(paraXml, line, MarkdownDocx.isBulletLine(line))
}
