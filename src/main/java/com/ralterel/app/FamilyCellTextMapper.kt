/*
 * Turns one regex cell match into text through JsaFill, using the shared list.
 */
package com.ralterel.app

class FamilyCellTextMapper(private val shared: ArrayList<String>) : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = JsaFill.xlsxFamilySourcesCellText(shared, match.value)
}
