package com.ralterel.app

/**
 * Which of the two libraries, REPORT or DOCUMENT, a generated record
 * belongs to.
 */
object StudioLibraries {

    const val REPORT = "REPORT"

    const val DOCUMENT = "DOCUMENT"

    /** Doc type of a plain file stored as a document. */
    const val DOC_TYPE_FILE = "FILE"

    /** Name of the default vault. */
    const val VAULT_DEFAULT_NAME = "My Documents"

    /** Id of the default vault. */
    const val VAULT_DEFAULT_ID = "my-documents"

    /** null = out of scope (a CV document). */
    fun libraryOf(r: GeneratedReport): String? {
        // The CV check runs first, so a CV is excluded before the HF_ rule applies.
        if (r.reportType == "DOCUMENT" && r.docType == "CV") return null
        // Any reportType other than DOCUMENT, including unknown values, is filed as REPORT.
        return when (r.reportType) {
            "DOCUMENT" ->
                // Presentations and HF_ documents are filed with the reports.
                if (r.docType == "PRESENTATION" || r.docType.startsWith("HF_")) REPORT else DOCUMENT
            else -> REPORT
        }
    }

    /**
     * Only a DOCUMENT whose docType is exactly FILE counts as a plain file.
     */
    fun isPlainFile(r: GeneratedReport) = r.reportType == "DOCUMENT" && r.docType == DOC_TYPE_FILE
}
