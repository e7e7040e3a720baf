/*
 * Holds the metadata for one stored document file and converts it to and from a string-keyed map,
 * writing numbers as Double and reading fields back through MiniJson helpers with a default for
 * each missing one; kindFor classifies a file by its name's extension.
 */
package com.ralterel.app

import java.util.UUID

/**
 * A stored document file that lives in some DocFolderDef. The bytes live at
 * `docs/<folderId>/<name>`; this record is its metadata.
 */
data class DocFileRec(
    val id: String = UUID.randomUUID().toString(),
    var folderId: String = "",
    var name: String = "",
    var kind: String = KIND_PDF,
    var sizeBytes: Long = 0L,
    val createdAt: Long = System.currentTimeMillis(),
    /** "scan" | "edit" | "import" — how it got here. */
    var origin: String = ORIGIN_IMPORT,
) {
    /**
     * Built from the current folderId and name on each read, so it follows any later change to
     * either.
     */
    val rel: String get() = "docs/$folderId/$name"

    /**
     * Both Long fields are written as Double, so a sizeBytes of 1234 is stored as 1234.0, and
     * fromMap turns it back with toLong.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "id" to id,
        "folderId" to folderId,
        "name" to name,
        "kind" to kind,
        "sizeBytes" to sizeBytes.toDouble(),
        "createdAt" to createdAt.toDouble(),
        "origin" to origin,
    )

    companion object {
        const val KIND_PDF = "pdf"
        const val KIND_IMAGE = "image"
        const val KIND_OTHER = "other"
        const val ORIGIN_SCAN = "scan"
        const val ORIGIN_EDIT = "edit"
        const val ORIGIN_IMPORT = "import"

        // Only the text after the last dot counts, lowercased: "Scan.JPG" gives image, and a name
        // with no dot gives other.
        fun kindFor(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "pdf" -> KIND_PDF
            "jpg", "jpeg", "png" -> KIND_IMAGE
            else -> KIND_OTHER
        }

        // A map without an id gets a new random id on every call, and a missing kind falls back to
        // pdf instead of going through kindFor.
        fun fromMap(m: Map<String, Any?>): DocFileRec = DocFileRec(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            folderId = MiniJson.str(m["folderId"]) ?: "",
            name = MiniJson.str(m["name"]) ?: "",
            kind = MiniJson.str(m["kind"]) ?: KIND_PDF,
            sizeBytes = MiniJson.num(m["sizeBytes"]).toLong(),
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
            origin = MiniJson.str(m["origin"]) ?: ORIGIN_IMPORT,
        )
    }
}
