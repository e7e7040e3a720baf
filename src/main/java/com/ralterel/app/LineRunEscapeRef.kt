/*
 * Adapts MethodStatementFill.escape into a function value bound to one receiver.
 */
package com.ralterel.app

class LineRunEscapeRef(private val receiver: MethodStatementFill) : (String) -> String {
  override fun invoke(text: String): String = receiver.escape(text)
}
