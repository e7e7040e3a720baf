/*
 * Stores one attached-format record and converts it to and from a string-keyed map, with toMap and
 * fromMap as the matching pair.
 */
package com.ralterel.app

/**
 * One attached format per (project, section): the link plus what was attached.
 */
data class SectionFormat(
    val projectId: String = "",
    var formatId: String = "",
    var kind: String = "",
    var fileName: String = "",   // what was attached
    var attachedAt: Long = System.currentTimeMillis(),
) {
    /**
     * attachedAt is written as a Double, and fromMap turns it back into a Long with toLong;
     * linkedMapOf keeps the keys in this order.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "projectId" to projectId,
        "formatId" to formatId,
        "kind" to kind,
        "fileName" to fileName,
        "attachedAt" to attachedAt.toDouble(),
    )

    companion object {
        // A missing or non-string field becomes an empty string through orEmpty.
        fun fromMap(m: Map<String, Any?>): SectionFormat = SectionFormat(
            projectId = MiniJson.str(m["projectId"]).orEmpty(),
            formatId = MiniJson.str(m["formatId"]).orEmpty(),
            kind = MiniJson.str(m["kind"]).orEmpty(),
            fileName = MiniJson.str(m["fileName"]).orEmpty(),
            attachedAt = MiniJson.num(m["attachedAt"]).toLong(),
        )
    }
}
