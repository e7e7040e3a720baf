/*
 * Holds one meeting record with its points and converts it to and from a plain map for JSON
 * storage. toMap and fromMap must use the same key names. fromMap fills any missing key with a
 * default: a new id, an empty string, or the INTERNAL kind.
 */
package com.ralterel.app

import java.util.UUID

/** @param transcript texto da transcrição
 *  @param createdAt epoch ms */
data class Meeting(
    val id: String = UUID.randomUUID().toString(),
    var projectId: String = "",
    var title: String = "",
    var kind: String = MeetingKinds.INTERNAL,
    var date: String = "",
    var time: String = "",
    var attendees: String = "",
    var location: String = "",
    var audioRel: String = "",
    var transcript: String = "",
    var points: MutableList<MeetingPoint> = mutableListOf(),
    var createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Recomputed on every read, so it follows later edits to points; for example, with three
     * points of which two are actions and one of those is done, it gives 1.
     */
    val openActions: Int
        get() = points.count { it.isAction && !it.done }

    /**
     * The linked map keeps keys in insertion order. createdAt is written as a Double, and fromMap
     * turns it back into a Long.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "projectId" to projectId,
        "title" to title,
        "kind" to kind,
        "date" to date,
        "time" to time,
        "attendees" to attendees,
        "location" to location,
        "audioRel" to audioRel,
        "transcript" to transcript,
        "points" to points.map { it.toMap() },
        "createdAt" to createdAt.toDouble(),
    )

    companion object {
        // A map without an id gets a fresh random UUID, so reading the same id-less map twice
        // yields two different ids. Each points entry goes through MiniJson.obj before
        // MeetingPoint.fromMap.
        fun fromMap(m: Map<String, Any?>): Meeting = Meeting(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            projectId = MiniJson.str(m["projectId"]) ?: "",
            title = MiniJson.str(m["title"]) ?: "",
            kind = MiniJson.str(m["kind"]) ?: MeetingKinds.INTERNAL,
            date = MiniJson.str(m["date"]) ?: "",
            time = MiniJson.str(m["time"]) ?: "",
            attendees = MiniJson.str(m["attendees"]) ?: "",
            location = MiniJson.str(m["location"]) ?: "",
            audioRel = MiniJson.str(m["audioRel"]) ?: "",
            transcript = MiniJson.str(m["transcript"]) ?: "",
            points = MiniJson.arr(m["points"]).map { MeetingPoint.fromMap(MiniJson.obj(it)) }.toMutableList(),
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
        )
    }
}
