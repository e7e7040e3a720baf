/*
 * Lets MethodStatementFill.escape be passed as a plain String-to-String function value.
 */
package com.ralterel.app

/**
 * Wraps receiver.escape as a function value for mapping strings to escaped text.
 */
class MethodStatementNewRunsEscaper(
    private val receiver: MethodStatementFill
) : Function1<String, String>
{
    override fun invoke(it: String): String = receiver.escape(it)
}
