package com.ralterel.app

/** One generated section: a heading, its paragraphs and bullet lines, and an optional table. */
data class GenSection(
    val heading: String,
    val paragraphs: List<String> = emptyList(),
    val bullets: List<String> = emptyList(),
    val table: GenTable? = null,
)
