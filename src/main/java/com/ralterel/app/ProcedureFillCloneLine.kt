/*
 * Turns each line into a copy of one template paragraph's XML carrying that line as its text.
 */
package com.ralterel.app

/**
 * The same template xml is reused for every line; only the text differs per call.
 */
private class ProcedureFillCloneLine(private val template: ProcedureFill.Span) : ((String) -> CharSequence) {
    override fun invoke(line: String): CharSequence = ProcedureFill.rewriteParaText(template.xml, line)
}
