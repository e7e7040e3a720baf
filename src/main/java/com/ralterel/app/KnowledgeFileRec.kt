package com.ralterel.app

/**
 * A file or book stored on the knowledge page, kept inside a folder of a section.
 */
data class KnowledgeFileRec(
    val id: String = java.util.UUID.randomUUID().toString(),
    var folderId: String = "",
    var section: String = "",                // which section of the page it belongs to
    var name: String = "",                   // original file name
    var kind: String = KIND_FILE,            // "book" or "file"
    var sizeBytes: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    var source: String = "",                 // where it was imported from
    var extractMode: String = ""             // how text was extracted at import; "" = none
) {
    /**
     * Uses the arguments, not this record's fields, so it can name any folder.
     */
    fun dirRel(section: String, folderId: String) = "knowledge/$section/$folderId"   // folder of non-book files
    val rel: String get() = "knowledge/$section/$folderId/$name"                      // a non-book file's location
    val textRel: String get() = "knowledge/$section/text/$id.txt"                     // extracted text, named by id
    /**
     * Any kind except "book", even an unknown one, counts as a file.
     */
    fun isBook(): Boolean = kind == KIND_BOOK

    /**
     * Longs are written as doubles and read back with toLong(); they stay exact up to 2^53, far
     * above millisecond timestamps.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf<String, Any?>(
        "id" to id, "folderId" to folderId, "section" to section, "name" to name,
        "kind" to kind, "sizeBytes" to sizeBytes.toDouble(), "createdAt" to createdAt.toDouble(),
        "source" to source, "extractMode" to extractMode,
    )

    companion object {
        const val KIND_FILE = "file"
        const val KIND_BOOK = "book"
        // A record stored without an id gets a new random id on every load, so its textRel names a
        // different file each time.
        fun fromMap(m: Map<String, Any?>) = KnowledgeFileRec(
            id = MiniJson.str(m["id"]) ?: java.util.UUID.randomUUID().toString(),
            folderId = MiniJson.str(m["folderId"]) ?: "",
            section = MiniJson.str(m["section"]) ?: "",
            name = MiniJson.str(m["name"]) ?: "",
            kind = MiniJson.str(m["kind"]) ?: KIND_FILE,
            sizeBytes = MiniJson.num(m["sizeBytes"]).toLong(),
            createdAt = MiniJson.num(m["createdAt"]).toLong(),
            source = MiniJson.str(m["source"]) ?: "",
            extractMode = MiniJson.str(m["extractMode"]) ?: "",
        )
    }
}
