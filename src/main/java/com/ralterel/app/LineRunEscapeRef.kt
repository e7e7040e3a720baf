package com.ralterel.app

class LineRunEscapeRef(private val receiver: MethodStatementFill) : (String) -> String {
  /**
   * Calls escape on the one MethodStatementFill given at construction.
   */
  override fun invoke(p0: String): String = receiver.escape(p0)
}
