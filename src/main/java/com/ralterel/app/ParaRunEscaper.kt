/*
 * Adapts the receiver's escape method into a one-argument function for mapping strings.
 */
package com.ralterel.app

class ParaRunEscaper(
    private val receiver: MethodStatementFill
) : Function1<String, String>
{
    override fun invoke(it: String): String = receiver.escape(it)
}
