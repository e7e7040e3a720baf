package com.ralterel.app

/**
 * Convert-one-report-to-another-format helpers.
 */
object ReportConvert {

    /** Source kinds a row can be converted from. */
    const val PDF = "pdf"
    /**
     * These stay lower-case because extOf() lower-cases the extension they are compared against.
     */
    const val DOCX = "docx"
    const val XLSX = "xlsx"

    /** The row's source file extension, lower-case (empty if there is none). */
    fun extOf(r: GeneratedReport): String =
        r.fileName.substringAfterLast('.', "").lowercase()

    /** The formats [r] can convert to. */
    fun targetsFor(r: GeneratedReport): List<String> = OutputChoices.convertTargets(r)

    /**
     * True only when OutputChoices offers at least one target format.
     */
    fun canConvert(r: GeneratedReport): Boolean = targetsFor(r).isNotEmpty()

    /**
     * Map a [GenDocument] into a [DeckContent]. A sectioned document maps each
     * section to one deck section: heading = section heading, body = paragraphs +
     * bullets + the table rendered as rows; a slide-modelled document lifts its
     * slides as-is. Sections with both a blank heading and a blank body are dropped.
     */
    fun deckContentOf(doc: GenDocument): DeckContent {
        // Sections win: a document with any sections has its slides ignored.
        val sections = if (doc.sections.isNotEmpty()) {
            // Blank lines are dropped before joining. Paragraph "Intro", bullet "A" and a table
            // with headers X,Y and row 1,2 give "Intro\n• A\nX | Y\n1 | 2".
            doc.sections.map { s ->
                DeckSection(
                    s.heading,
                    (
                        s.paragraphs +
                            s.bullets.map { "• $it" } +
                            (s.table?.let { t ->
                                listOf(t.headers.joinToString(" | ")) +
                                    t.rows.map { row -> row.joinToString(" | ") }
                            } ?: emptyList())
                        ).filter { it.isNotBlank() }.joinToString("\n")
                )
            }
        } else {
            // Slide bullets are joined as they are, with no "•" prefix and no blank filtering.
            doc.slides.map { s -> DeckSection(s.title, s.bullets.joinToString("\n")) }
        }
        .filter { !(it.heading.isBlank() && it.body.isBlank()) }
        return DeckContent(doc.title, doc.docRef, sections, emptyList())
    }
}
