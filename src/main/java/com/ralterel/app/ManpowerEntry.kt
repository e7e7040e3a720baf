/*
 * Holds one project's manpower row for a single day and converts it to and from a string-keyed
 * map. fromMap fills defaults for missing keys, so an incomplete map still gives a usable entry.
 */
package com.ralterel.app

import java.util.UUID

/** One day's manpower on a project: headcount × hours, plus optional overtime. */
data class ManpowerEntry(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val date: String,
    var headcount: Int = 0,
    var hoursPerDay: Double = 0.0,
    /** "AUTO" for a row carried forward by [ManhoursAuto], otherwise "MANUAL". */
    var source: String = "MANUAL",
    var otHeadcount: Int = 0,
    var otHours: Double = 0.0,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Both overtime figures must be positive, so 3 people with 0 overtime hours is not overtime.
     */
    val hasOt: Boolean get() = otHeadcount > 0 && otHours > 0

    /** Regular plus overtime man-hours for the day. */
    val manhours: Double get() = headcount * hoursPerDay + otHeadcount * otHours

    /**
     * createdAt goes out as a Double, and fromMap turns it back with toLong. Millisecond
     * timestamps stay well below 2^53, so they come back exact.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id, "projectId" to projectId, "date" to date,
        "headcount" to headcount, "hoursPerDay" to hoursPerDay, "source" to source,
        "otHeadcount" to otHeadcount, "otHours" to otHours, "createdAt" to createdAt.toDouble(),
    )

    companion object {
        // A missing id gets a fresh random one and a missing source becomes MANUAL. A missing
        // projectId or date becomes an empty string.
        fun fromMap(m: Map<String, Any?>) = ManpowerEntry(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            projectId = MiniJson.str(m["projectId"]) ?: "",
            date = MiniJson.str(m["date"]) ?: "",
            headcount = MiniJson.num(m["headcount"]).toInt(),
            hoursPerDay = MiniJson.num(m["hoursPerDay"]),
            source = MiniJson.str(m["source"]) ?: "MANUAL",
            otHeadcount = MiniJson.num(m["otHeadcount"]).toInt(),
            otHours = MiniJson.num(m["otHours"]),
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
        )
    }
}
