package com.ralterel.app

// A file imported into the vault: its sha256 and the observation records
// created from it. Serialized via MiniJson.
data class ImportedFile(
    val projectId: String,
    val sha256: String,
    val observationIds: List<String> = emptyList(),
    val fileName: String = ""
) {
    /**
     * linkedMapOf keeps keys in this order in the serialized output.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "projectId" to projectId,
        "sha256" to sha256,
        "observationIds" to observationIds,
        "fileName" to fileName
    )

    companion object {
        // Absent fields become empty strings, and list entries that MiniJson.str turns to null are
        // dropped.
        fun fromMap(m: Map<String, Any?>): ImportedFile = ImportedFile(
            projectId = MiniJson.str(m["projectId"]) ?: "",
            sha256 = MiniJson.str(m["sha256"]) ?: "",
            observationIds = MiniJson.arr(m["observationIds"]).mapNotNull { MiniJson.str(it) },
            fileName = MiniJson.str(m["fileName"]) ?: ""
        )
    }
}
