/*
 * PlanItem holds one planned item linked to a project by projectId, with a reminder offset, a
 * repeat setting and its completion state. toMap writes every field into an insertion-ordered map
 * and turns the two Long timestamps into doubles. fromMap reads such a map back, using the
 * constructor's text defaults for absent or non-string values and a fresh random id when none is
 * stored.
 */
package com.ralterel.app

import java.util.UUID

/** A planned item tied to a project. */
data class PlanItem(
    val id: String = UUID.randomUUID().toString(),
    var projectId: String = "",
    var type: String = "other",
    var title: String = "",
    var date: String = "",
    var time: String = "",
    var notes: String = "",
    var remindDays: Int = 1,
    var repeat: String = "none",
    var done: Boolean = false,
    var doneAt: Long = 0L,
    var createdAt: Long = System.currentTimeMillis(),
    var sourceReportId: String = "",   // id of the report this plan came from ("" if none)
) {
    // Timestamps are stored as doubles
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id, "projectId" to projectId, "type" to type, "title" to title,
        "date" to date, "time" to time, "notes" to notes, "remindDays" to remindDays,
        "repeat" to repeat, "done" to done, "doneAt" to doneAt.toDouble(), "createdAt" to createdAt.toDouble(),
        "sourceReportId" to sourceReportId,
    )

    companion object {
        // done becomes true only when the stored value is an actual Boolean true, so a string
        // "true" reads as false. remindDays, doneAt and createdAt take whatever MiniJson.num
        // returns, converted by toInt or toLong, rather than the constructor defaults.
        fun fromMap(m: Map<String, Any?>): PlanItem = PlanItem(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            projectId = MiniJson.str(m["projectId"]) ?: "",
            type = MiniJson.str(m["type"]) ?: "other",
            title = MiniJson.str(m["title"]) ?: "",
            date = MiniJson.str(m["date"]) ?: "",
            time = MiniJson.str(m["time"]) ?: "",
            notes = MiniJson.str(m["notes"]) ?: "",
            remindDays = MiniJson.num(m["remindDays"]).toInt(),
            repeat = MiniJson.str(m["repeat"]) ?: "none",
            done = (m["done"] as? Boolean) ?: false,
            doneAt = MiniJson.num(m["doneAt"]).toLong(),
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
            sourceReportId = MiniJson.str(m["sourceReportId"]) ?: "",
        )
    }
}
