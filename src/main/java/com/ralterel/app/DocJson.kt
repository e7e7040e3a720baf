/*
 * Converts generated documents and risk assessments to JSON strings and back. Writers build
 * insertion-ordered maps and pass them to MiniJson.write. Readers hand the content to DocGen.parse
 * or RaGen.parse, then read extra fields such as docRef and the cover fields straight from the
 * parsed root. Each writer's keys must match what its reader looks up, so renaming a key on one
 * side breaks loading.
 */
package com.ralterel.app

/**
 * Persistence helpers for generated documents.
 *
 * Documents are stored in the JSON shape consumed by [DocGen.parse] / [RaGen.parse] and are
 * re-parsed with those parsers when loaded again.
 */
object DocJson {

    // ── Generated document ────────────────────────────────────────────────────
    fun genDocumentToJson(doc: GenDocument): String {
        // The "table" key is added only when a section has a table, so a section without one has
        // no such key rather than a null value.
        val sectionsJson = doc.sections.map { s ->
            linkedMapOf<String, Any?>(
                "heading" to s.heading,
                "paragraphs" to s.paragraphs,
                "bullets" to s.bullets,
            ).also { m ->
                s.table?.let { t ->
                    m["table"] = linkedMapOf<String, Any?>(
                        "headers" to t.headers,
                        "rows" to t.rows,
                    )
                }
            }
        }
        val slidesJson = doc.slides.map { slide ->
            linkedMapOf<String, Any?>(
                "title" to slide.title,
                "bullets" to slide.bullets,
            )
        }
        return MiniJson.write(
            linkedMapOf<String, Any?>(
                "title" to doc.title,
                "docRef" to doc.docRef,
                "sections" to sectionsJson,
                "slides" to slidesJson,
            )
        )
    }

    /**
     * Returns null for blank input or when DocGen.parse yields null.
     */
    fun genDocumentFromJson(json: String): GenDocument? {
        if (json.isBlank()) return null
        val doc = DocGen.parse(json) ?: return null
        // The JSON is parsed a second time to read docRef directly. A non-blank trimmed value
        // overrides what the parse set, while a missing or blank one keeps the parsed value.
        val root = MiniJson.obj(MiniJson.parse(json))
        MiniJson.str(root["docRef"])?.trim()?.let {
            if (it.isNotEmpty()) doc.docRef = it
        }
        return doc
    }

    // ── Risk assessment (RaDocument) ──────────────────────────────────────────
    data class RaStored(
        val document: RaDocument,
        val projectName: String = "",
        val coverDate: String = "",
        val workLocation: String = "",
        val preparedBy: String = "",
        val reviewedBy: String = "",
    )

    /**
     * The cover date is stored unchanged under "coverDate" with no format check. The three exposed
     * flags are nested in an "exposed" object keyed E, C and O.
     */
    fun raToJson(
        doc: RaDocument,
        projectName: String,
        coverDateDdMmYyyy: String,
        workLocation: String,
        preparedBy: String,
        reviewedBy: String,
    ): String {
        val rowsJson = doc.rows.map { r ->
            linkedMapOf<String, Any?>(
                "activity" to r.activity,
                "hazard" to r.hazard,
                "riskIssue" to r.riskIssue,
                "existingControls" to r.existingControls,
                "exposed" to linkedMapOf<String, Any?>(
                    "E" to r.exposedE, "C" to r.exposedC, "O" to r.exposedO,
                ),
                "consequence" to r.consequence,
                "likelihood" to r.likelihood,
                "improvedControls" to r.improvedControls,
                "resConsequence" to r.resConsequence,
                "resLikelihood" to r.resLikelihood,
                "followUp" to r.followUp,
                "implemented" to r.implemented,
            )
        }
        return MiniJson.write(
            linkedMapOf<String, Any?>(
                "title" to doc.title,
                "rows" to rowsJson,
                "projectName" to projectName,
                "coverDate" to coverDateDdMmYyyy,
                "workLocation" to workLocation,
                "preparedBy" to preparedBy,
                "reviewedBy" to reviewedBy,
            )
        )
    }

    /**
     * Reconstructs a saved risk assessment: the title and rows are re-parsed with [RaGen.parse],
     * the cover fields are read directly from the stored JSON.
     */
    fun raFromJson(json: String): RaStored? {
        if (json.isBlank()) return null
        val root = MiniJson.obj(MiniJson.parse(json))
        // An empty root map yields null before RaGen.parse is attempted.
        if (root.isEmpty()) return null
        // Only title and rows are re-serialized into a fresh JSON string for RaGen.parse. A
        // missing title becomes "" and missing rows become an empty list. The same title is also
        // passed as the second argument, and a null result fails the whole load.
        val parsed = RaGen.parse(
            MiniJson.write(
                linkedMapOf<String, Any?>(
                    "title" to (MiniJson.str(root["title"]) ?: ""),
                    "rows" to (root["rows"] ?: emptyList<Any>()),
                )
            ),
            MiniJson.str(root["title"]) ?: "",
        ) ?: return null
        // Any cover field for which MiniJson.str gives null becomes an empty string, matching the
        // RaStored defaults.
        return RaStored(
            document = parsed,
            projectName = MiniJson.str(root["projectName"]) ?: "",
            coverDate = MiniJson.str(root["coverDate"]) ?: "",
            workLocation = MiniJson.str(root["workLocation"]) ?: "",
            preparedBy = MiniJson.str(root["preparedBy"]) ?: "",
            reviewedBy = MiniJson.str(root["reviewedBy"]) ?: "",
        )
    }
}
