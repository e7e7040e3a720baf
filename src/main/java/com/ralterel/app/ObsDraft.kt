package com.ralterel.app

/**
 * An in-progress observation entry.
 */
data class ObsDraft(
    val observation: String,
    val element: String?,
    val risk: String?,
    val findingType: String?,
)
