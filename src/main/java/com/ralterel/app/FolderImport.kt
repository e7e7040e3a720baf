package com.ralterel.app

/** Outcome of importing a picked folder tree. */
object FolderImport {

    /** [added] files stored, the names that [failed], and how many sub-folders were skipped. */
    data class Result(val added: Int, val failed: List<String>, val skippedFolders: Int)
}
