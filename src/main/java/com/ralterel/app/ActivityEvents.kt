package com.ralterel.app

/**
 * Activity-log events recorded to `users/{uid}/activity`.
 *
 * Every record carries exactly `type` + `detail` + `at`.
 */
object ActivityEvents {

    /**
     * These strings are stored as the `type` field in Firestore. Renaming one splits the history
     * into old and new values.
     */
    const val SIGN_IN = "sign_in"
    const val SIGN_OUT = "sign_out"
    const val REPORT_GENERATED = "report_generated"
    const val DOCUMENT_GENERATED = "document_generated"
    const val CV_BUILT = "cv_built"
    const val OBSERVATION_CREATED = "observation_created"
    const val OBSERVATION_CLOSED = "observation_closed"
    const val SEARCH_USED = "search_used"
    const val SETTINGS_CHANGED = "settings_changed"

    // Verification-related events.
    const val VERIFICATION_STATUS = "verification_status"
    const val PHONE_REVERIFIED = "phone_reverified"
    const val PHONE_ERROR = "phone_error"

    /** Build the activity document fields. */
    fun record(type: String, detail: String, atMs: Long): Map<String, Any> =
        linkedMapOf("type" to type, "detail" to detail, "at" to atMs)

    /** Map a saved report to the activity event for it. */
    fun typeForReport(rec: GeneratedReport): String = when {
        // The CV case must come before the general DOCUMENT case, or CVs would log as
        // DOCUMENT_GENERATED.
        rec.reportType == "DOCUMENT" && rec.docType == "CV" -> CV_BUILT
        rec.reportType == "DOCUMENT" -> DOCUMENT_GENERATED
        else -> REPORT_GENERATED
    }

    /**
     * The `detail` for a report event — the report title, or the format name
     * when the title is blank.
     */
    fun detailForReport(rec: GeneratedReport): String = rec.title.ifBlank { rec.formatName }
}
