/*
 * Passes each line, its MarkdownDocx bullet check, and the stored paragraph XML to
 * rewriteParaLine.
 */
package com.ralterel.app

internal class ParaTextLine(private val paraXml: String) : (String) -> CharSequence {
    override fun invoke(line: String) = DrillRecordFill.rewriteParaLine(paraXml, line, MarkdownDocx.isBulletLine(line))
}
