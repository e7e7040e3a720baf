/*
 * Clones the template span's XML with each line as its text, then applies stripNumPr.
 */
package com.ralterel.app

private class FillStrippedCloneLine(private val template: ProcedureFill.Span) : ((String) -> CharSequence) {
    override fun invoke(line: String): CharSequence =
        ProcedureFill.stripNumPr(ProcedureFill.rewriteParaText(template.xml, line))
}
