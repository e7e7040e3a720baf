package com.ralterel.app

import java.util.UUID

/** A folder node in the in-app Documents tree. */
data class DocFolderDef(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    /** Marks a built-in root folder ("Scanned Documents", "Saved Files"). */
    var builtin: Boolean = false,
) {
    /**
     * createdAt is written as Double, which keeps millisecond values exact.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "id" to id,
        "name" to name,
        "createdAt" to createdAt.toDouble(),
        "builtin" to builtin,
    )

    companion object {
        // Only a literal true sets builtin; a missing or string value reads as false. A missing id
        // gets a fresh random one.
        fun fromMap(m: Map<String, Any?>): DocFolderDef = DocFolderDef(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            name = MiniJson.str(m["name"]) ?: "",
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
            builtin = m["builtin"] == true,
        )
    }
}
