package com.ralterel.app

/**
 * Document content: [title], [fields] by key, [lists] mapping a section key to line items,
 * two table blocks [rows] and [rows2], and [slides].
 */
data class HouseDoc(
    val title: String = "",
    val fields: Map<String, String> = emptyMap(),
    val lists: Map<String, List<String>> = emptyMap(),
    val rows: List<List<String>> = emptyList(),
    val rows2: List<List<String>> = emptyList(),
    val slides: List<HouseSlide> = emptyList(),
)
