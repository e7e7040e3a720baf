/*
 * Replaces each regex match with its first capture group, unescaped.
 */
package com.ralterel.app

object TextOfUnescape : Function1<MatchResult, CharSequence>
{
    override fun invoke(it: MatchResult): CharSequence = MethodStatementFill.unescape(it.groupValues[1])
}
