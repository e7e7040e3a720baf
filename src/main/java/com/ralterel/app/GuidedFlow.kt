package com.ralterel.app

/**
 * Pure logic for the guided "scorecard finding" capture: builds the in-memory
 * {@link Observation} and applies a closeout to it.
 */
object GuidedFlow {

    /**
     * Build the assembled in-memory observation for a guided capture. [correctiveAction] /
     * [closeoutPhotoRel] are null when no closeout was captured (an open finding); a non-null
     * [correctiveAction] closes the record via [applyCloseout].
     * [gpsLat]/[gpsLng] are null when no location is set.
     */
    fun buildObservation(
        id: String, projectId: String, element: String, findingType: String, risk: String,
        furtherAction: String, responsible: String, targetDate: String, observationText: String,
        photoRel: String, photoOrigRel: String = "",
        gpsLat: Double? = null, gpsLng: Double? = null,
        correctiveAction: String? = null, closeoutPhotoRel: String? = null,
        reportTag: String = "SCORECARD",
        today: String,
    ): Observation = Observation(id, projectId).apply {
        // The tag is stored in normalized form rather than as passed, so the default "SCORECARD"
        // also goes through ReportTypes.normalize.
        this.reportTag = ReportTypes.normalize(reportTag)
        this.element = element
        this.findingType = findingType
        this.risk = risk
        this.furtherAction = furtherAction
        this.responsible = responsible
        this.targetDate = targetDate
        this.observationText = observationText
        this.photoRel = photoRel
        this.photoOrigRel = photoOrigRel
        this.gpsLat = gpsLat
        this.gpsLng = gpsLng
        // Closeout runs last, after every field is set. Any non-null correctiveAction closes the
        // record, even an empty string, and closeoutPhotoRel may stay null.
        if (correctiveAction != null) applyCloseout(this, correctiveAction, closeoutPhotoRel, today)
    }

    /** Record the corrective action and closeout photo, and mark [o] closed as of [today]. */
    fun applyCloseout(
        o: Observation,
        correctiveAction: String,
        closeoutPhotoRel: String?,
        today: String,
    ) {
        o.correctiveAction = correctiveAction
        o.closeoutPhotoRel = closeoutPhotoRel
        o.status = "Closed"
        // The closed date is the caller's [today] string, stored as given without parsing.
        o.closedDate = today
    }
}
