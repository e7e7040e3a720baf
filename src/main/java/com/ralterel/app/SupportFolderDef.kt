/*
 * Holds one support folder's id, name, creation time and built-in flag, and converts it to and
 * from a plain map. toMap and fromMap round-trip each field.
 */
package com.ralterel.app

import java.util.UUID

/**
 * A named folder for support documentation.
 */
data class SupportFolderDef(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    var builtin: Boolean = false,
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id, "name" to name,
        "createdAt" to createdAt.toDouble(), "builtin" to builtin,
    )

    companion object {
        // A missing id gets a fresh random UUID and a missing name becomes empty. builtin is true
        // only when the stored value is exactly Boolean true.
        fun fromMap(m: Map<String, Any?>) = SupportFolderDef(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            name = MiniJson.str(m["name"]) ?: "",
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
            builtin = m["builtin"] == true,
        )
    }
}
