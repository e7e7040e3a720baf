/*
 * Rewrites one paragraph's XML for each line, marking it as a bullet when
 * MarkdownDocx.isBulletLine says so.
 */
package com.ralterel.app

/**
 * The bullet flag is computed from each line's own text, so lines of one paragraph can differ.
 */
private class ProcedureParaTextLine(private val paraXml: String) : ((String) -> CharSequence) {
    override fun invoke(line: String): CharSequence =
        ProcedureFill.rewriteParaLine(paraXml, line, MarkdownDocx.isBulletLine(line))
}
