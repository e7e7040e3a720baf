/*
 * Joins the cell texts of the row at index with single spaces.
 */
package com.ralterel.app

class PurposeTextJoiner(private val rowTexts: List<List<String>>) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence = rowTexts[index].joinToString(" ")
}
