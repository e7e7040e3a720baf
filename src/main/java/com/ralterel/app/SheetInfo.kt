package com.ralterel.app

/** A workbook sheet: its display name, the worksheet XML part, and its position. */
class SheetInfo(val name: String, val part: String, val index: Int)
