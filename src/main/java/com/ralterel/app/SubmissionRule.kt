package com.ralterel.app

import java.time.DayOfWeek

/** What kind of reminder: a weekday occurrence (e.g. Sat) or a monthly day (e.g. 22nd). */
data class SubmissionRule(
    val key: String,
    val dayOfWeek: DayOfWeek?,   // set for weekly checks
    val monthDay: Int?           // set for monthly checks
) {
    /**
     * A rule with dayOfWeek set is weekly even if monthDay is also set.
     */
    val weekly: Boolean get() = dayOfWeek != null
}
