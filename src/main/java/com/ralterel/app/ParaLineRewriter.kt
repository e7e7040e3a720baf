/*
 * Rewrites each line against the fixed paragraph XML and tells rewriteParaLine whether
 * MarkdownDocx treats the line as a bullet.
 */
package com.ralterel.app

private class ParaLineRewriter(private val paraXml: String) : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence =
        DrillScenarioFill.rewriteParaLine(paraXml, line, MarkdownDocx.isBulletLine(line))
}
