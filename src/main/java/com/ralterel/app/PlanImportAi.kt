package com.ralterel.app

import java.time.LocalDate

/**
 * Import of an uploaded HSE plan document into the plan:
 * the extraction prompt and the reply parser.
 *
 * The plan documents are calendar grids: day numbers and their
 * activities arrive interleaved in document order. The prompt asks
 * the model to read that grid directly.
 */
object PlanImportAi {

    /**
     * The accepted TYPE words are the first element of each PlanTypes.ALL pair.
     */
    private val VALID_TYPES = PlanTypes.ALL.map { it.first }.toSet()

    /**
     * The extraction prompt for [planText], a plan for the month
     * named by [monthLabel].
     */
    fun prompt(planText: String, monthLabel: String): String = """
        You are extracting the scheduled activities from a
        Monthly HSE Plan for $monthLabel.

        The plan text comes from a calendar-grid document. Read
        it like a calendar:
        - An activity belongs to the DAY NUMBER that comes
          immediately before it in the text (the grid reads:
          day number, then that day's activity, then the next
          day number).
        - Pair every activity with its day number and give its
          full date inside $monthLabel.
        - The grid may contain spill-over day numbers from the
          previous or next month (numbers that break the 1-31
          sequence of this month, e.g. a lone "1" after "31") —
          ignore those numbers and anything attached to them.
        - Skip the document header, the category legend
          (Inspections, Training & Drills, Audits Reports &
          Records, Leadership & Engagement, Holiday), weekday
          names, and days with no activity.

        Return ONLY lines in exactly this form, one per
        activity, in date order, and nothing else at all:
        ITEM: <activity title, copied faithfully> | DATE: <yyyy-MM-dd> | TYPE: <one type word>

        TYPE rules — apply the FIRST rule that matches the
        activity's title:
        - contains "Inspection" -> inspection
        - contains "Training" -> training
        - contains "Drill" -> drill
        - contains "Walkthrough" -> walkthrough
        - contains "Audit" -> audit
        - contains "Submit" or "Submission" -> report_submit
        - contains "Report" or "Plan" (a document the officer
          must prepare) -> report_prepare
        - a meeting -> meeting
        - anything else (surveys, records, campaigns,
          communications, good practice, implementation) ->
          other

        If an activity has no readable day number, write
        DATE: -

        PLAN TEXT:
        $planText
    """.trimIndent()

    /** The plan type a title implies, by the same rules as the prompt. */
    fun typeForTitle(title: String): String {
        fun has(word: String) = title.contains(word, ignoreCase = true)
        // Order matters: "Fire Drill Training" is training and "Inspection Report" is inspection,
        // because the first match wins.
        return when {
            has("Inspection") -> "inspection"
            has("Training") -> "training"
            has("Drill") -> "drill"
            has("Walkthrough") -> "walkthrough"
            has("Audit") -> "audit"
            has("Submit") || has("Submission") -> "report_submit"
            has("Report") || has("Plan") -> "report_prepare"
            has("Meeting") -> "meeting"
            else -> "other"
        }
    }

    /**
     * Parses the reply into dated items. An ITEM line whose DATE
     * cannot be read or lies outside the month falls on the month's
     * 1st, marked estimated. Missing or unknown TYPEs become `other`.
     * Equal (title, date) pairs collapse into one item; the result
     * is sorted by date (stable — document order within a day).
     */
    fun parseItems(
        text: String,
        year: Int,
        month: Int,
        today: LocalDate
    ): List<ProposedPlanItem> {
        // month must be 1 to 12 or LocalDate.of throws. This day is the fallback for undated rows.
        val fallback = LocalDate.of(year, month, 1)
        val parsed = mutableListOf<ProposedPlanItem>()
        val seen = mutableSetOf<String>()
        text.lines().forEach { raw ->
            val line = raw.trim()
            // Any commentary the model adds despite the prompt is dropped here, because the prefix
            // is case-sensitive.
            if (!line.startsWith("ITEM:")) return@forEach
            // The title is the text before the first "|", so a title containing "|" is cut short.
            val segs = line.removePrefix("ITEM:").split("|").map { it.trim() }
            val title = segs.getOrNull(0).orEmpty()
            if (title.isEmpty()) return@forEach
            var dateText = ""
            var type = "other"
            // DATE and TYPE may come in any order. A repeated segment overrides the earlier one,
            // and unknown segments are ignored.
            for (seg in segs.drop(1)) {
                when {
                    seg.startsWith("DATE:") -> dateText = seg.removePrefix("DATE:").trim()
                    seg.startsWith("TYPE:") -> {
                        val word = seg.removePrefix("TYPE:").trim().lowercase()
                        type = if (word in VALID_TYPES) word else "other"
                    }
                }
            }
            // A parsed date must lie inside the month the plan
            // belongs to; otherwise the row takes the estimated
            // fallback like an unreadable date.
            val parsedDate = PlanLogic.parseDate(dateText)
            val inMonth = parsedDate != null &&
                parsedDate.year == year && parsedDate.monthValue == month
            // The !! is safe here because inMonth is only true when parsedDate is non-null.
            val day = if (inMonth) parsedDate!! else fallback
            // The same title on the same date counts once.
            if (seen.add("${title.lowercase()}@$day")) {
                // An item dated today does not count as passed.
                parsed.add(ProposedPlanItem(title, day.toString(), type,
                    estimated = !inMonth, passed = day.isBefore(today)))
            }
        }
        // Sorting by ISO text matches sorting by date, and a stable sort keeps the reply's order
        // within a day.
        return parsed.sortedBy { it.date }
    }
}
