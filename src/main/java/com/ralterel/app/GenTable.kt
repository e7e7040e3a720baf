package com.ralterel.app

/** A generated table: a header row plus body rows, one cell string per column. */
data class GenTable(
    val headers: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
)
