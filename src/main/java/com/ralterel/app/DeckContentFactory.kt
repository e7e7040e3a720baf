package com.ralterel.app

/**
 * Dispatch matches the exact format id string. Any unlisted id falls through to the slide-based
 * default with evidence photos. HOUSEKEEPING lists route photos before housekeeping photos.
 */
object DeckContentFactory {

    /**
     * Builds the grouped [DeckContent] for [format] from the doc, its captured [photos], the
     * officer fields (CAMPAIGN) and the doc's best-practice fields (GOODPRACTICE).
     */
    fun build(
        format: HouseFormat,
        doc: HouseDoc,
        officer: Map<String, String>,
        project: Project?,
        photos: HousePhotoInput,
    ): DeckContent = when (format.id) {
        "HOUSEKEEPING" -> {
            // One section per area with its recorded route obstructions and housekeeping issues.
            DeckContent(
                title = doc.title.ifBlank { format.title },
                subLine = project?.name ?: "",
                sections = HousekeepingDeck.areas(doc).map { area ->
                    DeckSection(
                        heading = area.name,
                        body = "Route obstructions recorded: ${area.route}\n" +
                            "Housekeeping issues recorded: ${area.hk}",
                    )
                },
                photos = photos.housekeepingRoute + photos.housekeepingHk,
            )
        }
        "CAMPAIGN" -> {
            // Title = officer campaign name, falling back to the doc or format title; photos paired.
            val campaign = officer["campaignName"]?.trim()?.takeIf { it.isNotBlank() }
                ?: doc.title.ifBlank { format.title }
            // Only CAMPAIGN sets pairPhotos. The sub-line drops missing or blank parts, so date
            // "Week 3" with project "Site A" gives "Week 3 · Site A", and neither gives "". A
            // slide is dropped only when both its title and combined text are blank.
            DeckContent(
                title = campaign,
                subLine = listOfNotNull(
                    officer["campaignDate"]?.trim(),
                    project?.name,
                ).filter { it.isNotBlank() }.joinToString(" · "),
                sections = doc.slides.map { s ->
                    DeckSection(
                        heading = s.title,
                        body = listOf(s.intro, s.body).filter { it.isNotBlank() }.joinToString("\n"),
                    )
                }.filter { it.heading.isNotBlank() || it.body.isNotBlank() },
                photos = photos.campaign,
                pairPhotos = true,
            )
        }
        "GOODPRACTICE" -> {
            // Header = doc title or best-practice text; at most a Best Practice and a Description section.
            val header = doc.title.ifBlank { doc.fields["bestPractice"]?.trim().orEmpty() }
            // The title falls back from doc.title to the trimmed bestPractice text, then to
            // format.title. A bestPractice text equal to doc.title is not repeated as its own
            // section. Either section is left out when its field is missing or blank.
            DeckContent(
                title = header.ifBlank { format.title },
                subLine = project?.name ?: "",
                sections = listOfNotNull(
                    doc.fields["bestPractice"]?.trim()
                        ?.takeIf { it.isNotBlank() && it != doc.title }
                        ?.let { DeckSection(heading = "Best Practice", body = it) },
                    doc.fields["description"]?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { DeckSection(heading = "Description", body = it) },
                ),
                photos = photos.goodPractice,
            )
        }
        // Any other format: one section per non-empty slide, with the evidence photos.
        else -> DeckContent(
            title = doc.title.ifBlank { format.title },
            subLine = project?.name ?: "",
            sections = doc.slides.map { s ->
                DeckSection(
                    heading = s.title,
                    body = listOf(s.intro, s.body).filter { it.isNotBlank() }.joinToString("\n"),
                )
            }.filter { it.heading.isNotBlank() || it.body.isNotBlank() },
            photos = photos.evidence,
        )
    }
}
