package com.ralterel.app

import java.util.UUID

/**
 * A report folder: an id, a display name, a creation time and the library it
 * belongs to.
 */
data class ReportFolderDef(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    /** Which library this folder belongs to; records that lack the field
     *  decode to "REPORT". */
    var library: String = "REPORT"
) {
    /**
     * createdAt is written as a Double and fromMap truncates it back to Long. Epoch milliseconds
     * are well below 2^53, so they survive exactly.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "name" to name,
        "createdAt" to createdAt.toDouble(),
        "library" to library
    )

    companion object {
        // A record without an id gets a new random id, so decoding it twice gives two different
        // ids.
        fun fromMap(m: Map<String, Any?>): ReportFolderDef = ReportFolderDef(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            name = MiniJson.str(m["name"]) ?: "",
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
            library = MiniJson.str(m["library"]) ?: "REPORT"
        )
    }
}
