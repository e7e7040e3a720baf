/*
 * Turns one folder's attached-format record into a string-keyed map and back, using MiniJson
 * helpers to read the stored fields.
 */
package com.ralterel.app

/**
 * The export layout format a user attached to one report folder; the file lives at
 * folderformats/<folderId>.<kind>.
 */
data class FolderFormat(
    val folderId: String = "",
    var kind: String = "",
    var fileName: String = "",   // what was attached
    var attachedAt: Long = System.currentTimeMillis(),
) {
    /**
     * linkedMapOf keeps the keys in this order. attachedAt is written as a Double, and fromMap
     * turns it back into a Long.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "folderId" to folderId,
        "kind" to kind,
        "fileName" to fileName,
        "attachedAt" to attachedAt.toDouble(),
    )

    companion object {
        // A null from MiniJson.str becomes an empty string, so every text field of the result is
        // non-null.
        fun fromMap(m: Map<String, Any?>): FolderFormat = FolderFormat(
            folderId = MiniJson.str(m["folderId"]).orEmpty(),
            kind = MiniJson.str(m["kind"]).orEmpty(),
            fileName = MiniJson.str(m["fileName"]).orEmpty(),
            attachedAt = MiniJson.num(m["attachedAt"]).toLong(),
        )
    }
}
