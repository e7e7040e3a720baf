/*
 * Holds the stored record of one generated report: its type, file name, counts, content JSON,
 * folder and linked observation ids, plus timing. toMap flattens a record into an ordered
 * string-keyed map, and fromMap rebuilds a record from such a map through the MiniJson helpers.
 * fileRel derives the file's place under "reports" from the report type through ReportFolders.
 */
package com.ralterel.app

import java.util.UUID

/**
 * Every field except id and projectId is a var, so records are changed in place after creation.
 * Unless given, id gets a fresh random UUID and generatedAt the current epoch milliseconds, both
 * at construction.
 */
data class GeneratedReport(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    var reportType: String = "SCORECARD",
    var formatName: String = "",
    var fileName: String = "",
    var generatedAt: Long = System.currentTimeMillis(),
    var openCount: Int = 0,
    var closedCount: Int = 0,
    var totalCount: Int = 0,
    var title: String = "",
    var docType: String = "",
    var docRef: String = "",
    var contentJson: String = "",
    var folderId: String = "",
    var folderName: String = "",
    var observationIds: List<String> = emptyList(),
    var manualInstructions: String = "",
    var elapsedSeconds: Long = 0,
    var elapsedDisplay: String = "",
) {
    /** Relative path of the report file, inside the report type's subfolder when it has one. */
    val fileRel: String get() {
        // A null subfolder means the type has none, and the file sits directly under "reports".
        val sub = ReportFolders.subdirFor(reportType)
        // Recomputed on every read, so changing reportType or fileName moves the path. Example:
        // subfolder "x" with fileName "a.pdf" gives "reports/x/a.pdf"; a null subfolder gives
        // "reports/a.pdf".
        return if (sub != null) "reports/$sub/$fileName" else "reports/$fileName"
    }

    /** Timestamps and elapsed seconds are stored as doubles. */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "projectId" to projectId,
        "reportType" to reportType,
        "formatName" to formatName,
        "fileName" to fileName,
        "generatedAt" to generatedAt.toDouble(),
        "openCount" to openCount,
        "closedCount" to closedCount,
        "totalCount" to totalCount,
        "title" to title,
        "docType" to docType,
        "docRef" to docRef,
        "contentJson" to contentJson,
        "folderId" to folderId,
        "folderName" to folderName,
        "observationIds" to observationIds,
        "manualInstructions" to manualInstructions,
        "elapsedSeconds" to elapsedSeconds.toDouble(),
        "elapsedDisplay" to elapsedDisplay,
    )

    /**
     * fromMap reverses toMap: the numbers it reads pass through toLong or toInt, which drops any
     * fractional part.
     */
    companion object {
        /** Missing fields fall back to defaults; observationIds may be a list or a comma-separated string. */
        fun fromMap(m: Map<String, Any?>): GeneratedReport {
            // A map with no id gets a new UUID on each call. Example for observationIds: the
            // string "a, b,,c" gives ["a","b","c"], and list entries for which MiniJson.str yields
            // null are dropped.
            return GeneratedReport(
                id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
                projectId = MiniJson.str(m["projectId"]) ?: "",
                reportType = MiniJson.str(m["reportType"]) ?: "SCORECARD",
                formatName = MiniJson.str(m["formatName"]) ?: "",
                fileName = MiniJson.str(m["fileName"]) ?: "",
                generatedAt = MiniJson.num(m["generatedAt"]).toLong(),
                openCount = MiniJson.num(m["openCount"]).toInt(),
                closedCount = MiniJson.num(m["closedCount"]).toInt(),
                totalCount = MiniJson.num(m["totalCount"]).toInt(),
                title = MiniJson.str(m["title"]) ?: "",
                docType = MiniJson.str(m["docType"]) ?: "",
                docRef = MiniJson.str(m["docRef"]) ?: "",
                contentJson = MiniJson.str(m["contentJson"]) ?: "",
                folderId = MiniJson.str(m["folderId"]) ?: "",
                folderName = MiniJson.str(m["folderName"]) ?: "",
                observationIds = when (val obs = m["observationIds"]) {
                    is List<*> -> obs.mapNotNull { MiniJson.str(it) }
                    is String -> obs.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    else -> emptyList()
                },
                manualInstructions = MiniJson.str(m["manualInstructions"]) ?: "",
                elapsedSeconds = MiniJson.num(m["elapsedSeconds"]).toLong(),
                elapsedDisplay = MiniJson.str(m["elapsedDisplay"]) ?: "",
            )
        }
    }
}
