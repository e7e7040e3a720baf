/*
 * Holds the studio form's constants: the two studio ids, the order of the form rows, the keys of
 * the adaptive controls, and the document categories. It also decides which adaptive controls each
 * category offers. StudioFormActivity's renderCategory asks adaptiveForReport or
 * adaptiveForDocument for a set and adds one control for each key found in it.
 */
package com.ralterel.app

object StudioFormSpec {

    const val STUDIO_REPORT = "report"
    const val STUDIO_DOCUMENT = "document"

    /** Form rows, in order. */
    val ROWS = listOf(
        "category", "project", "date", "location", "description",
        "format_source", "attach", "output_format", "generate",
    )

    /**
     * Keys of the adaptive controls. The sets below hold these strings, and the form checks
     * membership.
     */
    const val ADAPT_DECK = "deck_options"
    const val ADAPT_MONTHLY = "monthly_extras"
    const val ADAPT_SUMMARY = "summary_note"
    const val ADAPT_REGISTER = "register_source"
    const val ADAPT_DOC_LANG = "doc_language"
    const val ADAPT_RA_PEOPLE = "ra_people"
    const val ADAPT_OFFICER_FIELDS = "officer_fields"
    const val SAVE_FOLDER_STEP = "save_folder"

    /**
     * Spinner order of the document studio. docType is the id each category is tracked and matched
     * by.
     */
    val DOCUMENT_CATEGORIES: List<StudioDocCategory> = listOf(
        StudioDocCategory("RISK_ASSESSMENT", "Risk Assessment"),
        StudioDocCategory("JSA", "JSA"),
        StudioDocCategory("METHOD_STATEMENT", "Method Statement"),
        StudioDocCategory("HSE_PLAN", "Plan"),
        StudioDocCategory("PROCEDURE", "Procedures"),
        StudioDocCategory("UNIVERSAL_DOCUMENT", "Magic Tool"),
    )

    fun docCategory(docType: String): StudioDocCategory? =
        DOCUMENT_CATEGORIES.firstOrNull { it.docType == docType }

    /** Which conditional controls to offer for a host report. */
    fun adaptiveForReport(entry: ReportCatalog.Entry): Set<String> = when (val r = entry.route) {
        is ReportCatalog.Route.House -> buildSet {
            // A house format always gets officer fields, even when its id is unknown. The monthly
            // plan adds the carry extras, and a PowerPoint format adds the deck outputs.
            val fmt = HouseFormats.byId(r.formatId)
            add(ADAPT_OFFICER_FIELDS)
            if (fmt?.id == "MONTHLY") add(ADAPT_MONTHLY)
            if (fmt?.ext == "pptx") add(ADAPT_DECK)
        }
        is ReportCatalog.Route.Summary -> setOf(ADAPT_SUMMARY)
        ReportCatalog.Route.Register -> setOf(ADAPT_REGISTER)
        ReportCatalog.Route.Presentations -> emptySet()
    }

    /** Which conditional controls to offer for a document category. */
    fun adaptiveForDocument(docType: String): Set<String> =
        if (docType == "RISK_ASSESSMENT") setOf(ADAPT_RA_PEOPLE, ADAPT_DOC_LANG) else setOf(ADAPT_DOC_LANG)

    /** Report category ids, from the report catalogue. */
    fun reportCategoryIds(): List<String> = ReportCatalog.ENTRIES.map { it.id }

    fun reportCategories() = ReportCatalog.ENTRIES
}
