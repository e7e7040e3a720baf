/*
 * Regex replacement callback that unescapes the first capture group, so each match needs at least
 * one group.
 */
package com.ralterel.app

private object UnescapedGroup : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence = DrillScenarioFill.unescape(m.groupValues[1])
}
