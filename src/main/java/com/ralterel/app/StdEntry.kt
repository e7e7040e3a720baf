package com.ralterel.app

/** One standards entry: its group, reference, short title and summary. */
data class StdEntry(
    val group: String,
    val ref: String,
    val title: String,
    val summary: String,
)
