/*
 * Wraps one receiver's escape method as a String-to-String function.
 */
package com.ralterel.app

class ParaEscapeRef(private val receiver: MethodStatementFill) : (String) -> String {
  override fun invoke(text: String): String = receiver.escape(text)
}
