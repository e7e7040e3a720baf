package com.ralterel.app

/**
 * A cover-sheet field mapped to a worksheet cell: [sheetPart] + [cellRef],
 * with [isDate] marking a date value.
 */
class CoverField(
    /** Cover field id. */
    val field: String,
    /** Worksheet part holding the cover. */
    val sheetPart: String,
    /** Target cell reference. */
    val cellRef: String,
    /** True for a date field. */
    val isDate: Boolean
)
