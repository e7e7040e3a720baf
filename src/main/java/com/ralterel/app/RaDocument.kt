package com.ralterel.app

/** A titled document made of rows. */
data class RaDocument(
    val title: String = "",
    val rows: List<RaRow> = emptyList()
)
