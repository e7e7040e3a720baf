package com.ralterel.app

/** Built-in root folder ids and names. */
object DocFolders {
    /**
     * Fixed ids, unlike the random UUID ids, let the built-in roots be found again.
     */
    const val SCANNED_ID = "scanned-documents"
    const val SCANNED_NAME = "Scanned Documents"
    const val SAVED_ID = "saved-files"
    const val SAVED_NAME = "Saved Files"
}
