package com.ralterel.app

import java.io.File

/**
 * CV → Library bridge. A generated CV is a tracked document: it gets a `CV-{n}` reference,
 * numbered per project, and is saved through the existing [Store] + [ReportFiles] pair, so it
 * is listed among the project's documents.
 */
object CvLibrary {

    /** The next sequential `CV-{n}` reference among [projectId]'s CVs. */
    fun nextRef(store: Store, projectId: String): String {
        // The sequence continues from the project's existing CV refs, so numbering is per project.
        val seq = DocGen.nextSeq(store.documentRefsOf(projectId, "CV"), "CV")
        return DocGen.docRef(DocTypes.info("CV").prefix, seq)
    }

    /** `{ref}-{SanitisedName}-{Format}-{stamp}[-small].{format}`. */
    fun fileName(ref: String, profile: CvProfile, formatKey: String, format: String, stamp: String, small: Boolean): String {
        val name = ReportFiles.sanitise(profile.fullName.ifBlank { "CV" })
        // The normalised key is title-cased for the file name, e.g. "EUROPASS" becomes "Europass".
        val tpl = CvFormats.normalize(formatKey).lowercase().replaceFirstChar { it.uppercase() }
        val tag = if (small) "-small" else ""
        return "$ref-$name-$tpl-$stamp$tag.$format"
    }

    /**
     * Saves the generated [bytes] as a per-project CV document and logs a [GeneratedReport]
     * (`docType = "CV"`) carrying the `CV-` ref and the structured CV JSON.
     */
    fun save(
        store: Store,
        project: Project,
        profile: CvProfile,
        formatKey: String,
        format: String,
        bytes: ByteArray,
        small: Boolean = false,
    ): GeneratedReport {
        val stamp = ReportFiles.stampOf(System.currentTimeMillis())
        val ref = nextRef(store, project.id)
        val name = fileName(ref, profile, formatKey, format, stamp, small)
        // A placeholder report is only used to locate the project's document folder.
        val dir = store.reportFile(
            GeneratedReport(
                projectId = project.id,
                reportType = "DOCUMENT",
                fileName = name,
            ),
        ).parentFile!!
        dir.mkdirs()
        // An unreadable folder lists as null, so it is treated as empty instead of failing.
        val existing = dir.list()?.toSet().orEmpty()
        // Without this, two saves with the same stamp would overwrite each other's file.
        val unique = ReportFiles.unique(name, existing)
        File(dir, unique).writeBytes(bytes)
        // The report records the de-duplicated name, which may differ from the one built above.
        val report = GeneratedReport(
            projectId = project.id,
            reportType = "DOCUMENT",
            fileName = unique,
            docType = "CV",
            docRef = ref,
            contentJson = CvJson.toStoredJson(profile, formatKey),
            title = profile.fullName.ifBlank { "CV" } + " — " + CvFormats.info(formatKey).label +
                (if (small) " (Compressed)" else ""),
            formatName = CvFormats.info(formatKey).label +
                " · " + (if (format == "pdf") "PDF" else "Word (.docx)") +
                (if (small) " · Compressed" else ""),
        )
        // The report is logged only after the write succeeds, so a failed write leaves no entry.
        store.addReport(report)
        return report
    }

    /** All CV documents for a project, from its documents. */
    fun cvsOf(store: Store, projectId: String): List<GeneratedReport> =
        store.documentsOf(projectId).filter { it.docType == "CV" }
}
