/*
 * Holds a folder's id, name and creation time and round-trips them through the map form that
 * MiniJson writes and parses.
 */
package com.ralterel.app

import java.util.UUID

/**
 * A manual folder in the observation register; observations point at it by folderId.
 */
data class ObsFolderDef(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * createdAt is written as a Double because MiniJson.parse reads every number back as a Double.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id, "name" to name, "createdAt" to createdAt.toDouble(),
    )

    companion object {
        // A missing id gets a fresh random UUID, a missing name an empty string, and a missing
        // createdAt 0.
        fun fromMap(m: Map<String, Any?>) = ObsFolderDef(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            name = MiniJson.str(m["name"]) ?: "",
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
        )
    }
}
