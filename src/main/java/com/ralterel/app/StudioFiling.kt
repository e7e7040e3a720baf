package com.ralterel.app

/**
 * Folder naming and ordering for the Studio document library, which holds two
 * kinds of folder:
 *
 *  1. DOCUMENT categories (Plan, Risk Assessment, JSA, Method Statement,
 *     Procedure, Universal Document, or the doc type's label otherwise).
 *  2. Report folders named after their [ReportCatalog] entry.
 */
object StudioFiling {

    /** Folder name for a template/document Studio document. */
    fun documentFolderName(docType: String): String = when (DocTypes.normalize(docType)) {
        "RISK_ASSESSMENT" -> "Risk Assessment"
        "JSA" -> "JSA"
        "METHOD_STATEMENT" -> "Method Statement"
        "HSE_PLAN" -> "Plan"
        "PROCEDURE" -> "Procedure"
        "UNIVERSAL_DOCUMENT" -> "Universal Document"
        else -> DocTypes.info(DocTypes.normalize(docType)).label
    }

    /** Folder name for a report: the catalog entry's name. */
    fun reportFolderName(entry: ReportCatalog.Entry): String = entry.name

    /** True when this entry is a summary report, which files to the system folder. */
    fun filesToSystemFolder(entry: ReportCatalog.Entry): Boolean =
        entry.route is ReportCatalog.Route.Summary

    /** Position of the report folder in the catalog; unknown folders sort last. */
    fun reportOrder(folderName: String): Int =
        ReportCatalog.ENTRIES.indexOfFirst { it.name == folderName }
            .let { if (it < 0) Int.MAX_VALUE else it }

    /** Position of the document folder among the document categories; unknown folders sort last. */
    fun documentOrder(folderName: String): Int =
        StudioFormSpec.DOCUMENT_CATEGORIES.indexOfFirst { documentFolderName(it.docType) == folderName }
            .let { if (it < 0) Int.MAX_VALUE else it }
}
