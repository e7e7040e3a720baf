/*
 * Holds one parsed cell: its reference, numeric column and row, nullable style, type, text and
 * formula, and its raw source.
 */
package com.ralterel.app

class XCell(
    val ref: String,
    val col: Int,
    val row: Int,
    val style: Int?,
    val type: String?,
    val raw: String,
    val text: String?,
    val formula: String?,
)
