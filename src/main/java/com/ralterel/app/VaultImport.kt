package com.ralterel.app

/**
 * Naming and destination rules for files imported into the Document Vault and the support
 * cabinet (picked files, folder trees, shared documents).
 */
object VaultImport {

    /** One picked file; [bytes] is null when it could not be read. */
    data class Item(val name: String, val bytes: ByteArray?)

    /** What a batch import stored, and the names of the items that failed. */
    data class Result(val added: List<GeneratedReport>, val failed: List<String>)

    /** A landing destination: a fixed document category (by folder name) or a user folder (by id). */
    data class Landing(val label: String, val categoryName: String? = null, val folderId: String? = null)

    /** Document folders that have no door of their own in the vault, so nothing is filed there by hand. */
    val DOORLESS_VAULT_IDS = setOf("my-documents", DocFolders.SAVED_ID)

    /** A display name made safe as a file name: path and reserved characters become '_'. */
    fun safeName(s: String): String {
        val clean = s.substringAfterLast('/').substringAfterLast('\\')
            .map { if (it < ' ' || it in "<>:\"|?*") '_' else it }.joinToString("").trim()
        return clean.trim('.').ifBlank { "file" }
    }

    /** [name], or name_2, name_3 … before the extension when [name] is in [taken]. */
    fun uniqueName(name: String, taken: Set<String>): String = ReportFiles.unique(name, taken)

    /** The file extension told by the first bytes, with the title's own extension deciding
     *  among the zip-based Office formats; null when the type cannot be told. */
    fun sniffExt(head: ByteArray, title: String): String? {
        fun starts(vararg b: Int) = head.size >= b.size && b.indices.all { head[it] == b[it].toByte() }
        val titleExt = title.substringAfterLast('.', "").lowercase()
        return when {
            starts(0x25, 0x50, 0x44, 0x46) -> "pdf"
            starts(0x89, 0x50, 0x4E, 0x47) -> "png"
            starts(0xFF, 0xD8, 0xFF) -> "jpg"
            starts(0x47, 0x49, 0x46, 0x38) -> "gif"
            starts(0x50, 0x4B, 0x03, 0x04) -> titleExt.takeIf { it in setOf("docx", "xlsx", "pptx", "xlsm", "zip") } ?: "zip"
            else -> null
        }
    }

    /** The fixed document categories ([pinned] folder names) first, then the user's other folders. */
    fun landingOptions(userFolders: List<ReportFolderDef>, pinned: List<String>): List<Landing> =
        pinned.map { Landing(it, categoryName = it) } +
            userFolders.filter { it.id !in DOORLESS_VAULT_IDS && it.name !in pinned }
                .map { Landing(it.name, folderId = it.id) }

    /** The folders of [library] that a record can be moved into: every folder with a door. */
    fun moveDestinations(folders: List<ReportFolderDef>, library: String): List<ReportFolderDef> =
        folders.filter { it.library == library && it.id != ReportFolders.DEFAULT_ID && it.id !in DOORLESS_VAULT_IDS }
}
