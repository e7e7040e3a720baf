package com.ralterel.app

/**
 * Company, project and week-off values remembered between revisions. Company and
 * project start as neutral placeholders and are learned from "replace" edits that
 * swap out the value currently held; week-off always has a concrete day, defaulting
 * to Friday.
 */
object ReviseProfile {
    const val KEY_COMPANY = "company_name"
    const val KEY_PROJECT = "project_name"
    const val KEY_WEEK_OFF = "week_off_day"
    const val NEUTRAL_COMPANY = "[Your Company]"
    const val NEUTRAL_PROJECT = ""
    const val NEUTRAL_WEEK_OFF = "Friday"
    const val PREFS_NAME = "mt_revise_profile"

    val WEEK_OFF_DAYS = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

    /**
     * Matching is case-sensitive, so "friday" or null falls back to "Friday".
     */
    fun normalizeWeekOff(raw: String?): String =
        if (raw == null || raw !in WEEK_OFF_DAYS) NEUTRAL_WEEK_OFF else raw

    fun fresh(): Values = Values()

    /** Learns new company/project names from "replace" edits whose find text matches the current value. */
    fun learnFromEdits(current: Values, edits: List<ReviseFill.ReviseEdit>): Values {
        var companyName = current.companyName
        var projectName = current.projectName
        for (edit in edits) {
            // Only "replace" edits teach anything. Edits apply in list order, so "A→B" then "B→C"
            // ends on "C".
            if (edit.kind != "replace") continue
            val find = edit.find.trim()
            val replace = edit.replace.trim()
            if (find.isEmpty() || replace.isEmpty()) continue
            // The company is checked first, so when the company and project names are equal, only
            // the company is updated by that edit.
            if (find.equals(companyName, ignoreCase = true)) {
                companyName = replace
            } else if (projectName.isNotBlank() && find.equals(projectName, ignoreCase = true)) {
                projectName = replace
            }
        }
        return Values(companyName, projectName, current.weekOff)
    }

    data class Values(
        val companyName: String = NEUTRAL_COMPANY,
        val projectName: String = NEUTRAL_PROJECT,
        val weekOff: String = NEUTRAL_WEEK_OFF,
    )
}
