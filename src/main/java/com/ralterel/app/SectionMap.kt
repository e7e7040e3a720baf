package com.ralterel.app

/** Result value object: where the per-session target cells live + the section's real questions. */
class SectionMap(
    val elementName: String,
    val sheetPart: String,
    val headerRow: Int,
    val obsRow: Int,
    val obsCellRef: String,
    val actualCol: Int,
    val questionRows: List<Int>,
)
