package com.ralterel.app

import java.time.LocalDate
import java.time.YearMonth

/**
 * Turns a report's day-by-day activities into plan items for one month, and
 * finds earlier auto-imported plan items that a new import replaces.
 */
object PlanAutoImport {

    /** Day-number -> free-form activity text, mapped to [YearMonth] days. Guesses
     *  the type of each item from its title. */
    fun itemsFromActivities(
        report: GeneratedReport,
        activities: Map<Int, String>,
        year: Int,
        month: Int,
        note: String,
    ): List<PlanItem> {
        // Follows leap years: in a 29-day February, day 30 and above are dropped.
        val days = YearMonth.of(year, month).lengthOfMonth()
        return activities.entries
            .filter { (day, text) -> day in 1..days && text.isNotBlank() }
            .sortedBy { it.key }
            .map { (day, text) ->
                val title = text.trim()
                // Blank entries are skipped and items are ordered by day. sourceReportId ties each
                // row to this report for replaceableIds.
                PlanItem(
                    projectId = report.projectId,
                    type = PlanImportAi.typeForTitle(title),
                    title = title,
                    date = LocalDate.of(year, month, day).toString(),
                    time = "",
                    notes = note,
                    remindDays = 1,
                    sourceReportId = report.id,
                )
            }
    }

    /**
     * Ids of existing open auto-imported plan rows to remove before inserting a
     * fresh import. Matches by [PlanItem.sourceReportId] + project + month, but only
     * if that source report is gone OR has the same [docType] and project as
     * [newReport].
     */
    fun replaceableIds(
        existing: List<PlanItem>,
        reports: List<GeneratedReport>,
        newReport: GeneratedReport,
        year: Int,
        month: Int,
    ): List<String> {
        val reportById = reports.associateBy { it.id }
        return existing.mapNotNull { plan ->
            if (plan.done) return@mapNotNull null
            if (plan.sourceReportId.isEmpty()) return@mapNotNull null
            if (plan.sourceReportId == newReport.id) return@mapNotNull null
            if (plan.projectId != newReport.projectId) return@mapNotNull null
            // A row whose date fails to parse is kept, not replaced.
            val d = PlanLogic.parseDate(plan.date) ?: return@mapNotNull null
            if (d.year != year || d.monthValue != month) return@mapNotNull null
            val srcReport = reportById[plan.sourceReportId]
            // A missing source report counts as replaceable. Otherwise its docType and project
            // must match.
            if (srcReport != null &&
                (srcReport.docType != newReport.docType || srcReport.projectId != newReport.projectId)
            ) return@mapNotNull null
            plan.id
        }
    }

    /** Total planned + how many of those are overdue (dated before today). */
    fun summary(items: List<PlanItem>, today: LocalDate): Pair<Int, Int> {
        // Counts every item given, whether done or not.
        val open = items.size
        // Unparseable dates are never overdue, and neither is today.
        val overdue = items.count { PlanLogic.parseDate(it.date)?.isBefore(today) == true }
        return open to overdue
    }
}
