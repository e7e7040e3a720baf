/*
 * Observation holds one finding on a project as a mutable data class whose constructor defaults
 * fill every field but projectId. toMap turns it into an ordered map and fromMap builds one back.
 * When fromMap gets a missing or unusable value, it uses a fallback, and most fallbacks match the
 * constructor defaults. isOverdue reads only status and targetDate.
 */
package com.ralterel.app

import java.util.UUID

/**
 * Each construction that omits id and createdAt gets a fresh random UUID and the current clock
 * time, so two otherwise equal records still differ under data-class equality.
 */
data class Observation(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    var itemNo: Int = 0,
    var createdAt: Long = System.currentTimeMillis(),
    var element: String = Vocab.ELEMENTS[0],
    var findingType: String = Vocab.FINDING_TYPES[1],
    var risk: String = Vocab.RISKS[1],
    var furtherAction: String = "Yes",
    var responsible: String = "",
    var targetDate: String = "",
    var observationText: String = "",
    var photoRel: String = "",
    var photoOrigRel: String = "",
    var gpsLat: Double? = null,
    var gpsLng: Double? = null,
    var correctiveAction: String? = null,
    var closeoutPhotoRel: String? = null,
    var status: String = "Open",
    var closedDate: String? = null,
    var reportTag: String = "SCORECARD",
    var folderId: String = "",
    var imported: Boolean = false,
    var importSource: String = ""
) {
    /**
     * The dates are compared as strings, so ordering holds only for zero-padded year-first text of
     * equal width. An empty target date, or any status other than "Open", is never overdue.
     */
    fun isOverdue(today: String): Boolean =
        status == "Open" && targetDate.isNotEmpty() && targetDate < today

    /**
     * linkedMapOf keeps the declaration order of the keys. It also writes null fields as explicit
     * null entries, so every key, including reportTag, is present when the map is read back.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "projectId" to projectId,
        "itemNo" to itemNo,
        "createdAt" to createdAt,
        "element" to element,
        "findingType" to findingType,
        "risk" to risk,
        "furtherAction" to furtherAction,
        "responsible" to responsible,
        "targetDate" to targetDate,
        "observationText" to observationText,
        "photoRel" to photoRel,
        "photoOrigRel" to photoOrigRel,
        "gpsLat" to gpsLat,
        "gpsLng" to gpsLng,
        "correctiveAction" to correctiveAction,
        "closeoutPhotoRel" to closeoutPhotoRel,
        "status" to status,
        "closedDate" to closedDate,
        "reportTag" to reportTag,
        "folderId" to folderId,
        "imported" to imported,
        "importSource" to importSource
    )

    companion object {
        // Coordinates are set only when the value is a Number, and anything else leaves them null.
        // imported is true only for the Boolean true, so a string "true" gives false.
        fun fromMap(m: Map<String, Any?>): Observation = Observation(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            projectId = MiniJson.str(m["projectId"]) ?: "",
            itemNo = MiniJson.num(m["itemNo"]).toInt(),
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
            element = MiniJson.str(m["element"]) ?: Vocab.ELEMENTS[0],
            findingType = MiniJson.str(m["findingType"]) ?: Vocab.FINDING_TYPES[1],
            risk = MiniJson.str(m["risk"]) ?: Vocab.RISKS[1],
            furtherAction = MiniJson.str(m["furtherAction"]) ?: "Yes",
            responsible = MiniJson.str(m["responsible"]) ?: "",
            targetDate = MiniJson.str(m["targetDate"]) ?: "",
            observationText = MiniJson.str(m["observationText"]) ?: "",
            photoRel = MiniJson.str(m["photoRel"]) ?: "",
            photoOrigRel = MiniJson.str(m["photoOrigRel"]) ?: "",
            gpsLat = if (m["gpsLat"] is Number) MiniJson.num(m["gpsLat"]) else null,
            gpsLng = if (m["gpsLng"] is Number) MiniJson.num(m["gpsLng"]) else null,
            correctiveAction = MiniJson.str(m["correctiveAction"]),
            closeoutPhotoRel = MiniJson.str(m["closeoutPhotoRel"]),
            status = MiniJson.str(m["status"]) ?: "Open",
            closedDate = MiniJson.str(m["closedDate"]),
            // A record without a reportTag key gets an empty tag; a missing folderId means the root folder.
            reportTag = if (m.containsKey("reportTag"))
                ReportTypes.normalize(MiniJson.str(m["reportTag"])) else "",
            folderId = MiniJson.str(m["folderId"]) ?: "",
            // Missing fields fall back to their defaults.
            imported = m["imported"] == true,
            importSource = MiniJson.str(m["importSource"]) ?: ""
        )
    }
}
