/*
 * Turns one regex cell match into text through JsaFill's topic helper.
 */
package com.ralterel.app

class TopicCellTextMapper(private val shared: ArrayList<String>) : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = JsaFill.topicViolationsXlsxCellText(shared, match.value)
}
