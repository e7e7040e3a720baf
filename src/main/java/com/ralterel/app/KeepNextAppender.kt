/*
 * Appends <w:keepNext/> after the match unless the match already ends with "/>".
 */
package com.ralterel.app

object KeepNextAppender : (MatchResult) -> CharSequence {
    override fun invoke(pm: MatchResult): CharSequence = if (pm.value.endsWith("/>")) pm.value else pm.value + "<w:keepNext/>"
}
