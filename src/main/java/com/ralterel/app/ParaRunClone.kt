/*
 * Rewrites the last span's XML, with sectPr removed via DocxPagination, to hold each line.
 */
package com.ralterel.app

private class ParaRunClone(private val last: ProcedureFill.Span) : ((String) -> CharSequence) {
    override fun invoke(line: String): CharSequence =
        ProcedureFill.rewriteParaText(DocxPagination.stripSectPr(last.xml), line)
}
