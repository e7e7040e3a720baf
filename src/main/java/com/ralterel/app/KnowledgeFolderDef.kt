package com.ralterel.app

import java.util.UUID

// A folder inside a knowledge section: a random id plus a human name.
// It belongs to exactly one section.
data class KnowledgeFolderDef(
    val id: String = UUID.randomUUID().toString(),
    var section: String = "",
    var name: String = "",
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * createdAt is stored as a Double; epoch milliseconds stay far below 2^53, so fromMap's toLong
     * recovers them exactly.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "section" to section,
        "name" to name,
        "createdAt" to createdAt.toDouble(),
    )
    companion object {
        fun fromMap(m: Map<String, Any?>) = KnowledgeFolderDef(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            section = MiniJson.str(m["section"]) ?: "",
            name = MiniJson.str(m["name"]) ?: "",
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
        )
    }
}
