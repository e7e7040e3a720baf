package com.ralterel.app

/** The single source of truth for generated-report types. Every call site should reference
 *  these rather than bare string literals. */
object ReportTypes {
    const val SCORECARD = "SCORECARD"
    const val LEADERSHIP = "LEADERSHIP"
    const val WEEKLY_HSE = "WEEKLY_HSE"
    const val MONTHLY_STATS = "MONTHLY_STATS"
    const val SAFETY_OBS = "SAFETY_OBS"

    /** A user-authored Word report. Not a [normalize]d legacy type. */
    const val DOCUMENT = "DOCUMENT"

    /** A user-authored PDF report. Like [DOCUMENT], not part of [ALL]/[normalize]. */
    const val PDF_REGISTER = "PDF"

    /** Types accepted by [normalize]; anything else (or null) maps to SCORECARD. */
    val ALL = listOf(SCORECARD, LEADERSHIP)

    /**
     * Null and every type outside ALL normalize to SCORECARD, including DOCUMENT, PDF, WEEKLY_HSE
     * and SAFETY_OBS.
     */
    fun normalize(raw: String?): String =
        raw?.takeIf { it in ALL } ?: SCORECARD

    /**
     * Only LEADERSHIP yields "docx"; kindFor("PDF") gives "xlsx" after normalizing to SCORECARD.
     */
    fun kindFor(type: String): String = if (normalize(type) == LEADERSHIP) "docx" else "xlsx"

    /**
     * Any kind other than "docx", including "xlsx" or an unknown one, maps to SCORECARD.
     */
    fun typeForKind(kind: String): String =
        if (kind == "docx") LEADERSHIP else SCORECARD
}
