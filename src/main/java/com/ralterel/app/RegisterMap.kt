package com.ralterel.app

/**
 * Coordinates of the register sheet.
 */
class RegisterMap(
    val sheetPart: String,
    val sheetName: String,
    val sheetIndex: Int,
    val headerRow: Int,
    /** Logical column name -> column index. */
    val cols: Map<String, Int>,
    val categories: List<CategorySlot>,
    val firstDataRow: Int,
    val lastRow: Int,
    val hasPreallocated: Boolean
) {
    /** Row of the last category, or the header row when there are none. */
    val lastCategoryRow: Int get() = categories.lastOrNull()?.row ?: headerRow
}
