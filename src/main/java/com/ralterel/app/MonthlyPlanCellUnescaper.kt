/*
 * A regex replacement transform that turns each match into its first group, with its XML entities
 * decoded by MonthlyPlanFill.unescapeXml.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object MonthlyPlanCellUnescaper : (MatchResult) -> CharSequence {
    /**
     * Only the first capture group is unescaped; matched text outside it is dropped.
     */
    override fun invoke(m: MatchResult): CharSequence = MonthlyPlanFill.unescapeXml(m.groupValues[1])
}
