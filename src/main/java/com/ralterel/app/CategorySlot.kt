/*
 * Holds a category's row, raw cell texts and per-column style map.
 */
package com.ralterel.app

class CategorySlot(
    val name: String,
    val row: Int,
    val itemCellRaw: String?,
    val elementCellRaw: String,
    val colStyles: Map<Int, Int>,
)
