/*
 * Maps each line to paraXml rewritten for it by MethodStatementFill.rewriteParaLine, passing
 * whether MarkdownDocx sees the line as a bullet.
 */
package com.ralterel.app

class MethodStatementParaTextLine(
    private val paraXml: String
) : Function1<String, CharSequence>
{
    /**
     * Bullet status is judged per line, so one template serves both kinds.
     */
    override fun invoke(line: String): CharSequence = MethodStatementFill.rewriteParaLine(paraXml, line, MarkdownDocx.isBulletLine(line))
}
