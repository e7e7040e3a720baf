package com.ralterel.app

/**
 * Which output formats each report source can be exported as — and, when a format is
 * not available, the key of the reason shown for it.
 */
object OutputChoices {
    const val WORD = "docx"
    const val POWERPOINT = "pptx"
    const val PDF = "pdf"
    const val EXCEL = "xlsx"

    /**
     * Every choicesFor list names the formats in this order.
     */
    val ALL = listOf(WORD, POWERPOINT, PDF, EXCEL)

    /** Where a report's readable content actually comes from. */
    enum class Source {
        /** Scorecard reports. */
        FILLED_EXCEL,
        /** Leadership reports. */
        FILLED_WORD,
        /** Document reports with a structured content model. */
        CONTENT_MODEL,
        /** Monthly stats / weekly HSE reports. */
        SUMMARY,
        /** Any other report, converted from its file as-is. */
        PDF_FILE,
        STATEMENT,
        /** Reports whose file is a presentation. */
        PRESENTATION,
    }

    /** One selectable format: enabled, or explained. */
    data class Choice(val format: String, val enabled: Boolean, val reasonKey: String = "")

    /**
     * Check order matters: a pptx file is PRESENTATION whatever its type, and a DOCUMENT with
     * blank contentJson falls through to PDF_FILE.
     */
    fun sourceOf(r: GeneratedReport): Source = when {
        ReportConvert.extOf(r) == POWERPOINT -> Source.PRESENTATION
        r.reportType == "MONTHLY_STATS" || r.reportType == "WEEKLY_HSE" -> Source.SUMMARY
        r.reportType == "DOCUMENT" && r.contentJson.isNotBlank() -> Source.CONTENT_MODEL
        r.reportType == "SCORECARD" -> Source.FILLED_EXCEL
        r.reportType == "LEADERSHIP" -> Source.FILLED_WORD
        ReportConvert.extOf(r) == PDF -> Source.PDF_FILE
        else -> Source.PDF_FILE
    }

    /**
     * Every list names all four formats. Each disabled choice carries a reasonKey, and enabled
     * ones keep the empty default.
     */
    fun choicesFor(source: Source): List<Choice> = when (source) {
        Source.FILLED_EXCEL,
        Source.FILLED_WORD,
        Source.CONTENT_MODEL ->
            listOf(Choice(WORD, true), Choice(POWERPOINT, true), Choice(PDF, true), Choice(EXCEL, true))
        Source.SUMMARY -> listOf(
            Choice(WORD, true), Choice(POWERPOINT, true),
            Choice(PDF, false, "reason_pdf_summary"),
            Choice(EXCEL, true),
        )
        Source.PDF_FILE -> listOf(
            Choice(WORD, false, "reason_from_pdf"), Choice(POWERPOINT, false, "reason_from_pdf"),
            Choice(PDF, true),
            Choice(EXCEL, false, "reason_from_pdf"),
        )
        Source.STATEMENT -> listOf(
            Choice(WORD, true), Choice(POWERPOINT, false, "reason_statement_format"),
            Choice(PDF, true), Choice(EXCEL, false, "reason_statement_format"),
        )
        Source.PRESENTATION -> listOf(
            Choice(WORD, true), Choice(POWERPOINT, true), Choice(PDF, true),
            Choice(EXCEL, false, "reason_deck_excel"),
        )
    }

    /** Enabled formats that differ from the report's own format. */
    fun convertTargets(r: GeneratedReport): List<String> {
        val source = sourceOf(r)
        // Returns early even though choicesFor enables Word, PowerPoint and Excel for SUMMARY.
        if (source == Source.SUMMARY) return emptyList() // conversion isn't offered there
        val origin = ReportConvert.extOf(r)
        // The report's own format is dropped even when enabled, so a CONTENT_MODEL report with
        // extension docx yields pptx, pdf and xlsx.
        return choicesFor(source)
            .filter { it.enabled && it.format != origin }
            .map { it.format }
    }
}
