package com.ralterel.app

/** Fixed identity of the Support area's General folder. */
object SupportFolders {

    /**
     * This is a fixed key rather than a UUID, so General keeps one stable id.
     */
    const val GENERAL_ID = "general"
    const val GENERAL_NAME = "General"
}
