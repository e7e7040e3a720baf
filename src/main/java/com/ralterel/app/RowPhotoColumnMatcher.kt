package com.ralterel.app

/**
 * The second argument must equal row.num - 1, and some photo column must fall in i..i2, both ends
 * inclusive.
 */
class RowPhotoColumnMatcher(private val row: AttachFill.WeeklyRow, private val photoCols: Set<Int>) : (Int, Int, Int) -> Boolean {
    override fun invoke(i: Int, i1: Int, i2: Int): Boolean = i1 == row.num - 1 && photoCols.any { it in i..i2 }
}
