/*
 * Replaces any match with want and lv joined by one space, ignoring the matched text.
 */
package com.ralterel.app

class WarningLevelReplacer(private val want: String, private val lv: String) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence = "$want $lv"
}
