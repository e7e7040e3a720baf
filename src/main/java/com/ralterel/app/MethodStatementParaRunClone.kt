/*
 * Maps each line to the XML of last, with sectPr stripped, rewritten for that line by
 * MethodStatementFill.rewriteParaText.
 */
package com.ralterel.app

class MethodStatementParaRunClone(
    private val last: MethodStatementFill.Span
) : Function1<String, CharSequence>
{
    /**
     * Strips sectPr from last's XML so cloned lines carry no section properties.
     */
    override fun invoke(line: String): CharSequence = MethodStatementFill.rewriteParaText(DocxPagination.stripSectPr(last.xml), line)
}
