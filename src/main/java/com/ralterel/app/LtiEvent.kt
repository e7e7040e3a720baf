/*
 * Holds one lost-time injury record and converts it to and from a map keyed by the same four field
 * names.
 */
package com.ralterel.app

import java.util.UUID

/** One Lost-Time Injury. */
data class LtiEvent(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    var date: String = "",
    var note: String = "",
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id, "projectId" to projectId, "date" to date, "note" to note,
    )
    companion object {
        // Fields that MiniJson.str yields null for become empty strings, except id, which gets a
        // fresh random UUID.
        fun fromMap(m: Map<String, Any?>) = LtiEvent(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            projectId = MiniJson.str(m["projectId"]) ?: "",
            date = MiniJson.str(m["date"]) ?: "",
            note = MiniJson.str(m["note"]) ?: "",
        )
    }
}
