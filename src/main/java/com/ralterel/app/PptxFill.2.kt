package com.ralterel.app

// Members used here but declared elsewhere in this class:
//   fun fill(bytes: ByteArray, document: GenDocument, list: List<String>, flag1: Boolean, flag2: Boolean,
//       flag3: Boolean, flag4: Boolean, flag5: Boolean, flag6: Boolean, flag7: Boolean, flag8: Boolean,
//       flag9: Boolean, flag10: Boolean, flag11: Boolean, flag12: Boolean, label: String, flag13: Boolean): ByteArray
class PptxFill {

    /**
     * Flattens structured content (title, then each section heading with its paragraphs, bullets and
     * table rows, or each slide title with its bullets) into ordered lines for injection.
     */
    fun contentFor(doc: GenDocument, alignSectionBodies: Boolean): List<String> {
        val out = mutableListOf<String>()
        if (doc.title.isNotBlank()) out.add(doc.title)
        // Sections take precedence: slides are read only when there are no sections at all, and
        // the two are never merged.
        val sectionBlocks: List<Pair<String, List<String>>> = if (doc.sections.isNotEmpty()) {
            doc.sections.map { s ->
                s.heading to (
                    s.paragraphs +
                        s.bullets.map { b -> "• $b" } +
                        s.table?.let { t ->
                            listOf(t.headers.joinToString(" | ")) + t.rows.map { r -> r.joinToString(" | ") }
                        }.orEmpty()
                    )
            }
        } else {
            doc.slides.map { sl -> sl.title to sl.bullets }
        }
        for ((heading, body) in sectionBlocks) {
            if (heading.isNotBlank()) out.add(heading)
            // Bullets were prefixed before this filter, so a blank bullet survives as "• ".
            val filledBody = body.filter { it.isNotBlank() }
            if (filledBody.isNotEmpty()) {
                // The whole body becomes one entry after its heading, e.g. ["Wear gloves", "•
                // Check ladder"] gives "Wear gloves\n• Check ladder".
                out.add(filledBody.joinToString("\n"))
            } else if (alignSectionBodies && heading.isNotBlank()) {
                // Filler text is added only for a non-blank heading whose body is empty after
                // filtering. A blank title selects the shorter wording.
                val docContext = doc.title.trim()
                out.add(
                    if (docContext.isBlank()) {
                        "This slide presents $heading — what it means for the site team and how we apply it on site."
                    } else {
                        "This slide presents $heading as part of $docContext — what it means for the site team and how we apply it on site."
                    },
                )
            }
        }
        return out
    }

}
