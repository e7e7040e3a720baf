/*
 * Regex replacer: keeps capture group 1, then appends the escaped new name and a closing quote.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class HkRenameFunction(private val newName: String) : Function1<MatchResult, CharSequence> {
    override fun invoke(m: MatchResult): CharSequence =
        m.groupValues[1] + ReportBuilder.escape(newName) + "\""
}
