package com.ralterel.app

import java.util.UUID

/**
 * One support-cabinet file's metadata. [rel] is its path
 * `support/<folderId>/<name>`. [kind] is the lowercase extension (empty when
 * there is none).
 */
data class SupportFileRec(
    val id: String = UUID.randomUUID().toString(),
    var folderId: String = "",
    var name: String = "",
    var sizeBytes: Long = 0,
    val createdAt: Long = System.currentTimeMillis()
) {
    /** Lowercase extension without the dot; empty when the name has none. */
    val kind: String get() = if (name.contains('.')) name.substringAfterLast('.').lowercase() else ""

    /**
     * The path follows the current folderId and name, so renaming or moving a record changes it.
     */
    val rel: String get() = "support/$folderId/$name"

    /**
     * Numbers are written as Double; millisecond timestamps and byte sizes stay exact below 2^53.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "folderId" to folderId,
        "name" to name,
        "sizeBytes" to sizeBytes.toDouble(),
        "createdAt" to createdAt.toDouble()
    )

    companion object {
        // A record without an id gets a new random one, so each read of such a map yields a
        // different id.
        fun fromMap(m: Map<String, Any?>) = SupportFileRec(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            folderId = MiniJson.str(m["folderId"]) ?: "",
            name = MiniJson.str(m["name"]) ?: "",
            sizeBytes = MiniJson.num(m["sizeBytes"]).toLong(),
            createdAt = MiniJson.num(m["createdAt"]).toLong()
        )
    }
}
