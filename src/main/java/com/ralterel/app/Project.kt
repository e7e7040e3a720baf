package com.ralterel.app

import java.util.UUID

/**
 * An assessment program (project or location). The program header fields
 * describe the program in its reports; previousSafeHours / previousSafeAsOf
 * carry the safe time recorded before the program was tracked here.
 */
data class Project(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var contractor: String = "",
    var assetName: String = "",
    var subsidiary: String = "",
    var functionalGroup: String = "",
    var destinationLocation: String = "",
    var programNumber: String = "",
    var leadAssessor: String = "",
    /** Team members / auditors. */
    var teamMembers: String = "",
    /** Free-text participant list. */
    var participants: String = "",
    /** Which report layout a whole-program report renders. */
    var reportType: String = "SCORECARD",
    /** Next item number to assign within this program. */
    var nextItemNo: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    /** Cumulative safe hours recorded before this program was tracked. */
    var previousSafeHours: Double = 0.0,
    /** Date the previousSafeHours is accurate as of. */
    var previousSafeAsOf: String = "",
    /** Free-text note for the clean-time window. */
    var previousSafeNote: String = "",
    /** Free-text job location/subject. */
    var location: String = "",
    /** GPS coordinates; null = none captured (typed free-text location only). */
    var geoLat: Double? = null,
    var geoLng: Double? = null,
) {
    /** Commit a (possibly edited) location, discarding any coordinates whose text it
     * no longer matches — the recorded fix was for the old label. */
    fun applyLocation(text: String) {
        // Trimming before comparing means an edit that only adds surrounding spaces keeps the
        // coordinates, and the stored location is always trimmed.
        val t = text.trim()
        if (t != location) {
            location = t
            // Both coordinates are cleared together, so a program never keeps a latitude without
            // its longitude from this path.
            geoLat = null
            geoLng = null
        }
    }

    /** Date the clean-time period opens: entered date or program creation day. */
    fun openingAsOf(): String = previousSafeAsOf.ifEmpty { Dates.dayOf(createdAt) }

    /**
     * linkedMapOf keeps keys in declaration order. Absent coordinates are written as null entries
     * rather than left out.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "name" to name,
        "contractor" to contractor,
        "assetName" to assetName,
        "subsidiary" to subsidiary,
        "functionalGroup" to functionalGroup,
        "destinationLocation" to destinationLocation,
        "programNumber" to programNumber,
        "leadAssessor" to leadAssessor,
        "teamMembers" to teamMembers,
        "participants" to participants,
        "reportType" to reportType,
        "nextItemNo" to nextItemNo,
        "createdAt" to createdAt,
        "previousSafeHours" to previousSafeHours,
        "previousSafeAsOf" to previousSafeAsOf,
        "previousSafeNote" to previousSafeNote,
        "location" to location,
        "geoLat" to geoLat,
        "geoLng" to geoLng,
    )

    /**
     * geoLat and geoLng are kept only when the stored value is a Number; strings or missing
     * entries load as null, meaning no fix was captured.
     */
    companion object {
        // Keys must match those written by toMap. A missing id gets a fresh UUID. nextItemNo is
        // clamped to at least 1, so a stored 0 or -3 loads as 1. A negative previousSafeHours
        // loads as 0.0, and any non-number loads as 0.0.
        fun fromMap(m: Map<String, Any?>): Project = Project(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            name = MiniJson.str(m["name"]) ?: "",
            contractor = MiniJson.str(m["contractor"]) ?: "",
            assetName = MiniJson.str(m["assetName"]) ?: "",
            subsidiary = MiniJson.str(m["subsidiary"]) ?: "",
            functionalGroup = MiniJson.str(m["functionalGroup"]) ?: "",
            destinationLocation = MiniJson.str(m["destinationLocation"]) ?: "",
            programNumber = MiniJson.str(m["programNumber"]) ?: "",
            leadAssessor = MiniJson.str(m["leadAssessor"]) ?: "",
            teamMembers = MiniJson.str(m["teamMembers"]) ?: "",
            participants = MiniJson.str(m["participants"]) ?: "",
            reportType = ReportTypes.normalize(MiniJson.str(m["reportType"])),
            nextItemNo = MiniJson.num(m["nextItemNo"]).toInt().coerceAtLeast(1),
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
            previousSafeHours = if (m["previousSafeHours"] is Number) MiniJson.num(m["previousSafeHours"]).coerceAtLeast(0.0) else 0.0,
            previousSafeAsOf = MiniJson.str(m["previousSafeAsOf"]) ?: "",
            previousSafeNote = MiniJson.str(m["previousSafeNote"]) ?: "",
            location = MiniJson.str(m["location"]) ?: "",
            geoLat = if (m["geoLat"] is Number) MiniJson.num(m["geoLat"]) else null,
            geoLng = if (m["geoLng"] is Number) MiniJson.num(m["geoLng"]) else null,
        )
    }
}
