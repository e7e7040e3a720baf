/*
 * Wraps the receiver's escape method as a string function, for use when paragraph lines are
 * rewritten.
 */
package com.ralterel.app

class RewriteParaLineEscaper(
    private val receiver: MethodStatementFill
) : Function1<String, String>
{
    override fun invoke(it: String): String = receiver.escape(it)
}
