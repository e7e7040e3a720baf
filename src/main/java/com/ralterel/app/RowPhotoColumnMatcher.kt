package com.ralterel.app

/**
 * [rowIndex] must equal row.num - 1, and some photo column must fall in fromCol..toCol, both ends
 * inclusive.
 */
class RowPhotoColumnMatcher(private val row: AttachFill.WeeklyRow, private val photoCols: Set<Int>) : (Int, Int, Int) -> Boolean {
    override fun invoke(fromCol: Int, rowIndex: Int, toCol: Int): Boolean = rowIndex == row.num - 1 && photoCols.any { it in fromCol..toCol }
}
