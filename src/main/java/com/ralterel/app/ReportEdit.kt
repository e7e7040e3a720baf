package com.ralterel.app

/**
 * Decides how a generated report can be edited.
 */
object ReportEdit {

    /**
     * What the edit button does for a given row.
     * - [CONTENT_EDIT]: the row is backed by a content model whose sections can be edited.
     * - [RECREATE]: Weekly HSE / Monthly Stats — the report is generated again.
     * - [DETAILS_ONLY]: everything else — only the row's details can be changed.
     */
    enum class Plan { CONTENT_EDIT, RECREATE, DETAILS_ONLY }

    fun planFor(r: GeneratedReport): Plan {
        // Checked before the source, so these two types are recreated even when they have a
        // content model.
        if (r.reportType == "WEEKLY_HSE" ||
            r.reportType == "MONTHLY_STATS"
        ) return Plan.RECREATE
        return if (OutputChoices.sourceOf(r) == OutputChoices.Source.CONTENT_MODEL)
            Plan.CONTENT_EDIT else Plan.DETAILS_ONLY
    }

    /** The string resource explaining [Plan.DETAILS_ONLY]; 0 for other plans. */
    fun reasonResFor(r: GeneratedReport): Int {
        // 0 means no reason to show. Only DETAILS_ONLY rows get one.
        if (planFor(r) != Plan.DETAILS_ONLY) return 0
        return when {
            // Checked first, so a DOCUMENT with blank content gets the no-content reason whatever
            // its source.
            r.reportType == "DOCUMENT" && r.contentJson.isBlank() -> R.string.edit_reason_nocontent
            OutputChoices.sourceOf(r) == OutputChoices.Source.PRESENTATION -> R.string.edit_reason_deck
            OutputChoices.sourceOf(r) == OutputChoices.Source.FILLED_EXCEL ||
                OutputChoices.sourceOf(r) == OutputChoices.Source.FILLED_WORD -> R.string.edit_reason_filled
            OutputChoices.sourceOf(r) == OutputChoices.Source.PDF_FILE -> R.string.edit_reason_pdf
            else -> R.string.edit_reason_nocontent
        }
    }
}
