package com.ralterel.app

// Rewrites a copy of the last paragraph (without its sectPr) to hold one line.
internal class RewriteParaRunClone(private val last: JsaFill.Span) : (String) -> CharSequence {
    /**
     * Stripping sectPr stops every copied paragraph from closing a section of its own.
     */
    override fun invoke(line: String) = JsaFill.rewriteParaText(DocxPagination.stripSectPr(last.xml), line)
}
