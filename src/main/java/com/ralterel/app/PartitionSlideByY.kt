/*
 * Orders shape indices by the y of their rect, ascending.
 */
package com.ralterel.app

internal class PartitionSlideByY(
    private val rects: Map<Int, PptxFill.Rect>,
) : Comparator<Int> {
    override fun compare(lhs: Int, rhs: Int): Int {
        val lhsRect = rects[lhs]
        // An index with no rect gets Long.MAX_VALUE, so it sorts last.
        val y = lhsRect?.y ?: Long.MAX_VALUE
        val rhsRect = rects[rhs]
        return compareValues(y, rhsRect?.y ?: Long.MAX_VALUE)
    }
}
