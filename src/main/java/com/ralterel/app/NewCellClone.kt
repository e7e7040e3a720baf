/*
 * Makes each text line into a paragraph built from the first span's XML, which must exist.
 */
package com.ralterel.app

class NewCellClone(
    private val paras: List<MethodStatementFill.Span>
) : Function1<String, CharSequence>
{
    override fun invoke(line: String): CharSequence = MethodStatementFill.rewriteParaText(paras[0].xml, line)
}
