/*
 * Turns a line into paragraph XML by rewriting the template span's text.
 */
package com.ralterel.app

class FillCloneLine(private val template: MethodStatementFill.Span) : (String) -> CharSequence {
  override fun invoke(line: String): CharSequence =
    MethodStatementFill.rewriteParaText(template.xml, line)
}
